/*
 * Tests the push flow against the stub ContentServer. PushService fetches the served push file,
 * PushNotifier shows a notification for each push that carries an intent, and tapping a
 * notification starts the matching activity with that push's extras. fetchPushes and tap are
 * public and static so that other tests, such as the offer wall one, can drive a push into their
 * own screens. Both use the running application, so a ContentServer must already be up. Further
 * tests cover the sale push, which starts SalesIntentService to fill a sales table, and repeated
 * or failing fetches, which must show nothing new.
 */
package com.bridetro.talkingsmeshariki.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Xml;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.content.SalesIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private ContentServer server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        server = ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the fetch synchronously by calling onHandleIntent directly on a built service, so the
     * fetch is finished before this method returns.
     */
    public static void fetchPushes() {
        Intent intent = PushService.createGetPushesIntent(RuntimeEnvironment.getApplication());
        Robolectric.buildService(PushService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Taps the shown push's notification; returns the intent it starts, naming the activity the manifest resolves. */
    public static Intent tap(String pushId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted with a tag made from a fixed prefix plus the push id, and with
        // id 1. Sending the content intent records the started activity on the application's
        // shadow.
        shadowOf(notifications).getNotification("com.bridetro.talkingsmeshariki.push.TAG_NOTIFICATION_PREFIX." + pushId, 1)
                .contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved through the manifest with MATCH_DEFAULT_ONLY and then
        // given the resolved class. This lets callers compare class names and pass the intent
        // straight to Robolectric.buildActivity.
        ActivityInfo target = app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return started.setClassName(target.packageName, target.name);
    }

    /** Shown notifications by push id. */
    private Map<String, Notification> shown() {
        // Keyed by the extra_push_id of each notification's saved content intent; if two
        // notifications carry the same id, only the later one is kept.
        Map<String, Notification> result = new HashMap<String, Notification>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            result.put(tap.getStringExtra("extra_push_id"), notification);
        }
        return result;
    }

    @Test
    public void servedPushesBecomeNotificationsThatOpenTheApp() throws Exception {
        fetchPushes();

        Map<String, Notification> shown = shown();
        assertEquals("the later version's push and the sale push show nothing", 5, shown.size());
        assertEquals("New cartoons", shown.get("welcome").tickerText.toString());
        assertEquals("Come and see what is new",
                shown.get("welcome").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opened = tap("magazine");
        assertEquals(TalkingSmesharikiActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasCategory("com.bridetro.talkingsmeshariki.push.NOTIFICATION"));
        assertEquals("com.bridetro.talkingsmeshariki.ACTION_OPEN_MAGAZINE", opened.getAction());
        assertEquals("magazine", opened.getStringExtra("extra_push_id"));
        assertEquals("A new story", opened.getStringExtra("story"));
    }

    @Test
    public void aNotificationWithoutAnIntentShowsNothing() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<notification title=\"Plain\" message=\"Nothing to open\"/>"));
        // next() moves the parser onto the notification start tag, so parse begins on that
        // element.
        parser.next();
        new PushNotifier(app).show(PushNotification.parse(parser, "plain", null));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void salePushFillsProductSales() throws Exception {
        fetchPushes();

        // The sale push shows no notification but does start SalesIntentService during the fetch,
        // so that service is the next one started.
        Intent salesIntent = shadowOf(app).getNextStartedService();
        assertEquals(SalesIntentService.class.getName(), salesIntent.getComponent().getClassName());
        Robolectric.buildService(SalesIntentService.class, salesIntent).create().startCommand(0, 1);
        // the provider keeps the table in its own database; nothing in the app reads it back
        SQLiteDatabase sales = app.openOrCreateDatabase("product_sales.db", 0, null);
        // The table appears asynchronously, so the test polls for up to ten seconds, every 20 ms,
        // idling the main looper between tries. A missing table throws SQLiteException and an
        // empty one is closed; both count as not ready yet.
        long end = System.currentTimeMillis() + 10000;
        Cursor cursor = null;
        while (cursor == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            try {
                cursor = sales.rawQuery("SELECT product_id, price FROM product_sales", null);
            } catch (SQLiteException notYetCreated) {
                cursor = null;
            }
            if (cursor != null && cursor.getCount() == 0) {
                cursor.close();
                cursor = null;
            }
        }
        assertEquals("the free product is left out", 1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("skin_winter", cursor.getString(0));
        assertEquals(10, cursor.getInt(1));
        cursor.close();
        sales.close();
    }

    @Test
    public void unchangedOrFailedFetchShowsNothingAgain() throws Exception {
        fetchPushes();
        notifications.cancelAll();
        // Created before the later fetches so the stored file and time can be checked at the end.
        PushStorage storage = new PushStorage(app);

        // The first fetch stored the served file's last-modified time, so this request is answered
        // as unchanged and nothing is shown again.
        fetchPushes();
        assertEquals("not modified since the stored time", 0, shadowOf(notifications).getAllNotifications().size());

        server.setFailing(true);
        // Clearing the preferences drops the stored time, so this fetch is not answered as
        // unchanged but fails at the server. Afterwards the earlier file must still exist and no
        // time may be stored.
        app.getSharedPreferences("push_storage_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        fetchPushes();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue("the old file stays", storage.getFile().isFile());
        assertNull(storage.getLastModified());
    }
}
