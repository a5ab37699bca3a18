/*
 * Binds cartoon rows to CartoonView grid cells. Each bind loads the cartoon's logo through
 * Universal Image Loader, tags the cell with its id and shows exactly one status indicator. The
 * indicator is chosen from the downloaded column and from whether ActiveDownloads has the
 * cartoon's download running. Each bind starts by unbinding the cell's download receiver and ends
 * by binding it again.
 */
package com.bridetro.talkingsmeshariki.cartoons;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.cartoons.view.CartoonView;
import com.bridetro.talkingsmeshariki.download.ActiveDownloads;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Adapter for cartoons grid.
 */
public class CartoonsAdapter extends CursorAdapter {

    /**
     * The play button is switched off for all cartoons.
     */
    private static final boolean SHOW_ALL_CARTOONS = false;

    public CartoonsAdapter(Context context, Cursor cursor, boolean autoRequery, View.OnClickListener listener, ActiveDownloads downloadManager) {
        super(context, cursor, autoRequery);
        inflater = LayoutInflater.from(context);
        this.downloadManager = downloadManager;
        displayer = new BitmapViewDisplayer(context);
        ThumbnailProcessor thumbnailProcessor = new ThumbnailProcessor(this);
        // Logos are cached in memory and on disc; ImageScaleType.NONE leaves them unscaled by the
        // loader, so ThumbnailProcessor does the resizing before BitmapViewDisplayer shows them.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(displayer)
                .preProcessor(thumbnailProcessor)
                .imageScaleType(ImageScaleType.NONE)
                .build();
    }

    /**
     * Gives package classes access to the adapter's context.
     */
    Context getContext() {
        return mContext;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.cartoon_grid_item, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView img = (ImageView) view.findViewById(R.id.logo_ap);
        // Resets the logo to the empty drawable so a reused cell does not show the previous
        // cartoon's picture while the new one loads.
        img.setImageResource(R.drawable.empty);
        bindCartoon(view, cursor);
    }

    private void bindCartoon(View view, Cursor cursor) {
        CartoonView cartoonView = (CartoonView) view;
        cartoonView.unbindDownloadReceiver();


        String cartoonId = cursor.getString(cursor.getColumnIndexOrThrow("id"));

        ImageView img = (ImageView)cartoonView.findViewById(R.id.logo_ap);
        String logoUrl = CartoonStorage.getLogoUrl(cartoonId);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(logoUrl, img, displayOptions);

        cartoonView.setTag(cursor.getPosition());

        // Both flags are read as text, and Boolean.parseBoolean gives true only for "true" in any
        // letter case, so null or any other value counts as false.
        boolean purchased = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("purchased")));
        boolean downloaded = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("downloaded")));

        // This tag is the cartoon id that onItemClick reads and setCartoonStatus searches for.
        view.setTag(cartoonId);
        final View playButton = view.findViewById(R.id.cartoonPlay);
        // All four indicators are hidden first so that exactly one of them is shown below.
        playButton.setVisibility(View.GONE);
        final View downloadButton = view.findViewById(R.id.cartoonDownload);
        downloadButton.setVisibility(View.GONE);
        final View downloadedView = view.findViewById(R.id.cartoonDownloaded);
        downloadedView.setVisibility(View.GONE);
        final View downloadingView = view.findViewById(R.id.cartoonDownloadProgress);
        downloadingView.setVisibility(View.GONE);

        if (SHOW_ALL_CARTOONS && purchased) {
            playButton.setVisibility(View.VISIBLE);
        } else if (downloaded) {
            downloadedView.setVisibility(View.VISIBLE);
        } else {
            // Same key format that AllCartoonsFragment.downloadCartoon passes to DownloadService.
            String tmpFileName = String.format("downloads.cartoons.%s", cartoonId);
            if (downloadManager.isActive(tmpFileName)) {
                downloadingView.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
            }
        }
        cartoonView.bindDownloadReceiver();
    }

    private final LayoutInflater inflater;

    private final BitmapDisplayer displayer;

    private final DisplayImageOptions displayOptions;

    private final ActiveDownloads downloadManager;

}
