package net.wellevo.lib;

import android.content.Context;

import net.wellevo.lib.asynchttptask.AsyncHttpTaskManager;
import net.wellevo.lib.exception.PurchaseConfigurationException;

public class MonetizationInitializer {
    public MonetizationInitializer(Context aContext) throws PurchaseConfigurationException {
        init(aContext);
    }

    /**
     * Use another constructor! Sandbox mode is not supported.
     * For tests use this: {@link MonetizationInitializer#setTestMode(boolean)}
     *
     * @param aContext
     * @param aSandboxAllowed - parameter is not supported
     * @throws PurchaseConfigurationException
     */
    public MonetizationInitializer(Context aContext, boolean aSandboxAllowed) throws PurchaseConfigurationException {
        // init runs before the flag check, so background synchronization has already started when
        // true makes this throw.
        init(aContext);
        if (aSandboxAllowed) {
            throw new RuntimeException("sandBoxAllowed is not supported");
        }
    }

    public MonetizationInitializer(String aPromotionId, Context aContext) throws PurchaseConfigurationException {
        // Static, so the forced id also applies to later Monetization instances.
        DonateServiceUtils.forcedPromotionId = aPromotionId;
        init(aContext);
    }

    private void init(Context aContext) throws PurchaseConfigurationException {
        SelfDiagnostician.selfDiagnostic(aContext, this.getClass().getClassLoader());

        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(aContext);

        donateServiceUtils.getPromotionId();

        // Background synchronization is not started in unit test mode
        if (!MonetizationConfiguration.unitTestMode) {
            new AsyncHttpSynchronizer( aContext );
            AsyncHttpTaskManager.getInstance(aContext);
        }
    }

    /**
     * Switches test mode of the library
     *
     * @param aIsTestModeActivated state of test mode which will be activated
     * @return whether test application server was enabled before modification
     */
    public static boolean setTestMode(boolean aIsTestModeActivated) {
        // Read before the change, so callers can restore the previous state.
        boolean result = MonetizationConfiguration.isTestApplicationServerEnabled();

        MonetizationConfiguration.setTestMode(aIsTestModeActivated);

        return result;
    }

    /**
     * Sets id of the raw resource in which static super tariffs json is stored
     *
     * @param aContext
     * @param aJsonSuperTariffsResourceId - id of resource in which all information of tariffs are stored
     */
    public void setStaticSuperTariffs(Context aContext, int aJsonSuperTariffsResourceId) {
        // Stored statically, so it applies to every instance and stays null until set.
        staticSuperTariffsResourceId = aJsonSuperTariffsResourceId;
    }

    public static Integer staticSuperTariffsResourceId = null;
}
