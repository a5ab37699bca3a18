/*
 * Fetches a video search feed over HTTP in the background and caches the raw XML in a file picked
 * by feed order. It then parses that file and reports the list, or a failure, to a SearchListener.
 * doInBackground builds the URL from the query segments, opens the connection, copies a 200
 * response into the cache file and parses it. Cancellation is checked between these steps. A null
 * result or a cancellation calls onSearchFailed with the task's order.
 */
package com.bridetro.youtube.feed;

import android.os.AsyncTask;

import com.bridetro.youtube.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SearchTask extends AsyncTask<String, String, List<VideoItem>> {

    private static final String TAG = SearchTask.class.getSimpleName();

    /**
     * One cache file per order, so results for NEW and TOP do not overwrite each other.
     */
    private final String publishedResultsFile = "search_result_published.xml";
    private final String ratingResultsFile = "search_result_rating.xml";

    private final FeedType order;
    private SearchListener listener;
    private final File cacheDir;

    public SearchTask(FeedType order, SearchListener listener, File cacheDir) {
        this.order = order;
        this.listener = listener;
        this.cacheDir = cacheDir;
    }

    /**
     * Reports failure for the order, since a cancelled task does not reach onPostExecute.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onSearchFailed(order);
        }
    }

    @Override
    protected void onPostExecute(final List<VideoItem> result) {
        deliverResults(result);
    }

    protected void deliverResults(List<VideoItem> result) {
        if (result != null) {
            if (listener != null) {
                listener.onSearchResults(result, order);
            }
        } else {
            if (listener != null) {
                listener.onSearchFailed(order);
            }
        }
    }

    @Override
    protected List<VideoItem> doInBackground(final String... queries) {
        List<VideoItem> result = null;

        HttpURLConnection conn = openConnection(order, queries);


        if (!isCancelled()) {
            // NEW uses the published file; TOP and any other order share the rating file.
            File file = new File(cacheDir, order == FeedType.NEW? publishedResultsFile : ratingResultsFile);
            if (conn != null) {
                try {
                    conn.connect();

                    int resp = conn.getResponseCode();
                    if (resp == HttpURLConnection.HTTP_OK) {
                        // Only a 200 response overwrites the cache file.
                        copyStream(new BufferedInputStream(conn.getInputStream()), new BufferedOutputStream(new FileOutputStream(file)));
                    }

                    // The file is parsed even after a non-200 response, so an earlier cached
                    // result for the same order comes back then. If no file exists,
                    // FileInputStream throws and the result stays null.
                    if (!isCancelled()) {
                        result = FeedParser.parse(new BufferedInputStream(new FileInputStream(file)));
                    }
                } catch (IOException e) {
                    // unable to get data, just ignore it
                    Logger.logErrorWithThrowable(TAG, "unable to downlaod data", e);
                } finally {
                    // Runs on every path once a connection object exists, including after an
                    // IOException.
                    conn.disconnect();
                }
            }
        }

        return result;
    }

    private HttpURLConnection openConnection(final FeedType feedType, final String[] queries) {
        HttpURLConnection conn = null;
        URL url = buildUrl(feedType, queries);

        if (!isCancelled()) {
            if (url != null) {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    // The header must be set before connect, which doInBackground calls
                    // afterwards.
                    conn.setRequestProperty("GData-Version", "2");
                } catch (IOException e) {
                    // unable to open connection
                    Logger.logError(TAG, "unable to open connection");
                }
            }
        }

        return conn;
    }


    /**
     * Appends each non-empty query as a path segment after the fixed base, then the order and a
     * limit of 50 results. For queries {"cats", ""} and order TOP, the URL ends in
     * /-/cats?orderby=rating&max-results=50. Queries are appended without encoding. The orderby
     * value comes from the order field. Returns null if the task is cancelled during the loop or
     * the string is not a valid URL.
     */
    private URL buildUrl(final FeedType feedType, final String[] queries) {
        URL url = null;

        String urlstr = "http://gdata.youtube.com/feeds/api/videos/-";

        for (String query : queries) {
            if (query != null && query.length() > 0) {
                urlstr += "/" + query;
                if (isCancelled()) {
                    return url;
                }
            }
        }

        urlstr += "?";

        // Any other order adds no orderby, which leaves "?&max-results=50".
        if (order == FeedType.NEW) {
            urlstr += "orderby=published";
        } else if (order == FeedType.TOP) {
            urlstr += "orderby=rating";
        }

        urlstr += "&max-results=50";

        try {
            url = new URL(urlstr);
        } catch (MalformedURLException e) {
            Logger.logErrorWithThrowable(TAG, "unable to construct url", e);
        }

        return url;
    }

    /**
     * Copies in 10240-byte blocks and stops at end of stream or on cancellation; both streams are
     * closed even when a read or write throws.
     */
    private final void copyStream(InputStream input, OutputStream output)
            throws IOException {
        try {
            byte[] buff = new byte[10240];

            while (true) {
                int size = input.read(buff);

                if (size == -1 || isCancelled()) {
                    break;
                }

                output.write(buff, 0, size);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
