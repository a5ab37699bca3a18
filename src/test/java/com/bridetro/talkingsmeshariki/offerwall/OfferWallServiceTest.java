/*
 * Tests the offer wall end to end against the stub ContentServer, which each test starts before
 * and stops after. The first test follows a tapped offer-wall push into OfferWallActivity. It then
 * runs the check service that the activity started, and checks two things: offers for installed
 * packages are hidden, and tapping a row opens the store page. The other tests load
 * OfferwallStorage from an altered copy of the served file, and count update broadcasts across
 * repeated checks.
 */
package com.bridetro.talkingsmeshariki.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridetro.stubs.server.ContentServer;
import com.bridetro.talkingsmeshariki.OfferWallActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.push.PushServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OfferWallServiceTest {

    private ContentServer server;

    @Before
    public void setUp() {
        server = ContentServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theOfferWallPushOpensTheServedOffersExceptInstalledApps() throws Exception {
        PushServiceTest.fetchPushes();
        Intent opened = PushServiceTest.tap("offerwall");
        assertEquals(OfferWallActivity.class.getName(), opened.getComponent().getClassName());
        // the sale push's service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The package is installed only after setup, so the list cannot leave it out until the
        // check service has run; until then the adapter is empty.
        OfferWallActivity activity = Robolectric.buildActivity(OfferWallActivity.class, opened).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.offer.two";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        ListView list = (ListView) activity.findViewById(R.id.offerwall_list);
        assertEquals(0, list.getAdapter().getCount());

        // The activity asked for a check when it was created. Passing that same intent to a
        // freshly built service runs onHandleIntent on the test thread, and idling the main looper
        // afterwards delivers the result to the list.
        Intent check = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(OfferWallService.class, check).create().get().onHandleIntent(check);
        shadowOf(Looper.getMainLooper()).idle();

        // Of the served offers, com.example.offer.two is now installed, so only offer one is left,
        // as the store intent below confirms.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Play the first game",
                ((TextView) row.findViewById(R.id.offerwall_item_description)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.offerwall_item_banner)).getDrawable());

        list.performItemClick(row, 0, 0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.offer.one", market.getDataString());
    }

    @Test
    public void anOfferWithoutLocalesIsLeftOutAndTheOthersKept() throws Exception {
        OfferwallStorage storage = new OfferwallStorage(RuntimeEnvironment.getApplication());
        String served = new String(Files.readAllBytes(Paths.get("stubs/content/downloads/smeshariki/default/offerwall.xml")), "UTF-8");
        // An item with no locale entries inside it is added just before the closing tag. After
        // load the storage must still hold exactly two items, so that item is dropped and the
        // served ones are kept.
        Files.write(storage.getFile().toPath(), served.replace("</offerwall>",
                "<item id=\"com.example.offer.three\" description=\"Play\" banner_link=\"none\"/></offerwall>").getBytes("UTF-8"));
        storage.load();
        assertEquals(2, storage.getItems().size());
    }

    @Test
    public void anUnchangedOfferFileIsNotAnnouncedAgain() {
        OfferWallActivity activity = Robolectric.buildActivity(OfferWallActivity.class).setup().get();
        Intent check = OfferWallService.createCheckIntent(activity);
        Robolectric.buildService(OfferWallService.class, check).create().get().onHandleIntent(check);
        assertEquals(1, updates(activity));

        // The second check fetches the same served file, so the count of update broadcasts stays
        // at one.
        Robolectric.buildService(OfferWallService.class, check).create().get().onHandleIntent(check);
        assertEquals(1, updates(activity));
    }

    /**
     * Counts the ACTION_OFFER_WALL_UPDATED broadcasts that the application's shadow has recorded
     * since the test began.
     */
    private static int updates(OfferWallActivity activity) {
        int count = 0;
        for (Intent broadcast : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (OfferWallService.ACTION_OFFER_WALL_UPDATED.equals(broadcast.getAction())) {
                count++;
            }
        }
        return count;
    }
}
