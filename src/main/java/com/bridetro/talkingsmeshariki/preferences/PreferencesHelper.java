package com.bridetro.talkingsmeshariki.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.bridetro.youtube.util.AppInfo;

/**
 * The app's own settings, kept in one preferences file.
 */
public class PreferencesHelper {

    private static final String KEY_DATA_TRANSFER_PERFORMED = "key_data_transfer_performed";
    private static final String KEY_OLD_USER = "key_old_user";
    private static final String KEY_PURCHASE_DONE = "key_purchase_done";
    private static final String KEY_START_COUNT = "key_start_count";
    private static final String KEY_OFFERS_UPDATED = "key_offers_updated";
    private static final String KEY_REFERRER = "key_referrer";
    private static final String KEY_REFERRERS_SENT = "key_referrers_sent";
    private static final String KEY_YT_USERNAME = "key_yt_username";
    private static final String KEY_YT_SECRET_PREFIX = "key_yt_secret_";

    private final SharedPreferences preferences;

    public PreferencesHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isDataTransferPerformed() {
        return preferences.getBoolean(KEY_DATA_TRANSFER_PERFORMED, false);
    }

    public void setOldUser(boolean oldUser) {
        preferences.edit().putBoolean(KEY_OLD_USER, oldUser).commit();
    }

    public boolean hasOldUserFlag() {
        return preferences.contains(KEY_OLD_USER);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void saveBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean putBooleanCommit(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public void markPurchaseDone() {
        preferences.edit().putBoolean(KEY_PURCHASE_DONE, true).commit();
    }

    public void incrementStartCount() {
        preferences.edit().putInt(KEY_START_COUNT, preferences.getInt(KEY_START_COUNT, 0) + 1).commit();
    }

    public boolean isOffersUpdated() {
        return preferences.getBoolean(KEY_OFFERS_UPDATED, false);
    }

    /**
     * Clears every setting, in debuggable builds only.
     */
    public void clearIfNeeded(AppInfo appInfo) {
        if (appInfo.isDebuggable()) {
            preferences.edit().clear().commit();
        }
    }

    public void saveReferrerString(String referrer) {
        preferences.edit().putString(KEY_REFERRER, referrer).putBoolean(KEY_REFERRERS_SENT, false).commit();
    }

    /**
     * @return the saved install referrer not yet sent, or null
     */
    public String getReferrerString() {
        if (preferences.getBoolean(KEY_REFERRERS_SENT, false)) {
            return null;
        }
        return preferences.getString(KEY_REFERRER, null);
    }

    public void markReferrersSent() {
        preferences.edit().putBoolean(KEY_REFERRERS_SENT, true).commit();
    }

    public void setYtUsername(String username) {
        preferences.edit().putString(KEY_YT_USERNAME, username).commit();
    }

    public String getYtUsername() {
        return preferences.getString(KEY_YT_USERNAME, null);
    }

    public void setYtSecret(String username, String secret) {
        String value = Base64.encodeToString(xorWithKey(username, secret).getBytes(), Base64.NO_WRAP);
        preferences.edit().putString(KEY_YT_SECRET_PREFIX + username, value).commit();
    }

    public String getYtSecret(String username) {
        String value = preferences.getString(KEY_YT_SECRET_PREFIX + username, null);
        if (value == null) {
            return null;
        }
        return xorWithKey(username, new String(Base64.decode(value, Base64.NO_WRAP)));
    }

    /**
     * XORs each character of value with the key's, the key repeated; applied twice it gives value back.
     */
    public static String xorWithKey(String key, String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            result.append((char) (value.charAt(i) ^ key.charAt(i % key.length())));
        }
        return result.toString();
    }
}
