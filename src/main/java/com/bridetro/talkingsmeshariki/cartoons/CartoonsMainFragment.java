/*
 * Hosts two tabs, all cartoons and downloaded ones, by swapping child fragments into
 * fragment_container, and sets up the shared image loader when the scene has started. Each new
 * view shows a checking dialog until CartoonsStatusReceiver relays a status from CartoonsService.
 * An OK status offers a one-time restore if none has finished yet. Confirming starts the restore
 * service and an info dialog, which the restore-result broadcast replaces with a count. The
 * receiver is registered only between onResume and onPause.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.dialog.ConfirmDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.InfoDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.MessageDialogFragment;
import com.bridetro.talkingsmeshariki.dialog.TextDialogFragment;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class CartoonsMainFragment extends Fragment implements View.OnClickListener{
	private AllCartoonsFragment allCartoonsFragment;
	private CartoonsListFragment downloadedCartoonsFragment;
	private boolean restoring;	
	/**
	 * Package-private because CartoonsStatusReceiver removes this dialog and nulls the field.
	 */
	TextDialogFragment progressDialog;
	private InfoDialogFragment messageDialog;
	private ConfirmDialogFragment confirmDialog;
	/**
	 * Matches both the list-status and restore-result broadcasts that the receiver tells apart by
	 * action.
	 */
	private static final IntentFilter STATUS_FILTER = new IntentFilter(CartoonsService.ACTION_GET_CARTOONS_STATUS_CHANGED);
	static {
		STATUS_FILTER.addAction(CartoonsService.ACTION_GET_CARTOONS_RESTORE_STATUS);
	}
	private final BroadcastReceiver statusReceiver = new CartoonsStatusReceiver(this);
	
	public CartoonsMainFragment() {
		this.restoring = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		AnalyticsTracker.getInstance(activity.getApplicationContext()).trackView("Cartoons");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
		if(activity.isSceneStarted()) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			File cacheDir = getActivity().getExternalCacheDir();
			// Two loader threads, and an unbounded disc cache in the external cache directory.
			// This is the only place the loader is initialised.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity.getApplicationContext())
				.threadPoolSize(2)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.build();
			imageLoader.init(config);
		} else {
			while (getFragmentManager().popBackStackImmediate());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cartoons_main, null);
		
		ImageButton btnClose = (ImageButton) root.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		
		Button btnLeft = (Button) root.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		// The left tab starts active, matching the all-cartoons fragment shown below.
		styleTabButton(btnLeft, true);
		
		Button btnRight = (Button) root.findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		styleTabButton(btnRight, false);
		
		allCartoonsFragment = new AllCartoonsFragment();
		downloadedCartoonsFragment = new CartoonsListFragment();
		
		getFragmentManager().beginTransaction()
			.add(allCartoonsFragment, "AllCartoonsFragment")
			.hide(allCartoonsFragment);
		getFragmentManager().beginTransaction()
			.add(downloadedCartoonsFragment, "AllCartoonsFragment")
			.hide(downloadedCartoonsFragment);
		
		switchFragment(allCartoonsFragment, downloadedCartoonsFragment);
		
		// Shown on every view creation. Only a status broadcast with a status extra removes it.
		this.progressDialog = new TextDialogFragment(R.string.str_checking_files_please_wait);
		progressDialog.show(getFragmentManager(), "IndeterminateDialogFragment");
		return root;
	}
	
	private final void showAllTab() {
		Button btnLeft = (Button) getView().findViewById(R.id.btnLeft);
		styleTabButton(btnLeft, true);
		Button btnRight = (Button) getView().findViewById(R.id.btnRight);
		styleTabButton(btnRight, false);

		switchFragment(allCartoonsFragment, downloadedCartoonsFragment);
	}
	
	private final void showDownloadedTab() {
		Button btnRight = (Button) getView().findViewById(R.id.btnRight);
		styleTabButton(btnRight, true);
		Button btnLeft = (Button) getView().findViewById(R.id.btnLeft);
		styleTabButton(btnLeft, false);

		switchFragment(downloadedCartoonsFragment, allCartoonsFragment);
	}

	
	private void styleTabButton(Button button, boolean active) {
		// Converts dp to pixels with rounding. At density 2.0 the active padding is (int)40.5 = 40
		// and the passive one (int)10.5 = 10. Only the left padding changes.
		final float scale = getResources().getDisplayMetrics().density;
		int activePadding  = (int) (20 * scale + 0.5f);
		int passivePadding = (int) (5 * scale + 0.5f);
		
		if (active) {
			button.setPadding(activePadding, 
				button.getPaddingTop(),
				button.getPaddingRight(),
				button.getPaddingBottom()
				);
			button.setTextColor(0xFFFFFFFF);
			button.setShadowLayer(2, 3, 3, 2131296264);

		} else {
			button.setPadding(passivePadding, 
				button.getPaddingTop(),
				button.getPaddingRight(),
				button.getPaddingBottom()
				);
			button.setTextColor(0xFFFFFFFF);
			button.setShadowLayer(0, 0, 0, 2131296264);
		}
		// The active tab is disabled, so tapping the current tab does nothing.
		button.setEnabled(!active);
	}
	
	private void switchFragment(Fragment toShow, Fragment toHide) {
		// replace drops whatever the container holds and adds toShow. show makes it visible if an
		// earlier hide left it hidden.
		getFragmentManager().beginTransaction()
		.hide(toHide)
		.replace(R.id.fragment_container, toShow)
		.show(toShow)
		.commit();
	}
	
	@Override
	public void onClick(View view) {
		// This one listener serves the tab buttons and, through showConfirmDialog, the dialog's
		// positive and negative buttons.
		int id = view.getId();
		if(id == R.id.btnClose) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.btnLeft) {
			showAllTab();
		} else if (id == R.id.btnRight) {
			showDownloadedTab();
		} else if(id == R.id.btnDialogPositive) {
			if(confirmDialog!=null){
				confirmDialog.dismiss();
				confirmDialog = null;
			}
			// The confirm dialog is dismissed before the restore info dialog is shown.
			startRestore();
		} else if (id == R.id.btnDialogNegative) {
			if (confirmDialog != null) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		}
	}
	
	/**
	 * The info dialog stays up until onRestoreFinished or showErrorAlert dismisses it.
	 */
	private void startRestore() {
		Activity activity = getActivity();
		// The restore runs in CartoonsService, which reports back through
		// ACTION_GET_CARTOONS_RESTORE_STATUS.
		Intent intent = CartoonsService.getRestoreIntent(activity);
		activity.startService(intent);

		showRestoreMessage();
	}
	
	private void showRestoreMessage() {
		messageDialog = new InfoDialogFragment();
		messageDialog.setMessage(R.string.str_restoring_cartoons);
		messageDialog.show(getFragmentManager(), "MessageDialogFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so broadcasts sent while paused are not received.
		getActivity().unregisterReceiver(this.statusReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(statusReceiver, STATUS_FILTER);
	}
	
	final void showConfirmDialog() {
		confirmDialog = new ConfirmDialogFragment();
		confirmDialog.setNegativeListener(this);
		confirmDialog.setPositiveListener(this);
		confirmDialog.setMessage(R.string.str_restore_cartoons);
		confirmDialog.show(getFragmentManager(), "ConfirmationDialogFragment");
	}
	
	final void onRestoreFinished(int restored) {
		if(messageDialog!=null){
			messageDialog.dismiss();
			messageDialog = null;
		}
		// Stored even when nothing was restored, so the confirmation is never offered again.
		new PreferencesHelper(getActivity()).putBooleanCommit("key_cartoons_restore_performed", true);
		
		showRestoreResult(restored);
	}
	
	private void showRestoreResult(int restored) {
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		// Zero gives the "no cartoons" message, and any other count fills the "some cartoons"
		// message.
		if(restored==0){
			dialogFragment.setMessageResId(R.string.str_restore_no_cartoons);
		} else {
			dialogFragment.setMessageResId(R.string.str_restore_some_cartoons);
			dialogFragment.setCount(restored);
		}
		dialogFragment.show(getFragmentManager(), "AlertDialogFragment");
	}
	
	final void showErrorAlert() {
		// Closes a restore info dialog if one is open, so an error during restore replaces it.
		if(messageDialog!=null){
			messageDialog.dismiss();
			messageDialog = null;
		}
		MessageDialogFragment dialogFragment = new MessageDialogFragment();
		dialogFragment.setMessageResId(R.string.str_error_occurred);
		dialogFragment.show(getFragmentManager(), "AlertDialogFragment");
	}
	
	@Override
	public void onDestroyView() {
		// The child fragments are removed with this one (an activity going away takes them along)
		// and the image loader destroyed. The loader is set up again only in onCreate, when the
		// scene has started.
		if (isRemoving()) {
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.remove(allCartoonsFragment);
			trans.remove(downloadedCartoonsFragment);
			trans.commit();
		}
		
		// Cleared so the destroyed view's children are not held. onCreateView makes fresh ones.
		allCartoonsFragment = null;
		downloadedCartoonsFragment = null;
		
		ImageLoader.getInstance().destroy();
		super.onDestroyView();
	}
}
