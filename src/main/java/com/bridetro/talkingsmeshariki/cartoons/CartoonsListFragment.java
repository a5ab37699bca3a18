/*
 * Shows downloaded cartoons in a grid fed by a CursorLoader on the content provider's
 * downloaded-cartoons URI. Each delivered cursor gets the CartoonsContentObserver, so a data
 * change restarts the loader and refreshes the grid. Tapping an item whose view shows the
 * downloaded state hands the local mp4 to an external player and records the play. Views recycled
 * by the grid drop their download receivers. Every onStart asks CartoonsService for the cartoons
 * list.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.download.ActiveDownloads;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;

import java.io.File;

public class CartoonsListFragment extends Fragment implements LoaderManager.LoaderCallbacks, AbsListView.RecyclerListener, AdapterView.OnItemClickListener {
	private Handler handler;
	private CartoonsContentObserver observer;
	private CartoonsAdapter adapter;
	private ActiveDownloads downloadManager;

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setCursor(loader, (Cursor) data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
		// Without a started scene, the loop pops back stack entries until none remain.
		// downloadManager then stays null and reaches the adapter as null.
		if(activity.isSceneStarted()) {
			this.downloadManager = ActiveDownloads.getInstance();
		} else {
			while (getFragmentManager().popBackStackImmediate());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position outside the cursor is ignored. The id comes from the view's tag, and only an
		// item showing its downloaded state plays.
		if(this.adapter.getCursor().moveToPosition(position)) {
			if (view instanceof CartoonView) {
				String cartoonId = (String) view.getTag();
				CartoonView cartoonView = (CartoonView)view;
				if(cartoonView.isDownloadedVisible()) {
					playCartoon(cartoonId);
				}
			}
		}
	}
	
	private void playCartoon(String cartoonId) {
		// Plays the file through any app that handles video/mp4 file URIs. If no app does,
		// startActivity throws before the play is tracked.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File videoFile = new CartoonStorage(getActivity().getApplicationContext()).getVideoFile(cartoonId);
		intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4"); //$NON-NLS-1$
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(getActivity().getApplicationContext());
		analyticsTracker.trackCartoon(cartoonId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The null projection and selection ask for every column of every downloaded cartoon.
		return new CursorLoader(getActivity(),
				TalkingSmesharikiContentProvider.getDownloadedCartoonsUri(), null, null, null, null);
	}

	public void setCursor(Loader<Cursor> loader, Cursor cursor) {
		// Each newly loaded cursor must carry the observer, or later status changes would not
		// restart the loader.
		cursor.registerContentObserver(this.observer);
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Swapping rather than changing leaves the cursor open for the loader that owns it.
		this.adapter.swapCursor(null);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		if (view instanceof CartoonView) {
			((CartoonView)view).unbindDownloadReceiver();
		}
	}
	
	private void setupGrid(View root) {
		GridView gridView = (GridView) root.findViewById(R.id.gridview);
		// The adapter starts with no cursor, and rows appear once onLoadFinished delivers one.
		adapter = new CartoonsAdapter(getActivity(), null, true, null, downloadManager);
		gridView.setOnItemClickListener(this);
		gridView.setRecyclerListener(this);
		gridView.setAdapter(adapter);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_cartoons, null);
		// Created on the UI thread, so observer callbacks and loader restarts run there.
		this.handler = new Handler();
		this.observer = new CartoonsContentObserver(this, this.handler);
		
		setupGrid(root);
		// Runs after the adapter exists, because the loader may deliver a retained cursor at once.
		getLoaderManager().initLoader(0, null, this);
		return root;
	}
	
	@Override
	public void onDestroyView() {
		// The loader keeps its cursor and hands it to the next view's observer.
		if (adapter.getCursor() != null) {
			adapter.getCursor().unregisterContentObserver(this.observer);
		}
		super.onDestroyView();
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	Activity activity = getActivity();
		// Starts the service on each start, including returns from the player.
		Intent intent = CartoonsService.getCartoonsIntent(activity);
		activity.startService(intent);
    	
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

	
}
