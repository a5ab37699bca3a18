/*
 * Shows the cartoon catalogue from the content provider in a grid, and turns a tap on a cell into
 * a purchase, playback or download depending on which indicator the cell shows. A CursorLoader
 * with id 0 queries the cartoons URI. Each cursor it delivers either creates a CartoonsAdapter or
 * replaces the adapter's cursor, and gets CartoonContentObserver registered so that a data change
 * restarts the same loader. onStart asks CartoonsService to refresh the list, and cells are found
 * again through the cartoon id tag that CartoonsAdapter sets when binding.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.bridetro.talkingsmeshariki.cartoons.view.DownloadState;
import com.bridetro.talkingsmeshariki.content.TalkingSmesharikiContentProvider;
import com.bridetro.talkingsmeshariki.download.ActiveDownloads;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.inapp.PurchaseManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utils.Logger;

import net.wellevo.lib.exception.PurchaseException;

/**
 * Lists all cartoons in a grid.
 *
 * @see CartoonsService
 */
public class AllCartoonsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.RecyclerListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AllCartoonsFragment";

    /**
     * Package-visible so DataSetChangeNotifier can reach it; it is null until the first cursor
     * arrives and again after onDestroyView, which is what makes onCursorLoaded build a new
     * adapter.
     */
    CartoonsAdapter adapter;

    private CartoonContentObserver contentObserver;

    private Handler handler;

    private ActiveDownloads downloadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        // When the scene has not started, the empty loop keeps calling popBackStackImmediate until
        // it reports nothing popped, so the whole back stack is unwound and downloadManager stays
        // null.
        if (activity.isSceneStarted()) {
            downloadManager = ActiveDownloads.getInstance();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            while (fragmentManager.popBackStackImmediate()) {
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // The cursor is moved to the tapped row only to read the header_ru title; the cartoon id
        // itself comes from the view tag.
        if (cursor.moveToPosition(position)) {
            if (view instanceof CartoonView) {
                String cartoonId = (String) view.getTag();

                CartoonView cartoonView = (CartoonView) view;
                // The action follows the visible indicator in this order: play means buy, the
                // downloaded marker means open, the download button means start a download; a cell
                // showing download progress does nothing.
                if (cartoonView.isPlayVisible()) {
                    String cartoonName = cursor.getString(cursor.getColumnIndexOrThrow("header_ru"));
                    purchaseCartoon(cartoonId, cartoonName);
                } else if (cartoonView.isDownloadedVisible()) {
                    openCartoon(cartoonId);
                } else if (cartoonView.isDownloadButtonVisible()) {
                    String cartoonName = cursor.getString(cursor.getColumnIndexOrThrow("header_ru"));
                    downloadCartoon(cartoonId, cartoonName);
                }
            }
        }
    }

    private void purchaseCartoon(String cartoonId, String cartoonName) {
        Logger.verboseFormatted(TAG, "purchaseCartoon: cartoonId=%s", cartoonId);
        try {
            PurchaseManager manager = PurchaseManager.getInstance(getActivity());
            // The product string is the id prefixed with product#, so cartoon id 7 is requested as
            // product#7; a PurchaseException is only logged.
            manager.purchaseInApp(cartoonId, cartoonName, "product#" + cartoonId, getActivity());
        } catch (PurchaseException e) {
            Logger.warnThrowable(TAG, "purchaseCartoon: error", e);
        }
    }

    private void openCartoon(String cartoonId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the local copy from CartoonStorage to whatever app handles video/mp4, with
        // NEW_TASK added to the existing flags.
        intent.setDataAndType(Uri.fromFile(
                new CartoonStorage(getActivity().getApplicationContext()).getVideoFile(cartoonId)), "video/mp4");
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        AnalyticsTracker.getInstance(getActivity().getApplicationContext()).trackCartoon(cartoonId);
    }

    private void downloadCartoon(String cartoonId, String cartoonName) {
        CartoonStorage storage = new CartoonStorage(getActivity());
        String source = CartoonStorage.getVideoUrl(cartoonId);
        String dest = storage.getVideoFile(cartoonId).getAbsolutePath();
        // The key downloads.cartoons.<id> must match the one CartoonsAdapter checks with
        // ActiveDownloads.isActive, or a rebound cell would show the download button instead of
        // progress.
        DownloadService.startFileDownload(String.format("downloads.cartoons.%s", cartoonId), source, getActivity().getApplicationContext(), dest, cartoonName);
        // Switches the cell to DOWNLOADING at once rather than waiting for the next bind.
        setCartoonStatus(cartoonId, DownloadState.DOWNLOADING);
    }

    private void setCartoonStatus(String cartoonId, DownloadState status) {
        GridView gridView = ((GridView) getView().findViewById(R.id.cartoonsGridView));
        // Relies on the cartoon id tag set in bindCartoon, so only cells currently attached to the
        // grid can be found.
        CartoonView cartoonView = (CartoonView) gridView.findViewWithTag(cartoonId);
        cartoonView.showState(status);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.cartoons_grid, null);
        // Created here on the UI thread, so CartoonContentObserver callbacks run on that thread.
        handler = new Handler();
        contentObserver = new CartoonContentObserver(this, handler);
        // setupGrid then calls restartLoader for the same id 0, so the query is run afresh for
        // every new view.
        getLoaderManager().initLoader(0, null, this);
        setupGrid(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        final GridView gridView = (GridView) getView().findViewById(R.id.cartoonsGridView);
        // Detaching the adapter and listeners and nulling the fields lets the next onCreateView
        // start with a fresh observer, and a fresh adapter once the first cursor arrives.
        gridView.setAdapter(null);
        gridView.setOnItemClickListener(null);
        gridView.setRecyclerListener(null);
        ((ViewGroup) getView()).removeAllViews();
        contentObserver = null;
        adapter = null;
        super.onDestroyView();
    }

    private void setupGrid(View layout) {
        GridView gridView = (GridView) layout.findViewById(R.id.cartoonsGridView);
        gridView.setRecyclerListener(this);
        gridView.setOnItemClickListener(this);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(getActivity(),
                TalkingSmesharikiContentProvider.getCartoonsUri(),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        onCursorLoaded(cursorLoader, cursor);
    }

    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        GridView gridView = (GridView) getView().findViewById(R.id.cartoonsGridView);
        if (gridView != null) {
            if (adapter == null) {
                // The first cursor creates the adapter with autoRequery on; later cursors go
                // through changeCursor, which closes the previous cursor, and the refresh is
                // posted to the UI thread.
                adapter = new CartoonsAdapter(getActivity(), cursor, true, null, downloadManager);
                gridView.setAdapter(adapter);
            } else {
                adapter.changeCursor(cursor);
                getActivity().runOnUiThread(new DataSetChangeNotifier(this));
            }
            // Registered on every delivered cursor, so a change in its data restarts loader 0
            // through CartoonContentObserver.
            cursor.registerContentObserver(contentObserver);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (adapter != null) {
            // swapCursor, unlike changeCursor, leaves the old cursor open for the loader to
            // release.
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        Logger.verboseFormatted(TAG, "onMovedToScrapHeap: view=%s", view);
        // A recycled cell drops its download receiver here; bindCartoon binds one again when the
        // view is reused.
        if (view instanceof CartoonView) {
            ((CartoonView) view).unbindDownloadReceiver();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start of the fragment asks CartoonsService to download the cartoon list again.
        Intent intent = CartoonsService.getCartoonsIntent(getActivity());
        getActivity().startService(intent);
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
