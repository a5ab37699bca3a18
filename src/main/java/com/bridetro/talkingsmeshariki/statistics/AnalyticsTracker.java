/*
 * Collects usage events, screen views and purchase transactions and forwards them to a Google
 * Analytics tracker, through one process-wide instance reached by getInstance. Each public track
 * or log method only wraps its data in an Event, a screen name or a Transaction, and posts it as a
 * message to a Handler on the main looper. handleMessage later decodes the message code with
 * EventType.fromValue and, when the ga_enabled resource is true, calls the matching private send
 * method. The tracker those send methods use is created only in startGA, so start() must be posted
 * before the other messages; the looper handles messages in the order they were posted.
 */
package com.bridetro.talkingsmeshariki.statistics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.youtube.util.AppInfo;
import com.google.analytics.tracking.android.aj;
import com.google.analytics.tracking.android.bf;
import com.google.analytics.tracking.android.bj;
import com.google.analytics.tracking.android.bl;
import com.google.analytics.tracking.android.bn;
import com.google.analytics.tracking.android.q;

import java.math.BigDecimal;

public class AnalyticsTracker implements Handler.Callback {

	private static final String TAG = AnalyticsTracker.class.getSimpleName();

	/**
	 * Created lazily by getInstance and kept for the life of the process; nothing in this class
	 * resets it.
	 */
	private static AnalyticsTracker instance;

	/**
	 * Chosen once in the constructor: the test id resource when the app is debuggable, otherwise
	 * the production one.
	 */
	private final String trackingId;

	private Context context;
	private PreferencesHelper preferences;
	private Handler handler;
	/**
	 * Null until a START message runs startGA; sendEvent, sendView and sendTransaction dereference
	 * it, so START must be handled before them.
	 */
	private bf tracker;

	private String appName;
	private String appVersion;

	/**
	 * Read from the ga_enabled boolean resource; when false, every handled message skips its
	 * tracker call, but REFERRER_EVENT still marks referrers as sent.
	 */
	private final boolean gaEnabled;
	private boolean debugMode;

	private long startTime = -1;
	private long stopTime = -1;

	/**
	 * "unknown" means no selection; saveState never writes it, so a later restoreState keeps this
	 * default.
	 */
	private String selectedSequence = "unknown";

	private AnalyticsTracker(Context context) {
		PreferencesHelper preferences = new PreferencesHelper(context);
		if (context == null) {
			throw new IllegalArgumentException("context null!!!");
		}
		this.context = context;
		if (preferences == null) {
			throw new IllegalArgumentException("preferences null");
		}
		AppInfo appInfo = new AppInfo(context);

		this.preferences = preferences;

		// Whichever thread posts a message, handleMessage runs it on the main thread, one message
		// at a time.
		handler = new Handler(Looper.getMainLooper(), this);

		appVersion = appInfo.getVersionName();
		appName = appInfo.getPackageName();

		debugMode = appInfo.isDebuggable();
		
		trackingId = appInfo.isDebuggable() ? context.getString(R.string.ga_trackingId_test) : context.getString(R.string.ga_trackingId);
		
		gaEnabled = context.getResources().getBoolean(R.bool.ga_enabled);

		Logger.verboseFormatted(TAG, "init: debug mode=%b", debugMode);
		Logger.verboseFormatted(TAG, "init: mGAEnabled=%b", gaEnabled);
	}
	
	public static final AnalyticsTracker getInstance(Context context) {
		// Double-checked creation: only the first caller's context is used; later calls return the
		// existing instance and ignore their argument.
		if(instance == null) {
			synchronized (AnalyticsTracker.class) {
				if(instance == null) {
					instance = new AnalyticsTracker(context);
				}
			}
		}
		
		return instance;
	}

	private void sendEvent(Event event) {
		String label = event.getLabel();
		String action = event.getAction();
		String category = event.getCategory();

		long value = event.getValue();

		// Events built with the three-argument constructor arrive here with value 0.
		tracker.a(category, action, label, value);
	}

	public void start() {
		handler.obtainMessage(EventType.START.getValue()).sendToTarget();
	}
	
	public void trackOpenApp() {
		Event event = new Event("System", "Open_App", "Open_App"); 
		
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	/**
	 * animationName fills both action and label, so an empty or null name makes the Event
	 * constructor throw before anything is posted.
	 */
	public void trackAnimation(String animationName) {
		Event event = new Event("Animations", animationName, animationName);
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	public void trackVoiceListen() {
		Event event = new Event("Voice", "Listen", "Listen");
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	public void trackVoiceTalking() {
		Event event = new Event("Voice", "Talking", "Talking");
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	/**
	 * The bare screen name is the message object; the VIEW case casts it back to String.
	 */
	public void trackView(String viewName) {
		handler.obtainMessage(EventType.VIEW.getValue(), viewName).sendToTarget();
	}

	public void trackPushTap(String pushName) {
		Event event = new Event("Push", "tap", "Push_tap: " + pushName);
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	public void trackPushShow(String pushName) {
		Event event = new Event("Push", "show", "Push_show: " + pushName);
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	public void trackBannerClick() {
		Event event = new Event("Banner", "click", "Banner");
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	public void trackBuySuccess(String creatureName) {
		Event event = new Event("Buy_anim_success", "Buy_anim_success: " + creatureName, "Buy_anim_success");
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	/**
	 * taxRate is treated as a fraction of price, for example 0.1 for ten percent; sendTransaction
	 * splits the price with it.
	 */
	public void logTransaction(String affiliation, BigDecimal price, String sku, String name, String category,
			BigDecimal taxRate) {
		Logger.debug(TAG, "logTransaction: affiliation = " + affiliation + " SKU = " + sku + " Name = " + name + " Cat = " + category);
		Transaction transaction = new Transaction(affiliation, price, sku, name, category, taxRate);
		// The Transaction constructor checks price and strings and throws IllegalArgumentException
		// on the caller's thread, before anything is posted.
		handler.obtainMessage(EventType.TRANSACTION.getValue(), transaction).sendToTarget();
	}

	public void saveState(Bundle outState) {
		if (selectedSequence != null && !selectedSequence.equals("unknown")) {
			outState.putString("SELECTED_ANIMATION_SEQUENCE", selectedSequence);
		}
	}

	public void restoreState(Bundle savedInstanceState) {
		// savedInstanceState must be non-null; if the key is missing, the current value stays.
		if (savedInstanceState.containsKey("SELECTED_ANIMATION_SEQUENCE")) {
			selectedSequence = savedInstanceState.getString("SELECTED_ANIMATION_SEQUENCE");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// fromValue throws IllegalArgumentException for any what code that no EventType carries,
		// so such a message fails here, before the switch.
		EventType eventType = EventType.fromValue(msg.what);

		Logger.verboseFormatted(TAG, "handleMessage: %s", eventType);

		if (msg.obj != null) {
			Logger.verboseFormatted(TAG, "handleMessage: obj=%s", msg.obj.toString());
		}

		switch (eventType) {
			case START:
				if (gaEnabled) {
					startGA();
				}
				break;
			case VIEW:
				String screenName = (String)msg.obj;
				if (gaEnabled) {
					sendView(screenName);
				}
				break;
			case EVENT:
				Event event = (Event)msg.obj;
				if (gaEnabled) {
					sendEvent(event);
				}
				break;
			case REFERRER_EVENT:
				Event originalEvent = (Event)msg.obj;
				if (gaEnabled) {
					sendEvent(originalEvent);
				}
				// Runs even when analytics is disabled, so referrers are marked sent either way.
				preferences.markReferrersSent();
				break;
			case STOP:
				if (gaEnabled) {
					stopGA();
				}
				return true;
			case TRANSACTION:
				Transaction transaction = (Transaction)msg.obj;
				if (gaEnabled) {
					sendTransaction(transaction);
				}
				return true;
			default:
				Logger.warn(TAG, "handleMessage: unhandled");
				return false;
		}

		return true;
	}

	private void sendView(String screenName) {
		tracker.b(screenName);
	}

	private void sendTransaction(Transaction transaction) {
		Logger.verbose(TAG, "logGATransaction");
		BigDecimal taxRate = transaction.getTaxRate();
		// Amounts go to the tracker in millionths of the currency unit. With price 0.99 and
		// taxRate 0.1: total 990000, tax 0.099 becomes 99000, net 0.891 becomes 891000; longValue
		// drops any part below one millionth.
		BigDecimal mult = new BigDecimal(1000000L);
		BigDecimal netRate = new BigDecimal(1).subtract(taxRate);
		BigDecimal totalPrice = transaction.getPrice();
		BigDecimal netPrice  = totalPrice.multiply(netRate);
		BigDecimal netTax = totalPrice.multiply(taxRate);
		
		// Perform a transaction tracking call with a transaction object.
		bj gaTransaction = new bl(
		    transaction.getTransactionId(),
		    totalPrice.multiply(mult).longValue()) 
		    .a(transaction.getAffiliation())
		    .a(netTax.multiply(mult).longValue())
		    .b(0)
		    .b("USD")
		    .a();

	  // Adds a single line item with quantity 1, carrying the net price rather than the total.
	  gaTransaction.a(new bn(
	       transaction.getSku(),
	       transaction.getName(),
	       netPrice.multiply(mult).longValue(),
	       1)
	      .a(transaction.getCategory()).a());
		  tracker.a(gaTransaction);
	}

	private void stopGA() {
		Logger.verbose(TAG, "stopGA");
		q.a().c();
	}

	private void startGA() {
		aj ga = aj.a(context);
		// Each handled START assigns tracker again from ga.a(trackingId).
		tracker = ga.a(trackingId);
		
		q.a().a(30);

		// pass the debug mode on
		ga.a(debugMode);

		// App Name
		tracker.d(appName);

		// App version
		tracker.a(appVersion);

		// Referral
		String referrer = preferences.getReferrerString();
		// The referrer is optional; when preferences hold none, this setup step is skipped.
		if (referrer != null) {
			tracker.c(referrer);
		}

		q.a().c();
	}
	
	/**
	 * success chooses the label, "Success" or "No money", and price becomes the event value.
	 */
	public void trackPurchase(String id, long price, boolean success) {
		// For example, id "hat" with success false gives action "Buy: hat" and label "No money",
		// with price as the value.
		String action = String.format("Buy: %s", id);
		String label = success ? "Success" : "No money";
		Event event = new Event("Game store", action, label, price);  
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

	/**
	 * cartoonId is the label, so an empty or null id makes the Event constructor throw on the
	 * caller's thread.
	 */
	public void trackCartoon(String cartoonId) {
		Event event = new Event("Cartoons", "Started watching cartoon", cartoonId);
		handler.obtainMessage(EventType.EVENT.getValue(), event).sendToTarget();
	}

}
