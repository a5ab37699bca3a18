/*
 * Coordinates earning coins through the configured offers. It builds the offer list from parallel
 * resource arrays and starts the flow for a chosen offer: billing purchase, social or market
 * feedback, video upload, SMS payment dialog or offer wall. When a flow reports back, it credits
 * CoinsStore. Completion state per offer lives in CompletionStatusStore: the start methods mark an
 * offer pending, and onSaved or onPendingRefill add the points and then mark it completed. Each
 * credit posts a RefillPointsTask to the UI thread, which notifies the registered RefillListener.
 * Offer wall points are fetched on request, spent on the Tapjoy side and added locally.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.inapp.InAppManager;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.share.FeedbackStore;
import com.bridetro.talkingsmeshariki.share.PreferenceListener;
import com.bridetro.talkingsmeshariki.share.ShareController;
import com.bridetro.talkingsmeshariki.share.ShareTarget;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import net.wellevo.lib.exception.PurchaseException;

public class RefillManager implements PreferenceListener, TapjoyNotifier, TapjoySpendPointsNotifier {
    private static final String TAG = RefillManager.class.getSimpleName();

    /**
     * Package-visible so RefillPointsTask can reach the activity and the listener.
     */
    Activity activity;
    RefillListener listener;

    private Context appContext;
    private CoinsStore coinsStore;
    /**
     * Both offer collections are built with SMS payments excluded, so SMS offers never appear in
     * them.
     */
    private CoinOffer[] refillMethods;
    private HashMap<String, CoinOffer> refillMethodsById;
    private CompletionStatusStore completionStatus;
    /**
     * Stays null if PurchaseManager.getInstance throws, because the exception is only printed.
     */
    private PurchaseManager billing;
    private InAppManager purchaseStore;

    /**
     * Read once from resources. It gates requestTapPoints independently of the static loaders,
     * which read the same flag themselves.
     */
    private final boolean offerWallEnabled;

    public RefillManager(Activity activity, CoinsStore coinsStore) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        this.coinsStore = coinsStore;

        try {
            billing = PurchaseManager.getInstance(this.activity.getApplicationContext());
        } catch (PurchaseException e) {
            e.printStackTrace();
        }
        purchaseStore = new InAppManager(activity);
        refillMethods = loadRefillMethods(appContext, false);
        refillMethodsById = loadRefillMethodMap(appContext, false);
        completionStatus = new CompletionStatusStore(activity);
        offerWallEnabled = activity.getResources().getBoolean(R.bool.is_offerwall_enabled);
    }

    public void setListener(RefillListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the earning flow for one offer based on its type. Nothing is credited here; crediting
     * comes back later through onSaved, onPendingRefill, getUpdatePoints or the billing and dialog
     * handlers.
     */
    public void refillWith(CoinOffer offer) {
        Logger.verboseFormatted(TAG, "refillWith: id=%s", offer.getId());

        ShareTarget target = null;

        switch (offer.getType()) {
            case IN_APP_PURCHASE:
                // The developer payload carries the points, so an offer worth 100 sends
                // "refill#100".
                billing.purchaseInApp(offer.getId(), null, "refill#" + offer.getPoints(), activity);
                break;

            // The three feedback cases fall through into each other. Each sets target only while
            // it is still null, so VK stays VK, Facebook stays Facebook and market becomes MARKET,
            // and all three then share the code after MARKET_FEEDBACK.
            case VKONTAKTE_FEEDBACK:
                if (target == null) {
                    target = ShareTarget.VK;
                }
            case FACEBOOK_FEEDBACK:
                if (target == null) {
                    target = ShareTarget.FACEBOOK;
                }
            case MARKET_FEEDBACK:
                if (target == null) {
                    target = ShareTarget.MARKET;
                }

                // Market feedback opens dialog 14, with the offer id in its arguments, instead of
                // sharing directly.
                if (target == ShareTarget.MARKET) {
                    Bundle args = new Bundle();
                    args.putString("extra_refill_method_id", offer.getId());
                    activity.showDialog(14, args);
                } else {
                    String feedbackMediaId = offer.getId();

                    ShareController shareController = new ShareController(activity, AnalyticsTracker.getInstance(activity.getApplicationContext()));
                    FeedbackStore feedbackStore = shareController.getStore();
                    // Sharing starts only if no feedback is stored for this id, the reward is not
                    // completed, and the pending mark committed. Setting this manager as the
                    // store's listener routes the later save back to onSaved for crediting.
                    if (feedbackStore.contains(feedbackMediaId)) {
                        Logger.warn(TAG, "refillWith: feedback already present");
                    } else if (completionStatus.isCompleted(offer.getId())) {
                        Logger.warn(TAG, "refillWith: reward already completed");
                    } else if (completionStatus.markPending(offer.getId())) {
                        feedbackStore.setListener(this);
                        shareController.shareTo(feedbackMediaId, target);
                    }
                }
                break;

            // Marks the offer pending, then relaunches the main activity with the offer id and a
            // close-all-fragments flag, and finishes the current one. Crediting is left to a later
            // onPendingRefill call, which pays only while the id is still pending.
            case YOUTUBE_UPLOAD:
                if (completionStatus.isCompleted(offer.getId())) {
                    Logger.warn(TAG, "refillWith: this method already completed");
                } else {
                    completionStatus.markPending(offer.getId());
                    Intent intent = new Intent(activity.getApplicationContext(), TalkingSmesharikiActivity.class);

                    Bundle options = new Bundle();
                    options.putString("extra_refill_method_id", offer.getId());
                    options.putBoolean("extra_close_all_fragments", true);

                    intent.putExtras(options);

                    activity.startActivity(intent);
                    activity.finish();
                }
                break;

            case SMS_PURCHASE:
                // createPaymentBundle may return null. In that case dialog 19 is shown with no
                // arguments instead of the payment dialog 18.
                Bundle bundle = billing.createPaymentBundle(offer, offer.getProductId());
                if (bundle != null) {
                    activity.showDialog(18, bundle);
                } else {
                    activity.showDialog(19);
                }
                break;

            case OFFER_WALL:
                // Only opens the offer wall. Points earned there are collected later through
                // requestTapPoints and getUpdatePoints.
                TapjoyConnect.getTapjoyConnectInstance().showOffers();
                break;

            // Every current RefillType has a case above, so this only fires if a new type is added
            // without one.
            default:
                throw new IllegalArgumentException("Unhandled method type " + offer.getType());
        }
    }

    /**
     * A narrower entry point than refillWith. SMS offers are a no-op, market feedback shares
     * directly without dialog 14, and every other type throws IllegalArgumentException.
     */
    public void launchRefill(CoinOffer offer) {
        Logger.verboseFormatted(TAG, "launch: id=%s", offer.getId());

        ShareTarget target = null;

        switch (offer.getType()) {
            case SMS_PURCHASE:
                // nothing to launch for SMS purchases
                break;

            case MARKET_FEEDBACK:
                if (target == null) {
                    target = ShareTarget.MARKET;
                }

                String feedbackMediaId = offer.getId();

                ShareController shareController = new ShareController(activity, AnalyticsTracker.getInstance(activity.getApplicationContext()));
                FeedbackStore feedbackStore = shareController.getStore();
                // Same guard chain as the feedback branch of refillWith. Stored feedback or a
                // completed reward stops it, and sharing starts only if the pending mark
                // committed.
                if (feedbackStore.contains(feedbackMediaId)) {
                    Logger.warn(TAG, "refillWith: feedback already present");
                } else if (completionStatus.isCompleted(offer.getId())) {
                    Logger.warn(TAG, "refillWith: reward already completed");
                } else if (completionStatus.markPending(offer.getId())) {
                    feedbackStore.setListener(this);
                    shareController.shareTo(feedbackMediaId, target);
                }
                break;

            default:
                throw new IllegalArgumentException("Unhandled method type " + offer.getType());
        }
    }

    /**
     * Called back by FeedbackStore once feedback is saved. The feedback id is the offer id, so the
     * offer is looked up directly. Coins are added first, and completion is marked and the UI
     * notified only if that write commits. An id missing from refillMethodsById gives a null offer
     * and a NullPointerException.
     */
    @Override
    public void onSaved(String feedbackId, String token) {
        Logger.verboseFormatted(TAG, "onFeedbackSent: feedBackId=%s", feedbackId);
        CoinOffer offer = refillMethodsById.get(feedbackId);
        boolean success = coinsStore.addCoins(offer.getPoints());
        if (success) {
            completionStatus.markCompleted(offer.getId());
            activity.runOnUiThread(new RefillPointsTask(this, offer, offer.getPoints()));
        }
    }

    /**
     * Reads parallel resource arrays in which index i of every array describes one offer, so each
     * array must be at least as long as names. A first pass over types counts the rows that
     * survive the SMS and offer wall filters, which sizes the result exactly. The second pass must
     * apply the same filters to fill it. For example, types in_app_purchase, sms_purchase,
     * offerwall with SMS unavailable and the offer wall enabled give size 2, holding the first and
     * third rows.
     */
    public static final CoinOffer[] loadRefillMethods(Context appContext, boolean isSmsPaymentsAvailable) {
        String[] names = appContext.getResources().getStringArray(R.array.refill_list_item_names);
        String[] types = appContext.getResources().getStringArray(R.array.refill_list_item_types);
        int[] points = appContext.getResources().getIntArray(R.array.refill_list_item_points);
        String[] buttonLabels = appContext.getResources().getStringArray(R.array.refill_list_item_labels);
        String[] productIds = appContext.getResources().getStringArray(R.array.refill_list_item_product_ids);
        int[] argument1s = appContext.getResources().getIntArray(R.array.refill_list_item_argument1s);
        int[] argument2s = appContext.getResources().getIntArray(R.array.refill_list_item_argument2s);
        int[] argument3s = appContext.getResources().getIntArray(R.array.refill_list_item_argument3s);
        TypedArray icons = appContext.getResources().obtainTypedArray(R.array.refill_list_item_icons);

        boolean isOfferWalEnabled = appContext.getResources().getBoolean(R.bool.is_offerwall_enabled);
        int size = 0;

        for (int i = 0; i < types.length; i++) {
            boolean isSmsTypeRequested = types[i].equalsIgnoreCase("sms_purchase");
            boolean isOfferwallTypeRequested = types[i].equalsIgnoreCase("offerwall");
            if ((!isSmsTypeRequested || isSmsPaymentsAvailable)
                    && (!isOfferwallTypeRequested || isOfferWalEnabled)) {
                size++;
            }
        }

        CoinOffer[] methods = new CoinOffer[size];
        int currentMethodIndex = 0;

        for (int i = 0; i < names.length; i++) {
            // A missing icon entry resolves to -1.
            int icon = icons.getResourceId(i, -1);
            // Parsed before the filters run, so an unknown type string throws even for a row that
            // would be skipped.
            RefillType type = RefillType.fromTypeName(types[i]);

            boolean isSmsTypeRequested = types[i].equalsIgnoreCase("sms_purchase");
            if (isSmsTypeRequested && !isSmsPaymentsAvailable) {
                Logger.debug(TAG, "refill method " + names[i] + " with type " + types[i] + " was skipped because sms is not available");
                continue;
            }

            boolean isOfferwallTypeRequested = types[i].equalsIgnoreCase("offerwall");
            if (isOfferwallTypeRequested && !isOfferWalEnabled) {
                Logger.debug(TAG, "refill method " + names[i] + " with type " + types[i] + " was skipped because offerwall is disabled");
                continue;
            }

            CoinOffer method = new CoinOffer(names[i], type, points[i],
                    argument1s[i], argument2s[i], argument3s[i],
                    buttonLabels[i], icon, productIds[i]);

            methods[currentMethodIndex] = method;
            currentMethodIndex++;
        }
        // The TypedArray is recycled once every row has been read from it.
        icons.recycle();

        return methods;
    }

    /**
     * Applies the same row filters as loadRefillMethods. It returns a new offer for the first row,
     * in resource order, whose points equal searchedPoints, or null if none match. With rows worth
     * 100, 500 and 500 and a search for 500, the second row is returned.
     */
    public static final CoinOffer findRefillMethod(Context appContext, boolean isSmsPaymentsAvailable, int searchedPoints) {
        String[] names = appContext.getResources().getStringArray(R.array.refill_list_item_names);
        String[] types = appContext.getResources().getStringArray(R.array.refill_list_item_types);
        int[] points = appContext.getResources().getIntArray(R.array.refill_list_item_points);
        String[] buttonLabels = appContext.getResources().getStringArray(R.array.refill_list_item_labels);
        String[] productIds = appContext.getResources().getStringArray(R.array.refill_list_item_product_ids);
        int[] argument1s = appContext.getResources().getIntArray(R.array.refill_list_item_argument1s);
        int[] argument2s = appContext.getResources().getIntArray(R.array.refill_list_item_argument2s);
        int[] argument3s = appContext.getResources().getIntArray(R.array.refill_list_item_argument3s);
        TypedArray icons = appContext.getResources().obtainTypedArray(R.array.refill_list_item_icons);

        boolean isOfferWalEnabled = appContext.getResources().getBoolean(R.bool.is_offerwall_enabled);
        int currentMethodIndex = 0;

        for (int i = 0; i < names.length; i++) {
            int icon = icons.getResourceId(i, -1);
            RefillType type = RefillType.fromTypeName(types[i]);

            boolean isSmsTypeRequested = types[i].equalsIgnoreCase("sms_purchase");
            if (isSmsTypeRequested && !isSmsPaymentsAvailable) {
                Logger.debug(TAG, "refill method " + names[i] + " with type " + types[i] + " was skipped because sms is not available");
                continue;
            }

            boolean isOfferwallTypeRequested = types[i].equalsIgnoreCase("offerwall");
            if (isOfferwallTypeRequested && !isOfferWalEnabled) {
                Logger.debug(TAG, "refill method " + names[i] + " with type " + types[i] + " was skipped because offerwall is disabled");
                continue;
            }


            if (points[i] == searchedPoints) {
                CoinOffer method = new CoinOffer(names[i], type, points[i],
                        argument1s[i], argument2s[i], argument3s[i],
                        buttonLabels[i], icon, productIds[i]);

                return method;
            }

            currentMethodIndex++;
        }

        return null;
    }


    /**
     * Keyed by getId. If two offers share an id, the later one in resource order replaces the
     * earlier.
     */
    public static final HashMap<String, CoinOffer> loadRefillMethodMap(Context appContext, boolean isSmsPaymentsAvailable) {
        CoinOffer[] methods = loadRefillMethods(appContext, isSmsPaymentsAvailable);
        HashMap<String, CoinOffer> methodsById = new HashMap<String, CoinOffer>();
        for (CoinOffer method : methods) {
            methodsById.put(method.getId(), method);
        }
        return methodsById;
    }

    public CoinOffer getRefillMethod(String methodId) {
        return refillMethodsById.get(methodId);
    }

    public boolean isCompleted(String methodId) {
        return completionStatus.isPending(methodId);
    }

    /**
     * Pays only while the id is marked pending, so a repeat call after markCompleted adds nothing.
     * If the coin write fails, the id stays pending and a later call can try again.
     */
    public void onPendingRefill(CoinOffer method) {
        Logger.verboseFormatted(TAG, "onPendingRefill: methodId=%s", method.getId());

        if (completionStatus.isPending(method.getId()) == true) {
            boolean success = coinsStore.addCoins(method.getPoints());
            if (success) {
                completionStatus.markCompleted(method.getId());
                activity.runOnUiThread(new RefillPointsTask(this, method, method.getPoints()));
            }
        }
    }

    /**
     * Drops offers whose completion flag is true. Pending and never-started offers stay listed, in
     * resource order.
     */
    public CoinOffer[] getAvailableRefillMethods() {
        ArrayList<CoinOffer> methods = new ArrayList<CoinOffer>();
        for (CoinOffer method : refillMethods) {
            boolean completed = completionStatus.isCompleted(method.getId());
            if (!completed) {
                methods.add(method);
            }
        }

        return methods.toArray(new CoinOffer[methods.size()]);
    }

    public CoinsStore getCoinsStore() {
        return coinsStore;
    }

    /**
     * Does nothing when the offer wall is disabled in resources. Otherwise Tapjoy answers through
     * getUpdatePoints or getUpdatePointsFailed.
     */
    public void requestTapPoints() {
        if (offerWallEnabled) {
            TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
        }
    }

    /**
     * Treats the whole Tapjoy balance as newly earned coins. It asks Tapjoy to spend that balance
     * and adds the same amount locally in this call, without waiting for the spend response.
     */
    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        Logger.verboseFormatted(TAG, "getUpdatePoints: currency=%s, pointsTotal=%d", currencyName, pointTotal);
        if (pointTotal > 0) {
            TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, this);

            // The offer wall entry is looked up under its type name, "offerwall", used as the
            // offer id.
            CoinOffer offerWallMethod = refillMethodsById.get(RefillType.OFFER_WALL.getTypeName());
            coinsStore.addCoins(pointTotal);

            // Revenue is logged as points × 0.01 using BigDecimal, so 250 points log exactly 2.50
            // with no float rounding.
            BigDecimal zero = new BigDecimal(0);
            BigDecimal multiplicant = new BigDecimal("0.01");
            BigDecimal pointsTotal = new BigDecimal(pointTotal);
            BigDecimal totalCurrencyAmount = multiplicant.multiply(pointsTotal);
            AnalyticsTracker.getInstance(activity.getApplicationContext()).logTransaction(
                    "Smeshariki Offerwall",
                    totalCurrencyAmount,
                    offerWallMethod.getId(),
                    offerWallMethod.getProductId(),
                    "Coins",
                    zero);

            // Notifies with pointTotal rather than the offer's configured points, because the
            // earned amount varies.
            activity.runOnUiThread(new RefillPointsTask(this, offerWallMethod, pointTotal));
        }
    }

    @Override
    public void getUpdatePointsFailed(String error) {
        Logger.warnFormatted(TAG, "getUpdatePointsFailed: error=%s", error);
    }

    /**
     * Spend results are only logged; the coins were already added in getUpdatePoints.
     */
    @Override
    public void getSpendPointsResponse(String currencyName, int pointTotal) {
        Logger.verboseFormatted(TAG, "getSpendPointsResponse: currency=%s, pointsTotal=%d", currencyName, pointTotal);
    }

    @Override
    public void getSpendPointsResponseFailed(String error) {
        Logger.warnFormatted(TAG, "getSpendPointsResponseFailed: error=%s", error);
    }
}
