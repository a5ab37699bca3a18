/*
 * Runs its checks in a fixed order and throws PurchaseConfigurationException at the first one that
 * fails: a null context, then the promotion id lookup, the manifest entries for the billing
 * activity and BillingService, the loading of both classes, and the required permissions. A run
 * reaches the closing debug log only when every check has passed.
 */
package net.wellevo.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

/**
 * Checks the application's configuration before the library does anything else: the promotion id,
 * the components and the permissions the library needs.
 */
public class SelfDiagnostician {

    /**
     * These are compared with the permissions the manifest requests, not with the permissions
     * actually granted.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "com.android.vending.BILLING"
    };

    public static void selfDiagnostic(Context aContext, ClassLoader aClassLoader) throws PurchaseConfigurationException {
        if (aContext == null) {
            throw new PurchaseConfigurationException("Context cannot be null");
        }

        // The returned id is discarded; only the call itself matters here, and it runs before any
        // manifest check.
        new DonateServiceUtils(aContext).getPromotionId();

        PackageManager packageManager = aContext.getPackageManager();
        String packageName = aContext.getPackageName();

        try {
            // Flags 0 is enough, because only the NameNotFoundException for a component missing
            // from the manifest matters.
            packageManager.getActivityInfo(new ComponentName(packageName, GoogleActivitySupport.class.getName()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PurchaseConfigurationException("Activity is not declared in manifest: " + GoogleActivitySupport.class.getName());
        }
        try {
            packageManager.getServiceInfo(new ComponentName(packageName, BillingService.class.getName()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PurchaseConfigurationException("Service is not declared in manifest: " + BillingService.class.getName());
        }

        try {
            // Loading by name through the given loader confirms that the classes are reachable
            // from it, which the manifest lookup does not.
            aClassLoader.loadClass(GoogleActivitySupport.class.getName());
            aClassLoader.loadClass(BillingService.class.getName());
        } catch (ClassNotFoundException e) {
            throw new PurchaseConfigurationException("Library class cannot be loaded: " + e.getMessage());
        }

        List<String> requested;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none; the empty list then
            // makes the first required permission fail.
            requested = info.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PurchaseConfigurationException("Unable to read permissions of " + packageName);
        }
        // Stops at the first gap; for example, with INTERNET present but the billing permission
        // missing, the message names the billing permission.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!requested.contains(permission)) {
                throw new PurchaseConfigurationException("Permission is not declared in manifest: " + permission);
            }
        }

        Log.d(Monetization.TAG, "selfDiagnostic passed");
    }
}
