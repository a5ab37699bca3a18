/*
 * Persists the coin balance in a private preference file. The stored value is the decimal count,
 * XORed with a key and then Base64 encoded. All writes go through saveCoins and all reads through
 * getCoins. The add, subtract and clear methods are synchronized so their read-modify-write steps
 * do not interleave. When no balance entry exists yet, the constructor writes a starting balance.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.youtube.util.AppInfo;

import net.wellevo.lib.base64.Base64;

public class CoinsStore {
    private static final String TAG = CoinsStore.class.getSimpleName();

    private SharedPreferences preferences;

    public CoinsStore(Context appContext) {
        preferences = appContext.getSharedPreferences("naudu_pakalpojumi", Context.MODE_PRIVATE);
        if (!preferences.contains("naudu_skaists")) {
            // Seeding happens only when the entry key is absent, so an existing balance is never
            // overwritten on later constructions.
            saveCoins(999999999);
        }
    }

    /**
     * Rejects negative amounts with IllegalArgumentException. Adding 50 to a stored 100 writes
     * 150, and the result reports whether the commit succeeded.
     */
    public synchronized boolean addCoins(int value) {
        boolean isSaved = false;

        Logger.verboseFormatted(TAG, "addCoins: %d", value);

        if (value < 0) {
            throw new IllegalArgumentException("Value can't be less than zero");
        } else {
            int coins = getCoins();
            coins += value;

            isSaved = saveCoins(coins);
        }

        return isSaved;
    }

    /**
     * Encoding order is XOR first, then Base64 of the string's default-charset bytes. getCoins
     * undoes these steps in reverse order.
     */
    private boolean saveCoins(int coins) {
        String encryptedValue = PreferencesHelper.xorWithKey("naudu_pakalpojumi", Integer.toString(coins));
        String prefferableValue = Base64.encode(encryptedValue.getBytes());

        return preferences.edit().putString("naudu_skaists", prefferableValue).commit();
    }

    /**
     * Clamps at zero instead of failing, so subtracting 30 from 20 stores 0. The return value only
     * says whether the write committed, not whether there were enough coins; use hasCoins to check
     * first.
     */
    public synchronized boolean subtractCoins(int value) {
        Logger.verboseFormatted(TAG, "substractCoins: %d", value);

        if (value < 0) {
            throw new IllegalArgumentException("Value can't be less than zero");
        }

        int coins = getCoins();
        if (coins >= value) {
            coins -= value;
        } else {
            coins = 0;
        }

        return saveCoins(coins);
    }

    /**
     * Base64-decodes with NO_WRAP, XORs back with the same key and parses the result. A stored
     * value that does not decode to a number makes parseInt throw NumberFormatException.
     */
    public int getCoins() {
        String storedValue = new String(android.util.Base64.decode(preferences.getString("naudu_skaists", ""), android.util.Base64.NO_WRAP));
        return Integer.parseInt(PreferencesHelper.xorWithKey("naudu_pakalpojumi", storedValue));
    }

    public synchronized void clearIfRequested(AppInfo appInfo) {
        if (appInfo.isDebuggable()) {
            preferences.edit().clear().commit();
        }
    }

    /**
     * Equality counts as enough: with 100 coins, hasCoins(100) is true.
     */
    public boolean hasCoins(int value) {
        return getCoins() >= value;
    }
}
