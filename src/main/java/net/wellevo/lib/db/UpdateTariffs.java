/*
 * Refreshes the locally stored super-tariff list from the server. updateSuperTariffs asks
 * DonateServiceUtils whether a refresh is due, then builds a GET URL with the promotion id and,
 * when present, the primary account name. It reads the body through HttpAdapter, parses it as a
 * JSON array and hands it to insertSuperTariffsInDatabase, which replaces the super_tariffs rows.
 * Both database steps lock on the interned literal "HELPER_DB_UPDATE_MUTEX", so they share one
 * lock object and the inner lock is simply re-entered. The refresh time is recorded only when the
 * HTTP read succeeds and the body parses as a JSON array.
 */
package net.wellevo.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.exception.PurchaseConfigurationException;
import net.wellevo.lib.exception.PurchaseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTariffs {

	private static final String URL_GET_SUPER_TARIFFS = "/api1/super_tariff/get_super_tariffs?";
	private Context context;

	public UpdateTariffs(Context context) {
		this.context = context;
		//This code is here only to initialize PROMOTION_ID as early as possible.
		try {
			// A PurchaseConfigurationException is logged and swallowed, so construction never
			// fails on a missing promotion id.
			DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
			donateServiceUtils.getPromotionId();
		} catch (PurchaseConfigurationException e) {
			Log.e("MONETIZATION", "UpdateTariffs: unable to initialize PROMOTION_ID: " + e);
		}
	}

	/**
	 * Deletes the super_tariffs rows first, then inserts one row per array element with tariff_id
	 * and title plus the nested google object's enabled, price, currency and google_product_id. A
	 * missing key or a wrong type throws, and the catch below logs it: rows inserted before the
	 * bad element stay, and later ones are not written. An empty array leaves the table empty.
	 */
	private void insertSuperTariffsInDatabase(DonateDatabaseHelper donateDatabaseHelper,
			JSONArray superTariffsJSON) {
		synchronized ("HELPER_DB_UPDATE_MUTEX") {
			donateDatabaseHelper.deleteAllSuperTariffs();
			try {
				for (int i = 0; i < superTariffsJSON.length(); i++) {
					JSONObject obj = superTariffsJSON.getJSONObject(i);
					JSONObject google = obj.getJSONObject("google");
					ContentValues values = new ContentValues();
					values.put("tariff_id", obj.getString("tariff_id"));
					values.put("title", obj.getString("title"));
					values.put("google_enabled", google.getBoolean("enabled"));
					values.put("google_price", google.getInt("price"));
					values.put("google_currency", google.getString("currency"));
					values.put("google_product_id", google.getString("google_product_id"));
					donateDatabaseHelper.insertData("super_tariffs", values);
				}
			} catch (Exception e) {
				Monetization.errorLog(context, "insertSuperTariffsInDatabase error: " + e.toString(), e);
			}
		}
	}

	public void updateSuperTariffs() {
		DonateServiceUtils donateServiceUtils = new DonateServiceUtils(context);
		// A true result means the stored copy is due for a refresh, so the whole request runs only
		// then; on false the method does nothing.
		boolean shouldUseCachedData = donateServiceUtils.isTimeToRetrieveDataFromServer("super_tariffs");
		if (shouldUseCachedData) {
			String serviceHost = donateServiceUtils.getServerHost();
			String requestUrl = serviceHost + URL_GET_SUPER_TARIFFS;
			try {
				// On failure the error is logged and the request still goes out without the
				// promotion parameter.
				String promotionId = donateServiceUtils.getPromotionId();
				requestUrl += "promotion=" + promotionId;
			} catch (PurchaseConfigurationException e) {
				Monetization.errorLog(context, "updateSuperTariffs: unable to initialize PROMOTION_ID: " + e);
			}
			String googleAccount = donateServiceUtils.getPrimaryAccountName(null);
			// A null or blank account name is left out of the URL.
			if (googleAccount != null && googleAccount.trim().length() > 0) {
				requestUrl += "&android_account=" + googleAccount;
			}

			String result;
			try {
				final HttpAdapter httpAdapter = new HttpAdapter();
				result = httpAdapter.readHttpContent(requestUrl);
			} catch (PurchaseException e) {
				Monetization.errorLog(context, "updateSuperTariffs, unable to receive http result: " + e.toString());
				return;
			}
			synchronized ("HELPER_DB_UPDATE_MUTEX") {
				DonateDatabaseHelper donateDatabaseHelper = new DonateDatabaseHelper(context);
				try {
					final JSONArray jsonArray = new JSONArray(result);
					insertSuperTariffsInDatabase(donateDatabaseHelper, jsonArray);
					donateServiceUtils.dataWasRetrievedFromServer("super_tariffs");
				} catch (JSONException e) {
					Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
				} catch (Exception e) {
					Monetization.errorLog(context, "UpdateTariffs, updateSuperTariffs: " + e.toString(), e);
				} finally {
					// The helper is closed on every path, including a parse failure.
					donateDatabaseHelper.close();
				}
			}
		}
	}
}
