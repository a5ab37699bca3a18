/*
 * Lists coin refill offers in a grid, shows the current coin balance, and can buy a product named
 * by the caller when the user leaves. onCreate wires the wallet, billing helper and refill manager
 * together, and hands balanceRefresher to a CoinsUpdateReceiver for balance changes. onResume
 * redraws the balance and the grid, then asks the refill manager for tap points. Tapping a grid
 * cell passes that offer to the refill manager, whose onRefill callback reruns balanceRefresher on
 * the UI thread. The back arrow and the back key both try the pending purchase once before the
 * activity closes.
 */
package com.bridetro.talkingsmeshariki;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.inapp.InAppManager;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.coins.CoinsUpdateReceiver;
import com.bridetro.talkingsmeshariki.coins.RefillListener;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.coins.RefillMethodAdapter;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.view.DialogFactory;

/**
 * Refill activity showing the refill methods as a grid.
 */
public class CoinRefillActivity extends Activity  implements View.OnClickListener, AdapterView.OnItemClickListener, RefillListener {
	private static final String TAG = CoinRefillActivity.class.getSimpleName();

	private PreferencesHelper preferences;
	private GridView productGrid;
	private CoinsStore coinWallet;
	/**
	 * Supplies the product catalog used to look up and check the pending product, and performs its
	 * purchase.
	 */
	private InAppManager billingHelper;
	/**
	 * Resolves refill methods by id for dialog 14, lists the offers shown in the grid and runs a
	 * chosen refill; this activity is its listener.
	 */
	private RefillManager refillManager;
	private ProductDescriptor pendingPurchase; // product requested for purchase, if any
	private RefillMethodAdapter productAdapter;
	private CoinsUpdateReceiver coinsUpdateReceiver;

	/**
	 * Posted when the coin balance changes.
	 */
	private final Runnable balanceRefresher = new CoinRefillRunnable(this);

	/**
	 * Only id 14 builds a refill dialog, and for it args must be non-null and carry
	 * "extra_refill_method_id"; any other id is left to the default behaviour.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog d;
		// 14: refill dialog
		if (id == 14) {
			String methodId = args.getString("extra_refill_method_id");
			d = DialogFactory.createRefillDialog(CoinRefillActivity.this, refillManager.getRefillMethod(methodId), refillManager);
		} else {
			d = super.onCreateDialog(id, args);
		}
		return d;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so returning to this screen is tracked again.
		AnalyticsTracker.getInstance(getApplicationContext()).trackView("Buy coins");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.refill_main);

		// product requested by the caller, if any
		String productId = null;
		Intent activityIntent = getIntent();
		// Without the extra, productId stays null and is passed to getProductById as is.
		if (activityIntent.hasExtra("extra_product_id")) {
			productId = activityIntent.getStringExtra("extra_product_id");
		}

		preferences = new PreferencesHelper(this);
		productGrid = (GridView) findViewById(R.id.refill_product_grid);
		coinWallet = new CoinsStore(this);
		billingHelper = new InAppManager(this);
		refillManager = new RefillManager(this, coinWallet);
		// Set before any refill can start, so every refill result reaches onRefill.
		refillManager.setListener(this);

		productGrid.setOnItemClickListener(this);
		((ImageButton) findViewById(R.id.refill_popup_back_arrow)).setOnClickListener(this);

		// prepare pending product
		ProductCatalog catalog = billingHelper.getStore();
		// A null result leaves nothing to buy when the user leaves.
		pendingPurchase = catalog.getProductById(productId);
		if (pendingPurchase == null) {
		}

		// register for balance updates
		coinsUpdateReceiver = new CoinsUpdateReceiver(this.balanceRefresher, this);
		// Registered here and unregistered only in onDestroy, so balance updates still arrive
		// while the activity is paused.
		coinsUpdateReceiver.register();
	}

	/**
	 * Reads the balance straight from coinWallet; it touches a view, so it must run on the UI
	 * thread.
	 */
	final void updateCoinCountView() {
		TextView count = (TextView) findViewById(R.id.refill_popup_my_shopiki_count);
		// update balance
		count.setText(Integer.toString(coinWallet.getCoins()));
	}

	@Override
	public void onDestroy() {
		Logger.verbose(TAG, "onDestroy");
		if (coinsUpdateReceiver != null) {
			coinsUpdateReceiver.unregister();
			coinsUpdateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// show current coin count
		updateCoinCountView();

		// show products
		populateProducts();

		refillManager.requestTapPoints();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Builds a new adapter on each resume; onItemClick reads this same adapter, so a click
	 * position always indexes the array shown.
	 */
	final void populateProducts() {
		CoinOffer[] products = refillManager.getAvailableRefillMethods();
		productAdapter = new RefillMethodAdapter(this, products);
		productGrid.setAdapter(productAdapter);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.refill_popup_back_arrow) {
			// buy the requested product before leaving
			buyRequestedProduct();
			// The purchase attempt comes first, so it still sees the activity before finish.
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		CoinOffer method = productAdapter.getItem(position);
		refillManager.refillWith(method);
	}

	@Override
	public void onBackPressed() {
		// Runs before super.onBackPressed, which finishes the activity.
		buyRequestedProduct();
		super.onBackPressed();
	}

	/**
	 * Buys the requested product if it isn't purchased yet and there are enough coins.
	 */
	private void buyRequestedProduct() {
		if (this.pendingPurchase != null) {

			ProductCatalog catalog = billingHelper.getStore();
			// Skipped when the product is already owned or the wallet holds fewer coins than its
			// price.
			if (this.pendingPurchase != null && !catalog.isPurchased(this.pendingPurchase) &&
					coinWallet.hasCoins(this.pendingPurchase.getPrice(this))) {

				Logger.verboseFormatted(TAG, "buyProductIfOneRequested: productId=%s", this.pendingPurchase.getId());

				if (coinWallet.hasCoins(this.pendingPurchase.getPrice(this))) {
					// enough coins and not purchased before, so we execute payment
					billingHelper.buy(this.pendingPurchase);
				} else {
					Logger.warn(TAG, "onActivityResult: still NOT enough money");
				}
			}

			this.pendingPurchase = null;
		}
	}

	@Override
	public void onRefill(CoinOffer method) {
		// refresh balance on the UI thread
		runOnUiThread(balanceRefresher);
	}
}
