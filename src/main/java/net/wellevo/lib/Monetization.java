/*
 * Entry point an app creates to query and start purchases. Construction runs a self-diagnostic,
 * builds a DonateServiceUtils helper and an in-app billing manager that receives the caller's
 * listener, stores the server host in a static field and, outside unit-test mode, starts
 * background HTTP synchronization. Purchases go through googleInAppPay, which checks billing
 * availability and connectivity before handing off to the billing manager. Status queries either
 * call the monetization server and read the "result" field of its JSON reply, or read local
 * transaction storage and the tariff database, opening a new adapter or helper on each call. Many
 * legacy payment entry points only throw, and the static logging helpers turn logged errors and
 * warnings into exceptions in unit-test mode.
 */
package net.wellevo.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wellevo.lib.db.DonateDatabaseHelper;
import net.wellevo.lib.exception.ErrorCode;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;
import net.wellevo.lib.googleinappv3.GoogleInAppBillingManagerV3;
import net.wellevo.lib.transactionstorage.TransactionRecordInfo;
import net.wellevo.lib.transactionstorage.TransactionStorageDbAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Monetization {

    /**
     * Being static final int, this is a compile-time constant and is inlined into client code that
     * reads it.
     */
    public static final int MONETIZATION_VERSION = 34;

    public static final String TAG = "MONETIZATION";

    /**
     * Raised by errorLog and never cleared inside this class, so once any error is logged it stays
     * true for the rest of the process; being public and static, it is shared by every instance.
     */
    public static boolean hasErrors = false;
    /**
     * Process-wide cache of the server base URL: init overwrites it on every construction, and
     * getServerHost fills it with the default only while it is still null.
     */
    private static String serverHost = null;
    private String channelAdvance;
    private Context context;

    /**
     * Created in init and kept for the instance's lifetime; googleInAppPay,
     * isPaymentMethodAvailable and unregisterListener all delegate to it.
     */
    GoogleInAppBillingManagerV3 googleInAppBillingManagerV3;
    private PurchaseListener listener;
    /**
     * Assigned in init; supplies the connectivity check, the server host and the primary account
     * name used by the methods below.
     */
    private DonateServiceUtils donateServiceUtils;
    
    public Monetization(PurchaseListener aListener, Context aContext) throws PurchaseConfigurationException {
        init(aListener, aContext);
    }

    public Monetization(String promotionId, PurchaseListener aListener, Context aContext) throws PurchaseConfigurationException {
        // The promotion id goes into a static field before init runs, so it is already in place
        // when init builds its DonateServiceUtils helpers, and it stays set for the whole process.
        DonateServiceUtils.forcedPromotionId = promotionId;
        init(aListener, aContext);
    }

    /**
     * Check internet connection and throw exception if this transaction method cannot work because
     * of no internet connection
     *
     * @param paymentMethod payment method
     * @throws PurchaseException
     */
    private void checkInternetConnection(PaymentMethod paymentMethod) throws PurchaseException {
        boolean hasInternetConnection = donateServiceUtils.hasInternetConnection();
        if (!hasInternetConnection) {
            Log.w(Monetization.TAG, paymentMethod + " cancelled because internet connection is not available");
            // The NO_INTERNET_CONNECTION code is what googleInAppPay's caller receives when the
            // device is offline, because googleInAppPay rethrows this exception unchanged.
            throw new PurchaseException(ErrorCode.NO_INTERNET_CONNECTION, "no internet connection, " + paymentMethod + " cannot work without internet connection");
        }
    }

    public static void errorLog(Context aContext, String aMessage) {
        errorLog(aContext, aMessage, null);
    }

    /**
     * Logs at error level, attaching the stack trace only when a throwable is given, then raises
     * hasErrors. In unit-test mode it also throws a RuntimeException that wraps the message and
     * throwable, so a test fails as soon as any code path logs an error.
     */
    public static void errorLog(Context aContext, String aMessage, Throwable aThrowable) {
        if (aThrowable != null) {
            Log.e(TAG, aMessage, aThrowable);
        } else {
            Log.e(TAG, aMessage);
        }
        hasErrors = true;
        if (MonetizationConfiguration.unitTestMode) {
            throw new RuntimeException( "Monetization.errorLog called with message: " + aMessage, aThrowable );
        }
    }

    /**
     * Falls back to the default host only when no instance has run init yet; after any
     * construction it returns whatever host init last stored.
     */
    public static String getServerHost() {
        if (serverHost == null) {
            serverHost = DonateServiceUtils.getDefaultServerHost();
        }
        return serverHost;
    }

    /**
     * Converts the storage records that match the two failure flags into TransactionInfo objects,
     * in the order the adapter returns them. getAllTransactions passes (false, false),
     * getLostConfirmations passes (false, true) and getLostMoneyCharged passes (true, false).
     */
    private List<TransactionInfo> getTransactions(boolean aIsMoneyChargedFailed, boolean aIsConfirmationFailed) {
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        List<TransactionInfo> transactionsToReturn = new ArrayList<TransactionInfo>();

        List<TransactionRecordInfo> unconfirmedPayIds = adapter.getTransactions(aIsMoneyChargedFailed, aIsConfirmationFailed);
        for (TransactionRecordInfo info : unconfirmedPayIds) {
            TransactionInfo transactionToReturn = info.getTransactionInfo();
            transactionsToReturn.add(transactionToReturn);
        }

        return transactionsToReturn;
    }

    public static void info(String aMessage) {
        Log.i(TAG, aMessage);
    }

    /**
     * A diagnostic failure aborts construction before any helper is created or background sync
     * starts. The listener is stored first because the billing manager is built with it a few
     * lines later.
     */
    private void init(PurchaseListener aListener, Context aContext) throws PurchaseConfigurationException {

        listener = aListener;

        SelfDiagnostician.selfDiagnostic(aContext, this.getClass().getClassLoader());

        this.context = aContext;
        donateServiceUtils = new DonateServiceUtils(aContext);

        if (googleInAppBillingManagerV3 == null) {
            googleInAppBillingManagerV3 = new GoogleInAppBillingManagerV3(aContext, listener);
        }

        DonateServiceUtils donateServiceUtils = new DonateServiceUtils(aContext);
        // This overwrites the static serverHost, so the most recently constructed instance decides
        // what getServerHost returns for the whole process.
        serverHost = donateServiceUtils.getServerHost();

        // Background synchronization is not started in unit test mode
        if (!MonetizationConfiguration.unitTestMode) {
            // Created only for its side effect of starting synchronization; the reference is not
            // kept.
            new AsyncHttpSynchronizer( aContext );
        }
    }

    public static void warnLog(Context aContext, String aMessage) {
        warnLog(aContext, aMessage, null);
    }

    /**
     * Works like errorLog but at warning level and without touching hasErrors. In unit-test mode
     * it also throws, so tests fail on warnings too.
     */
    public static void warnLog(Context aContext, String aMessage, Throwable aThrowable) {
        if (aThrowable != null) {
            Log.w(TAG, aMessage, aThrowable);
        } else {
            Log.w(TAG, aMessage);
        }
        if (MonetizationConfiguration.unitTestMode) {
            throw new RuntimeException( "Monetization.warnLog called with message: " + aMessage, aThrowable );
        }
    }

    /**
     * Warning! It is not supported!
     *
     * @param paymentIdSite
     * @param amount
     * @param currency
     * @return
     * @throws PurchaseException always
     */
    public String amazonPay(String paymentIdSite, String amount, String currency) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Network call, checks database with transactions
     *
     * @param aTransactionId
     * @return false if transaction is not confirmed, or transaction is not found
     */
    public boolean checkTransaction(String aTransactionId) {
        // Any parse problem is only logged and leaves resultValue empty, so the method returns
        // false rather than throwing. This covers a missing "result" key and a null response,
        // whose NullPointerException the generic catch absorbs. A reply of {"result":"Confirmed"}
        // returns true, and {"result":"pending"} returns false.
        String serverHost = donateServiceUtils.getServerHost();
        String urlString = serverHost + "/api1/billing/get_payment_status?event_id=" + aTransactionId;

        HttpAdapter httpAdapter = new HttpAdapter();
        String httpContent = httpAdapter.readHttpContent(urlString);

        String resultValue = "";
        try {
            JSONObject JSONResponse = new JSONObject(httpContent);
            resultValue = JSONResponse.getString("result").toString();
        } catch (JSONException e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
        }

        // The comparison ignores case, so "CONFIRMED" and "confirmed" both count as confirmed.
        if (resultValue.toLowerCase().equals("confirmed")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check transaction status on the monetization server by meta info
     *
     * @return true if transaction is confirmed
     * @throws PurchaseException if server is not accessible or its response cannot be read
     */
    public boolean checkTransactionByMetaInfo(String aMetaInfo) throws PurchaseException {
        // Unlike checkTransaction, this URL-encodes its query values and reports failures as
        // exceptions instead of returning false. The device's primary account name is sent with
        // the meta info as a second parameter.
        String serverHost = donateServiceUtils.getServerHost();
        String urlString = serverHost + "/api1/billing/get_payment_status_by_meta_info?meta_info=" + URLEncoder.encode( aMetaInfo );
        String androidAccount = donateServiceUtils.getPrimaryAccountName("");
        urlString += "&android_account=" + URLEncoder.encode( androidAccount );
        HttpAdapter httpAdapter = new HttpAdapter();
        String httpContent = httpAdapter.readHttpContent(urlString);

        String resultValue = "";
        // Checking for null before parsing reports an unreachable server as NO_INTERNET_CONNECTION
        // rather than as a JSON error.
        if ( httpContent == null ) {
            throw new PurchaseException( ErrorCode.NO_INTERNET_CONNECTION, "Unable to connect to monetization server to receive transaction information. Meta info: " + aMetaInfo );
        }
        try {
            JSONObject JSONResponse = new JSONObject(httpContent);
            resultValue = JSONResponse.getString("result").toString();
        } catch (JSONException e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
            // A malformed body or a missing "result" key becomes ErrorCode.UNDEFINED, carrying the
            // parser's message.
            throw new PurchaseException( ErrorCode.UNDEFINED, e.toString() );
        } catch (Exception e) {
            Log.e(TAG, "checkTransaction exception: " + e.toString());
            throw new PurchaseException( ErrorCode.UNDEFINED, e.toString() );
        }

        if (resultValue.toLowerCase().equals("confirmed")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Will search transaction in local database. Unsupported.
     *
     * @param aMetaInfo
     * @return
     */

    public boolean checkTransactionLocallyByMetaInfo(String aMetaInfo) {
        throw new RuntimeException( "This method is not supported" );
    }


    /**
     * Mark transaction as confirmed in the local transaction storage
     *
     * @param aTransactionId
     * @return true, if transaction was confirmed,
     *         false, if transaction was not found
     */
    public boolean confirmTransaction(String aTransactionId) {
        // Both "informed" flags on the matching record are set together, so one call covers both
        // the money-charged and the confirmation notice. When the id is unknown, nothing is
        // written and the method returns false.
        boolean result = false;
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        TransactionRecordInfo recordInfo = adapter.findByTransactionId(aTransactionId);
        if (recordInfo != null) {
            adapter.updateProperty(recordInfo.getId().intValue(), "android_application_informed_about_money_charged", true);
            adapter.updateProperty(recordInfo.getId().intValue(), "android_application_informed_about_confirmation", true);
            result = true;
        }
        return result;
    }

    /**
     * Unsupported
     *
     * @param aCurrency
     * @param aPrice
     * @return
     */
    public Tariff findNearestTariff(String aCurrency, Integer aPrice) {
        throw new RuntimeException( "This method is not supported" );
    }

    /**
     * Unsupported
     *
     * @param aCurrency
     * @param aPrice
     * @param aSmsCommandCode
     * @param aTcpPort
     * @return
     */
    public Tariff findNearestTariffWithRate(String aCurrency, Integer aPrice, Integer aSmsCommandCode, Integer aTcpPort) {
        throw new RuntimeException( "This method is not supported" );
    }

    /**
     * Returns the tariff only when the requested method is PAYMENT_METHOD1 or PAYMENT_METHOD2 and
     * the tariff lists that method as enabled; a null method, any other method or an unknown id
     * gives null. For example, a tariff enabled only for PAYMENT_METHOD2 comes back for
     * PAYMENT_METHOD2 but gives null for PAYMENT_METHOD1. The helper is closed in the finally
     * block on every path, including when the lookup throws.
     */
    public SuperTariff findSuperTariff(String aTariffId, PaymentMethod paymentMethod) {
        DonateDatabaseHelper databaseHelper = new DonateDatabaseHelper(context);
        try {
            SuperTariff tariff = databaseHelper.findSuperTariff(aTariffId);
            if ( paymentMethod != null && paymentMethod.equals( PaymentMethod.PAYMENT_METHOD2 ) ) {
                if ( tariff != null && tariff.isPaymentMethodEnabled( paymentMethod ) ) {
                    return tariff;
                } else {
                    return null;
                }
            } else if ( paymentMethod != null && paymentMethod.equals( PaymentMethod.PAYMENT_METHOD1 ) ) {
                if ( tariff != null ) {
                    if ( tariff.isPaymentMethodEnabled( paymentMethod ) ) {
                        return tariff;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            return null;
        }
        finally {
            databaseHelper.close();
        }
    }

    /**
     * Unlike findSuperTariff, this returns the stored tariff whatever payment methods it has
     * enabled.
     */
    public SuperTariff findTariff(String aTariffId) {
        DonateDatabaseHelper databaseHelper = new DonateDatabaseHelper(context);

        try {
            return databaseHelper.findSuperTariff(aTariffId);
        }
        finally {
            databaseHelper.close();
        }
    }

    /**
     * Looks up by store product id instead of tariff id, and closes the helper in finally just as
     * findTariff does.
     */
    public SuperTariff findTariffByGoogleId(String aGoogleProductId) {
        DonateDatabaseHelper databaseHelper = new DonateDatabaseHelper(context);

        try {
            return databaseHelper.findSuperTariffByGoogleId(aGoogleProductId);
        }
        finally {
            databaseHelper.close();
        }
    }

    public List<TransactionInfo> getAllTransactions() {
        return getTransactions(false, false);
    }

    /**
     * Only PAYMENT_METHOD2 is checked, so the result is either empty or holds just that one
     * method.
     */
    public Set<PaymentMethod> getAvailablePaymentMethods() {
        HashSet<PaymentMethod> result = new HashSet<PaymentMethod>();

        if ( isPaymentMethodAvailable( PaymentMethod.PAYMENT_METHOD2 ) ) {
            result.add( PaymentMethod.PAYMENT_METHOD2 );
        }

        return result;
    }

    public List<TransactionInfo> getLostConfirmations() {
        return getTransactions(false, true);
    }

    public List<TransactionInfo> getLostMoneyCharged() {
        return getTransactions(true, false);
    }

    /**
     * Deprecated, use googleInAppPay
     *
     * @param aGoogleInAppId
     * @return
     */
    @Deprecated
    public String googleAppInPay(String aGoogleInAppId, String aDeveloperPayload) {
        return googleAppInPay(aGoogleInAppId, null, aDeveloperPayload);
    }

    /**
     * Deprecated, use method googleInAppPay!
     *
     * @param aGoogleInAppId id of item that was specified in android market edit page
     * @param aDeveloperPayload
     * @return
     */
    @Deprecated
    public String googleAppInPay(String aGoogleInAppId, String aGoogleInAppSubscriptionId, String aDeveloperPayload) {
        return googleInAppPay(aGoogleInAppId, aGoogleInAppSubscriptionId, aDeveloperPayload);
    }

    /**
     * Deprecated, use method googleInAppPay!
     *
     * @param aGoogleInAppId id of item that was specified in android market edit page
     * @param aDeveloperPayload
     * @param aActivity activity which starts this request
     * @return
     */
    @Deprecated
    public String googleAppInPay(String aGoogleInAppId, String aGoogleInAppSubscriptionId, String aDeveloperPayload, Activity aActivity) {
        return googleInAppPay(aGoogleInAppId, aGoogleInAppSubscriptionId, aDeveloperPayload, aActivity);
    }

    /**
     * Call inapp system Play. Produce errors:
     *
     * {@link ErrorCode#GOOGLE_IS_NOT_AVAILABLE}
     * {@link ErrorCode#NO_INTERNET_CONNECTION}
     * {@link ErrorCode#MARKET_LICENSE_IS_NOT_ACCEPTED}
     *
     * @param aGoogleInAppId id of item that was specified in android market edit page
     * @param aDeveloperPayload
     * @return
     */
    public String googleInAppPay(String aGoogleInAppId, String aGoogleInAppSubscriptionId, String aDeveloperPayload) {
        return googleInAppPay(aGoogleInAppId, aGoogleInAppSubscriptionId, aDeveloperPayload, null);
    }

    /**
     * Call inapp system Play. Produce errors:
     *
     * {@link ErrorCode#GOOGLE_IS_NOT_AVAILABLE}
     * {@link ErrorCode#NO_INTERNET_CONNECTION}
     * {@link ErrorCode#MARKET_LICENSE_IS_NOT_ACCEPTED}
     *
     * @param aGoogleInAppId id of item that was specified in android market edit page
     * @param aDeveloperPayload
     * @param aActivity - activity which starts this request
     * @return "" if purchase was requested, "failed" otherwise
     */
    public String googleInAppPay(String aGoogleInAppId, String aGoogleInAppSubscriptionId, String aDeveloperPayload, Activity aActivity) {
        // Registers this instance with GoogleActivitySupport before any check, so the registration
        // happens even when a later check fails. The checks run in order (billing availability,
        // then connectivity, then the purchase request), and the first failure ends the call with
        // a PurchaseException.
        try {
            GoogleActivitySupport.setMonetization( this );

            // Unlike isPaymentMethodAvailable, this check does not consult
            // MonetizationConfiguration.marketUnavailable.
            if (!googleInAppBillingManagerV3.isBillingAvailable(context)) {
                throw new PurchaseException(ErrorCode.GOOGLE_IS_NOT_AVAILABLE, "Google In-App payment method is not available");
            }

            checkInternetConnection(PaymentMethod.PAYMENT_METHOD2);

            try {
                // A false result from the billing manager is returned as "failed" instead of being
                // thrown; a successful request returns an empty string.
                boolean result = googleInAppBillingManagerV3.requestPurchase(aGoogleInAppId, aGoogleInAppSubscriptionId, aDeveloperPayload, aActivity);

                if (result) {
                    return "";
                } else {
                    return "failed";
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NPE. Perhaps you do not accept license. This is a bug in google market", e);
                PurchaseException purchaseException = new PurchaseException(ErrorCode.MARKET_LICENSE_IS_NOT_ACCEPTED, "Perhaps you do not accept licence. This is a bug in google market");
                purchaseException.initCause(e);
                throw purchaseException;
            }
        } catch (Throwable throwable) {
            // PurchaseException is passed to the caller without being declared
            throw sneakyThrow(throwable);
        }
    }

    public boolean hasTariffs() {
        throw new RuntimeException( "This method is not supported" );
    }

    /**
     * PAYMENT_METHOD2 counts as available only when billing is available and
     * MonetizationConfiguration.marketUnavailable is false; any other method, including null,
     * gives false because the equals call is made on the constant.
     */
    public boolean isPaymentMethodAvailable(PaymentMethod aPaymentMethod) {
        boolean result = false;

        if ( PaymentMethod.PAYMENT_METHOD2.equals( aPaymentMethod ) ) {
            if ( googleInAppBillingManagerV3.isBillingAvailable( context ) && !MonetizationConfiguration.marketUnavailable ) {
                // It means availability of GooglePlay. Google InApp Billing API v3
                result = true;
            }
        }

        return result;
    }

    /**
     * Unsupported. Please use other available payment methods
     *
     * @param aTariff
     * @param aPaymentMethod
     * @param aDeveloperPayload
     * @param aActivity
     */
    public void pay(SuperTariff aTariff, PaymentMethod aPaymentMethod, String aDeveloperPayload, Activity aActivity) throws PurchaseException {

        // Both branches throw, so no payment method can succeed through this call; the
        // PAYMENT_METHOD1 branch differs only in its message.
        if (PaymentMethod.PAYMENT_METHOD1.equals(aPaymentMethod)) {
            throw new PurchaseException( "Payment method is not supported" );                           
        }
                
        throw new PurchaseException( "Used payment method is not supported now (" + aPaymentMethod + ")" );
    }

    /**
     * Warning! It is not supported!
     *
     * @param amount
     * @param currency
     * @param promotionIdSite
     * @param widgetUri
     * @param aDescription
     * @return
     * @throws PurchaseException always
     */
    public String payPalPay(int amount, String currency, String promotionIdSite, String widgetUri, String aDescription) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Mark all transactions as not confirmed.
     */
    public void resetAllConfirmations() {
        // The whole reset is delegated to the storage adapter, which is created for this single
        // call.
        TransactionStorageDbAdapter adapter = new TransactionStorageDbAdapter(context);
        adapter.resetAllConfirmations();
    }

    public String samsungInAppPay(String aSamsungInAppId, String aSamsungInAppName, String aSamsungInAppPrice, String aSamsungInAppMessage, Activity aActivity) throws PurchaseException {
        throw new PurchaseException( ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported" );
    }

    /**
     * Unsupported. Please use other available payment methods
     *
     * @param aSmsPhone
     * @param aSmsAmount
     * @param aSmsDeveloperName
     * @return
     */
    @Deprecated
    public String smsPay(String aSmsPhone, Integer aSmsAmount, String aSmsDeveloperName) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Unsupported. Please use other available payment methods
     *
     * @param aSmsPhone
     * @param aSmsAmount
     * @param aSmsDeveloperName
     * @param aDeveloperPayload
     * @return
     */
    public String smsPay(String aSmsPhone, Integer aSmsAmount, String aSmsDeveloperName, String aDeveloperPayload) throws PurchaseException {
        throw new PurchaseException(ErrorCode.METHOD_IS_NOT_SUPPORTED, "This method is not supported");
    }

    /**
     * Removal is delegated to the billing manager that received the listener in init, and its
     * result is returned as is.
     */
    public boolean unregisterListener(PurchaseListener aListener) {
        info( "unregisterListener called, your application will be not receive future events for current transaction" );
        return googleInAppBillingManagerV3.unregisterListener(aListener);
    }

    /**
     * At the call site T is inferred as RuntimeException, so the compiler accepts throwing any
     * Throwable without declaring it; the cast is erased at runtime, and the original object is
     * thrown unchanged. The RuntimeException return type is never actually produced; it only lets
     * callers write "throw sneakyThrow(...)" so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrowable) throws T {
        throw (T) aThrowable;
    }
}
