/*
 * Shows the utensils as pages in a ViewPager and keeps one control area, the "control_fragment"
 * container, in step with the selected page. For each page it places either a product card or a
 * download screen, picking the download screen when a download for that utensil's product is
 * already active. Card actions come back through onProductAction and go to apply (toggle or
 * download), purchase, download or cancel. All of these act on utensils[pager.getCurrentItem()],
 * so the sorted array and the pager position are the shared state. The fields are set in onCreate
 * only when the activity's scene has started; otherwise the back stack is emptied.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationDescriptor;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.download.ActiveDownloads;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.InAppManager;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilComparator;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import java.util.ArrayList;
import java.util.Arrays;

public class UtensilFragment extends Fragment implements OnPageChangeListener, View.OnClickListener, ProductActionListener {

	private static final String TAG = UtensilFragment.class.getSimpleName();

	private ViewPager pager;
	/**
	 * Sorted once in onCreate; every pager position and every action indexes this same array.
	 */
	private Utensil[] utensils;
	private UtensilManager utensilStore;
	private ProductCatalog itemRepository;
	private ActiveDownloads downloadManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the scene has not started the fields stay null, and the loop pops the back stack
		// until popBackStackImmediate returns false because nothing is left.
		if(((TalkingSmesharikiActivity)getActivity()).isSceneStarted()){
			utensilStore = new UtensilManager(getActivity().getApplicationContext());

			itemRepository = ProductCatalog.getInstance(getActivity());
			// get utensil list and sort it
			utensils = utensilStore.getUtensils();
			// The sort runs before the adapter is built in onCreateView, so page order and index
			// lookups agree.
			Arrays.sort(utensils, new UtensilComparator(itemRepository));
			downloadManager = ActiveDownloads.getInstance();
		} else {
			Logger.verbose(TAG, "Scene is not started, clear backstack");
			while(getFragmentManager().popBackStackImmediate());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.utensil_pager, null);

		// button listeners
		view.findViewById(R.id.back_to_talking_animals).setOnClickListener(this);
		view.findViewById(R.id.next).setOnClickListener(this);
		view.findViewById(R.id.previous).setOnClickListener(this);
		// add pager
		pager = (ViewPager) view.findViewById(R.id.animal_pager);
		UtensilPagerAdapter adapter = new UtensilPagerAdapter(utensils);
		pager.setAdapter(adapter);
		// The start page is set before the listener is attached, so this call does not reach
		// onPageSelected; onStart calls it explicitly instead.
		pager.setCurrentItem(findStartPosition());
		pager.setOnPageChangeListener(this);

		// show the coin count
		((TextView) view.findViewById(R.id.coin_count_tv)).setText(Integer.toString(new CoinsStore(getActivity()).getCoins()));
		((Button) view.findViewById(R.id.get_more_coins)).setOnClickListener(this);

		return view;
	}

	/**
	 * Matches the "extra_utensil_id" argument against utensil names, ignoring case, and returns
	 * the first match. For example, names "Hat", "Glasses" and id "glasses" give 1. Missing
	 * arguments, a missing key or no match give 0, and a null id also gives 0 because
	 * equalsIgnoreCase(null) is false.
	 */
	private int findStartPosition() {
		final String ID_KEY = "extra_utensil_id";
		Bundle args = getArguments();

		if(args == null || !args.containsKey(ID_KEY)){
			return 0;
		} else {
			String id = args.getString(ID_KEY);
			for(int i = 0; i < utensils.length; i++){
				if(utensils[i].getName().equalsIgnoreCase(id)){
					return i;
				}
			}
			return 0;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance(getActivity().getApplicationContext()).trackView("Utensil purchase");
		pager.setOnPageChangeListener(this);
		// Builds the control area for the current page on every start, because the setCurrentItem
		// call in onCreateView did not trigger it.
		onPageSelected(pager.getCurrentItem());
		// coins bought in CoinRefillActivity show on return
		updateCoinCount(getView());
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop listening to a running download
		Fragment currentDownloadFragment = getFragmentManager().findFragmentByTag("control_fragment");
		// Only a DownloadFragment under this tag has a receiver to unregister; a
		// ProductCardFragment in the same slot is skipped.
		if (currentDownloadFragment != null && currentDownloadFragment instanceof DownloadFragment) {
			((DownloadFragment) currentDownloadFragment).unregisterDownloadReceiver();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_to_talking_animals) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.next) {
			ViewPager pager = (ViewPager) getView().findViewById(R.id.animal_pager);
			// The previous and next buttons are hidden at the ends by updateForPage, so these
			// steps normally stay within 0..length-1.
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
		} else if (id == R.id.previous) {
			ViewPager pager = (ViewPager) getView().findViewById(R.id.animal_pager);
			pager.setCurrentItem(pager.getCurrentItem() - 1, true);
		} else if (id == R.id.get_more_coins) {
			Intent intent = new Intent(getActivity(), CoinRefillActivity.class);
			getActivity().startActivity(intent);
		}
	}

	// SHOW PRIMARY CONTROLS
	private void showControlFragment(Utensil utensil) {
		ProductDescriptor product = itemRepository.getProduct(Category.UTENSIL, utensil.getName());
		// The card gets the turned-on and installed state, the position and the item count, all
		// read when it is built. It must be rebuilt after any state change to show the new values.
		ProductCardFragment fragment = new ProductCardFragment(product, this, utensilStore.isTurnedOn(utensil), pager.getCurrentItem(), utensils.length, utensilStore.isInstalled(utensil), true);
		// The "control_fragment" tag is what onStop and the download path use to find whichever
		// fragment occupies the slot.
		getFragmentManager().beginTransaction().replace(R.id.control_fragment, fragment, "control_fragment").commit();
	}

	/**
	 * The URL list starts with the utensil's own URL. A bundled utensil also gets one extra-sound
	 * URL for each purchased animation, so 3 available animations with 2 purchased give 3 URLs.
	 */
	private void showDownloadFragment(final Utensil utensil) {
		// compile array of links to download
		ArrayList<String> urlList = new ArrayList<>();
		urlList.add(utensil.getUrl());
		// add extra sound links of purchased animations (if the utensil is bundled)

		TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
		if( activity != null && utensil.isBundled() ) {
			activity.getMenuController().show();
			for(AnimationDescriptor descriptor : activity.getMenuController().getAvailableInfos()){
				ProductDescriptor product = itemRepository.getProduct(Category.ANIMATIONS, descriptor.getSequenceLabel());
				if(itemRepository.isPurchased(product)){
					// The URL is built from the string resource, filled in this order: flavor,
					// utensil name, then sequence label.
					String url = String.format(getString(R.string.url_extra_sounds),
							Flavor.flavor(), utensil.getName(), descriptor.getSequenceLabel() );
					urlList.add(url);
				}
			}
		}

		// convert to array
		String[] urls = new String[urlList.size()];
		urlList.toArray(urls);

		String productId = ProductCatalog.getInstance(getActivity()).getProduct(Category.UTENSIL, utensil.getName()).getId();

		DownloadFragment currentDownloadFragment = new DownloadFragment(this);
		Bundle args = new Bundle();
		// The product id is passed under the "skinId" key.
		args.putString("skinId", productId);
		args.putStringArray("product_download_links", urls);
		// Passes the same item count and position that the product card receives.
		args.putInt("extra_item_count", utensils.length);
		args.putInt("extra_current_item", pager.getCurrentItem());
		currentDownloadFragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.control_fragment, currentDownloadFragment, "control_fragment").commit();
	}

	/**
	 * If the current utensil is installed, this flips it between on and off, rebuilds the card and
	 * asks the activity to reapply animations. Otherwise it opens the download screen for that
	 * utensil.
	 */
	public void applySelected() {
		// toggle the current utensil if it is installed, otherwise download it
		Utensil current = utensils[pager.getCurrentItem()];
		if (utensilStore.isInstalled(current)) {
			if (utensilStore.isTurnedOn(current)) {
				utensilStore.turnOff(current);
			} else {
				utensilStore.turnOn(current);
			}
			showControlFragment(current);
			((TalkingSmesharikiActivity) getActivity()).applyAnimations();
		} else {
			showDownloadFragment(utensils[pager.getCurrentItem()]);
		}
	}

	public void purchaseCurrent() {
		InAppManager manager = ((TalkingSmesharikiActivity) getActivity()).getInAppManager();
		Utensil utensil = utensils[pager.getCurrentItem()];
		ProductDescriptor product = itemRepository.getProduct(Category.UTENSIL, utensil.getName());

		boolean result = manager.buy(product);

		// Only a successful buy rebuilds the card and refreshes the coins; on failure the screen
		// is left as it is.
		if (result) {
			showControlFragment(utensils[pager.getCurrentItem()]);
			updateCoinCount(getView());
		}
	}

	/**
	 * Reads the balance from a new CoinsStore on each call, so coins added elsewhere, such as in
	 * CoinRefillActivity, appear.
	 */
	private void updateCoinCount(View view) {
		((TextView)view.findViewById(R.id.coin_count_tv)).setText(Integer.toString(new CoinsStore(getActivity()).getCoins()));
	}

	@Override
	public void onProductAction(ProductAction action) {
		switch (action){
		case APPLY:
			applySelected();
			break;
		case PURCHASE:
			purchaseCurrent();
			break;
		case DOWNLOAD:
			startDownload();
			break;
		case DOWNLOAD_CANCEL:
			cancelDownload();
			break;
		// Any action without a case here throws instead of being ignored.
		default:
			throw new IllegalArgumentException("Unsupported action");
		}
	}

	private void startDownload() {
		showDownloadFragment(utensils[pager.getCurrentItem()]);
	}

	public void cancelDownload() {
		showControlFragment(utensils[pager.getCurrentItem()]);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		updateForPage(getView(), position);
	}

	/**
	 * Hides "previous" on page 0 and "next" on the last page; with a single utensil both are
	 * hidden. A running download for this page's product keeps the download screen showing when
	 * the user pages back to it.
	 */
	private void updateForPage(View view, int position) {
		view.findViewById(R.id.previous).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.next).setVisibility(position == (utensils.length - 1) ? View.GONE : View.VISIBLE);

		String name = utensils[position].getName();
		ProductDescriptor product = ProductCatalog.getInstance(getActivity()).getProduct(Category.UTENSIL, name);
		if( downloadManager.isActive(product.getId()) ) {
			showDownloadFragment(utensils[position]);
		} else {
			showControlFragment(utensils[position]);
		}
	}

}
