/*
 * Serves two kinds of data under one authority: cartoon lists and single cartoons read through
 * CartoonStorage, and a product_sales table kept in a private SQLite database. The static builders
 * produce exactly the paths the matcher recognises. Cartoon queries register the requested URI for
 * change notifications, and update sends those notifications. Code 1 notifies its own URI
 * directly, while code 2 notifies both the cartoon and the downloaded list after CartoonStorage
 * reports a change. Insert and delete accept only the product_sales URI, and query and update
 * never touch it.
 */
package com.bridetro.talkingsmeshariki.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridetro.talkingsmeshariki.cartoons.CartoonStorage;
import com.bridetro.talkingsmeshariki.utils.Logger;

public class TalkingSmesharikiContentProvider extends ContentProvider {

    /**
     * Static and shared by every call. Each operation matches its URI against it before doing
     * anything.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 1 is the full list, 2 is one cartoon, 3 is the downloaded list, 4 the product sales
        // (insert and delete only). query and update
        // switch on these literal numbers, so a change here must be made there too.
        uriMatcher.addURI("com.bridetro.talkingsmeshariki.provider", "cartoons", 1);
        uriMatcher.addURI("com.bridetro.talkingsmeshariki.provider", "downloaded/cartoons", 3);
        // The star matches one path segment of any text, so cartoons/abc gives code 2 but
        // cartoons/a/b gives no match.
        uriMatcher.addURI("com.bridetro.talkingsmeshariki.provider", "cartoons/*", 2);
        uriMatcher.addURI("com.bridetro.talkingsmeshariki.provider", "product_sales", 4);
    }

    private static final String logTag = TalkingSmesharikiContentProvider.class.getSimpleName();

    private SQLiteDatabase salesDatabase;

    public static Uri getCartoonsUri() {
        final String authority = "com.bridetro.talkingsmeshariki.provider";
        // buildUpon().build() returns the same URI that was parsed.
        return Uri.parse("content://" + authority + "/cartoons").buildUpon().build();
    }

    public static Uri getDownloadedCartoonsUri() {
        final String authority = "com.bridetro.talkingsmeshariki.provider";
        return Uri.parse("content://" + authority + "/downloaded/cartoons").buildUpon().build();
    }

    public static Uri getCartoonUri(String id) {
        final String authority = "com.bridetro.talkingsmeshariki.provider";
        return Uri.parse("content://" + authority + "/cartoons/" + id).buildUpon().build();
    }

    public static Uri getProductSalesUri() {
        final String authority = "com.bridetro.talkingsmeshariki.provider";
        return Uri.parse("content://" + authority + "/product_sales").buildUpon().build();
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here. The sales database is opened on the first insert or delete.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                            String selection, String[] selectionArgs, String sortOrder) {

        int uriType = uriMatcher.match(uri);
        Cursor result = null;
        CartoonStorage storage = new CartoonStorage(getContext());
        // Code 4 and unmatched URIs fall through the switch and return null.
        switch (uriType) {
            case 1:
                result = storage.getAllCartoons();
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 2:
                // CartoonStorage receives the whole URI and picks the cartoon from it.
                result = storage.queryCartoon(uri);
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case 3:
                result = storage.getDownloadedCartoons();
                result.setNotificationUri(getContext().getContentResolver(), uri);
                break;
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        uriMatcher.match(uri);
        return "unknown";
    }

    /**
     * The product_sales table that SalesIntentService fills: begin_date, end_date, product_id,
     * price.
     */
    private synchronized SQLiteDatabase getSalesDatabase() {
        // Synchronized so that concurrent provider calls open the database and create the table
        // only once. Later calls reuse the same open handle.
        if (salesDatabase == null) {
            salesDatabase = getContext().openOrCreateDatabase("product_sales.db", Context.MODE_PRIVATE, null);
            salesDatabase.execSQL("CREATE TABLE IF NOT EXISTS product_sales (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "begin_date INTEGER, end_date INTEGER, product_id TEXT, price INTEGER)");
        }
        return salesDatabase;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != 4) {
            Logger.warn(logTag, "insert: unknown uri");
            return null;
        }
        long id = getSalesDatabase().insert("product_sales", null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != 4) {
            Logger.warn(logTag, "delete: unknown uri");
            return 0;
        }
        // The selection is passed through unchanged. A null selection removes every row and
        // returns how many were removed.
        return getSalesDatabase().delete("product_sales", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values,
                          String selection, String[] selectionArgs) {
        Logger.verboseFormatted(logTag, "update: %s", uri);
        int rowsUpdated = 0;
        int uriType = uriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            Logger.warn(logTag, "update: unknown uri");
        } else {
            switch (uriType) {
                case 1:
                    // Code 1 stores nothing. It reports one row and notifies the list URI so that
                    // observers query again.
                    getContext().getContentResolver().notifyChange(uri, null);
                    rowsUpdated = 1;
                    break;
                case 2:
                    CartoonStorage storage = new CartoonStorage(getContext());
                    // Only a true result from updateCartoonStatus counts as one updated row, and
                    // only then are notifications sent.
                    if (storage.updateCartoonStatus(uri, values)) rowsUpdated = 1;
                    if (rowsUpdated > 0) {
                        getContext().getContentResolver().notifyChange(uri, null);
                        // Observers of the downloaded list are notified together with the
                        // cartoon's own URI, so both views re-query.
                        getContext().getContentResolver().notifyChange(TalkingSmesharikiContentProvider.getDownloadedCartoonsUri(), null);
                    }
                    break;
            }
        }
        // Codes 3 and 4 and unmatched uris always report 0 rows.
        return rowsUpdated;
    }
}
