/*
 * Gathers helpers the billing code shares: reading manifest meta-data, choosing the billing server
 * host, checking network state, listing Google account names and tracking when cached data was
 * last fetched. Test mode, taken from MonetizationConfiguration or the manifest flag, switches
 * both getServerHost overloads to the test host. isTimeToRetrieveDataFromServer and
 * dataWasRetrievedFromServer share the update_time preferences, keyed by file name, to allow one
 * fetch per twelve hours. readPostHttpContent sends form-encoded POST requests and turns transport
 * failures into PurchaseException.
 */
package net.wellevo.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class DonateServiceUtils {
    /**
     * Static stubs keyed by URL fragment and shared across instances; getUnitTestStub consumes
     * each entry on its first match.
     */
    private static Map<String, String> unitTestStubMap = new HashMap<String, String>();

    public static final String PRODUCTION_SERVER_HOST = "billing-pro.net";
    /**
     * getTestServerHost removes every X character from this value before use.
     */
    public static final String TEST_SERVER_HOST = "XhXtXtXpX:X/X/mXoXnXeXtXiXzXaXtXiXoXnX.XtXeXsXtX.XiX-XfXrXeXeX.XrXuX";
    public static final String URL_GET_ANSWER = "/api1/billing/get_payment_status?";
    public static final String URL_GET_ANSWER_BY_META = "/api1/billing/get_payment_status_by_meta_info?";
    public static final String TEST_MODE_PARAMETER = "net.wellevo.TEST_MODE";
    public static final String PROMOTION_ID_PARAMETER = "net.wellevo.PROMOTION_ID";

    /**
     * Static promotion id set in code; getPromotionId rejects it when the manifest also supplies a
     * non-empty PROMOTION_ID.
     */
    public static String forcedPromotionId = null;
    private Context context;

    public DonateServiceUtils(Context context) {
        this.context = context;
    }

    /**
     * Replaces any stub already stored under the same key, so only the latest value per key is
     * kept.
     */
    public static void addUnitTestStub(String key, String value) {
        if (unitTestStubMap.containsKey(key)) {
            unitTestStubMap.remove(key);
        }

        unitTestStubMap.put(key, value);
    }

    private String getTestServerHost() {
        return TEST_SERVER_HOST.replace("X", "");
    }

    public static String getDefaultServerHost() {
        return "https://" + PRODUCTION_SERVER_HOST;
    }

    /**
     * Bundle.getInt yields 0 for a missing key, so defaultValue survives only when meta-data is
     * absent or the lookup throws.
     */
    private int getIntegerValueFromManifest(final String name, int defaultValue) {
        int value = defaultValue;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                final Bundle bundle = ai.metaData;
                if (bundle != null) {
                    value = bundle.getInt(name);
                }
            }
        } catch (final Exception e) {
            Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + name + ", error: " + e.getMessage());
        }

        return value;
    }

    /**
     * Matches when the key appears anywhere inside url, and removes the entry so it serves a
     * single call. If several keys match, HashMap iteration order decides which is returned.
     */
    private String getUnitTestStub(String url) {
        Set<String> keys = unitTestStubMap.keySet();
        for (String key : keys) {
            String stubUrl = key;
            if (url.contains(stubUrl)) {
                String value = unitTestStubMap.get(key);
                unitTestStubMap.remove(key);
                return value;
            }
        }

        return null;
    }

    /**
     * Checks the first network whose type name equals networkTypeName, ignoring case, and reports
     * whether it is connected; no match or any exception gives false.
     */
    private boolean hasConnection(String networkTypeName) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
            for (NetworkInfo ni : networkInfo) {
                if (ni.getTypeName().equalsIgnoreCase(networkTypeName))
                    return ni.isConnected();
            }
        } catch (Exception e) {
            Log.e("MONETIZATION", "hasConnection for " + networkTypeName
                    + " received exception: " + e.toString());
        }

        return false;
    }

    /**
     * Stamps the current time under filename in the update_time preferences, which
     * isTimeToRetrieveDataFromServer reads back; commit writes synchronously.
     */
    public void dataWasRetrievedFromServer(String filename) {
        SharedPreferences preferences = context.getSharedPreferences("update_time", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(filename, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Collects names of com.google accounts in the order AccountManager returns them; any
     * exception is logged and yields null rather than an empty list.
     */
    public List<String> getAccountNames() {
        try {

            Account[] list = AccountManager.get(context).getAccountsByType("com.google");

            List<String> accountNamesList = new LinkedList<String>();

            for (Account account: list) {

                // split drops trailing empty strings, so a name made only of @ characters gives an
                // empty array and is skipped; other names are added whole.
                String[] nameParts = account.name.split("@");

                if (nameParts.length > 0 && nameParts[0] != null) {
                    accountNamesList.add(account.name);
                    Log.i("MONETIZATION", "Account name: " + account.name);
                }
            }

            return accountNamesList;
        } catch (Exception e) {
            Log.e("MONETIZATION", "getAccountsNames error", e);

            return null;
        }
    }

    public String getAccountNamesAsString(String defaultValue) {
        String accountName = "";
        List<String> accountNames = getAccountNames();
        if(accountNames != null) {
            for(String account : accountNames) {
                if(accountName.length() > 0) {
                    accountName += ";";
                }
                accountName += account;
            }
            return accountName;
        }

        return defaultValue;
    }

    public Boolean getBooleanValueFromManifest(String name, Boolean defaultValue) {
        Boolean value = defaultValue;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    // Bundle.getBoolean gives false for a missing key, so the default applies only
                    // when meta-data is absent or reading it throws.
                    value = bundle.getBoolean(name);
                }
            }
        } catch (Exception ex) {
            Log.w("MONETIZATION", "getBooleanParamFromManifest for parameter " + name + ", ex=" + ex.toString());
        }

        return value;
    }

    /**
     * First entry of getAccountNames, or defaultValue when that list is null or empty.
     */
    public String getPrimaryAccountName(String defaultValue) {

        List<String> list = getAccountNames();

        if (list == null || list.size() == 0) {
            return defaultValue;
        }

        return list.get(0);
    }

    /**
     * Resolution order: a forced id together with a non-empty manifest value throws; otherwise the
     * forced id wins; otherwise the manifest value is required and null throws. An empty manifest
     * string is returned as it is.
     */
    public String getPromotionId() throws PurchaseConfigurationException {
        String promotionIdFromConfig = getStringValueFromManifest(PROMOTION_ID_PARAMETER, null);

        if(forcedPromotionId != null && promotionIdFromConfig != null && promotionIdFromConfig.length() > 0) {
            throw new PurchaseConfigurationException("Unable to configure PROMOTION_ID both manually and via manifest. " +
                    "Expected parameter: net.wellevo.PROMOTION_ID");
        }

        if(forcedPromotionId != null) {
            return forcedPromotionId;
        }

        if(promotionIdFromConfig == null) {
            Log.e("MONETIZATION", "Unable to load parameter from manifest: " + DonateServiceUtils.PROMOTION_ID_PARAMETER);
            throw new PurchaseConfigurationException("PROMOTION_ID is not configured in manifest. Expected parameter: net.wellevo.PROMOTION_ID");
        }

        return promotionIdFromConfig;
    }

    public String getServerHost() {
        return isTestMode() ? getTestServerHost() : getDefaultServerHost();
    }

    public String getServerHost(boolean useSsl) {
        return isTestMode() ? getTestServerHost() : (useSsl ? "https://" : "http://") + PRODUCTION_SERVER_HOST;
    }

    public String getStringValueFromManifest(final String name, String defaultValue) {
        String value = defaultValue;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    // Bundle.getString gives null for a missing key, replacing defaultValue, so
                    // getPromotionId sees null when the entry is absent.
                    value = bundle.getString(name);
                }
            }
        } catch (Exception e) {
            Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + name + ", error: " + e.getMessage());
        }

        return value;
    }

    /**
     * True if either the mobile or the Wi-Fi network reports connected; other network types are
     * not checked.
     */
    public boolean hasInternetConnection() {
        return hasMobileConnection() || hasWifiConnection();
    }

    public boolean hasMobileConnection() {
        return hasConnection("MOBILE");
    }

    public boolean hasWifiConnection() {
        return hasConnection("WIFI");
    }

    /**
     * The global test-server switch is checked first; the manifest flag counts as false when it
     * cannot be read.
     */
    public boolean isTestMode() {
        return MonetizationConfiguration.isTestApplicationServerEnabled()
                || getBooleanValueFromManifest(TEST_MODE_PARAMETER, false);
    }

    /**
     * True when no stamp exists (stored 0) or the stamp is over twelve hours old. Example: a stamp
     * of 1,000 ms plus the 43,200,000 ms delta gives 43,201,000, so any current time after that
     * returns true.
     */
    public boolean isTimeToRetrieveDataFromServer(String filename) {
        SharedPreferences preferences = context.getSharedPreferences("update_time", 0);
        long delta = 12 * 60 * 60 * 1000; // 12 hours
        long value = preferences.getLong(filename, 0);
        if (value == 0 || (value + delta) < System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    /**
     * POSTs params form-encoded with a new DefaultHttpClient and returns the body with its line
     * breaks dropped, because lines are appended without separators.
     */
    public String readPostHttpContent(String urlString, List<NameValuePair> params) {
        try {
            StringBuilder sb = new StringBuilder();
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost post = new HttpPost(urlString);
            post.setEntity(new UrlEncodedFormEntity(params));

            // Making HTTP Request
            HttpResponse response = httpClient.execute(post);

            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                // A non-200 status is only logged, so the caller receives an empty string.
                Log.e(DonateDataService.class.toString(), "Failed to download file");
            }

            return sb.toString();
        } catch (ClientProtocolException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        } catch (IOException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        }
    }
}
