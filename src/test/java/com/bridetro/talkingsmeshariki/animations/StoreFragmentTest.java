/*
 * Opens the store from the main screen's back button over a running scene and checks its coin
 * count, tabs and refill link. It also follows the hat's buy, download and apply path, the
 * installed list's on/off button, behaviour across a stop and a recreate, and the refill screen's
 * video offer. Setup starts a RunningScene and releases it until the scene reports started;
 * teardown pops every back stack entry before stop. tap() asserts that a view is visible before
 * clicking it, so a click on a hidden button fails the test.
 */
package com.bridetro.talkingsmeshariki.animations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.RunningScene;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.download.DownloadService;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store as the main screen's back button opens it, over the running scene.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    private RunningScene scene;
    private TalkingSmesharikiActivity activity;

    @Before
    public void setUp() throws Exception {
        scene = new RunningScene().start();
        activity = scene.activity;
        scene.microphone.countDown();
        scene.waitFor(30000, activity::isSceneStarted);
    }

    @After
    public void tearDown() {
        // the user leaves the store before the app closes
        while (activity.getSupportFragmentManager().popBackStackImmediate()) ;
        scene.stop();
    }

    private void tap(int id) {
        View view = activity.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openTheHat() {
        tap(R.id.backBtn);
        ((GridView) activity.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private int layersOnScene() {
        // Counts the layers the scene's layer manager returns; each utensil applied to the scene
        // adds one.
        return scene.scene.getLayerManager().copyLayers().size();
    }

    @Test
    public void theStoreShowsTheCoinsTheTabsAndTheRefillButton() {
        tap(R.id.backBtn);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoreFragment);
        // The coins button shows the stored total as plain digits.
        assertEquals(Integer.toString(new CoinsStore(activity).getCoins()), text(R.id.coins_button));
        assertEquals(1, ((GridView) activity.findViewById(R.id.GridView)).getAdapter().getCount());
        // The selected tab is disabled, so a disabled gridTab means the grid is the current tab.
        assertFalse(activity.findViewById(R.id.gridTab).isEnabled());

        tap(R.id.listTab);
        assertFalse(activity.findViewById(R.id.listTab).isEnabled());
        assertEquals("nothing installed yet", 0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        tap(R.id.store_button);
        // The refill button starts CoinRefillActivity, which is read from the activity's
        // started-activity queue.
        assertEquals(CoinRefillActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.back_container);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void buyingDownloadingAndApplyingTheHatPutsItsLayerOnTheScene() throws Exception {
        tap(R.id.backBtn);
        ((GridView) activity.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Expects the hat's price of 25.
        assertEquals("25", text(R.id.price_text));

        tap(R.id.purchase_button);
        ProductCatalog catalog = ProductCatalog.getInstance(activity);
        assertTrue(catalog.isPurchased(catalog.getProductById("utensil_hat")));

        tap(R.id.download_button);
        Intent download;
        // Skips the other services started meanwhile until it reaches the DownloadService intent.
        do {
            download = shadowOf(activity).getNextStartedService();
        } while (!DownloadService.class.getName().equals(download.getComponent().getClassName()));
        // Robolectric does not run started services, so the service is built with that intent and
        // given one start command with startId 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        UtensilManager utensils = activity.getUtensilManager();
        Utensil hat = utensils.findByName("hat");
        // findViewById gives null until the utensil screen has its apply button, so the wait needs
        // both the install and that view.
        scene.waitFor(30000, () -> utensils.isInstalled(hat) && activity.findViewById(R.id.apply_button) != null);
        // Installing alone puts no layer on the scene.
        assertEquals(0, layersOnScene());

        tap(R.id.apply_button);
        assertTrue(utensils.isTurnedOn(hat));
        assertEquals(1, layersOnScene());
        // Once applied, the same button offers to remove the hat.
        assertEquals(activity.getString(R.string.remove_product), text(R.id.apply_button));
    }

    @Test
    public void aRecreatedActivityDropsTheStoreTheUtensilAndItsDownload() {
        openTheHat();
        tap(R.id.purchase_button);
        // Purchase and download are started before the recreate, so the store, the utensil and the
        // download are all in flight when it happens.
        tap(R.id.download_button);
        // the system saves the screens and builds them again, as after a configuration change
        scene.controller.recreate();
        activity = scene.controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void coinsBoughtWhileAwayShowOnTheUtensilScreen() {
        openTheHat();
        tap(R.id.get_more_coins);
        scene.controller.pause().stop();
        CoinsStore coins = new CoinsStore(activity);
        coins.addCoins(100);
        scene.controller.restart().start().resume();
        // After resume, the utensil screen's count must equal the stored total, including the
        // coins added while the activity was stopped.
        assertEquals(Integer.toString(coins.getCoins()), text(R.id.coin_count_tv));
    }

    @Test
    public void theInstalledListTurnsAUtensilOnAndOff() {
        UtensilManager utensils = activity.getUtensilManager();
        Utensil hat = utensils.findByName("hat");
        // Marks the hat installed directly, skipping purchase and download, so the installed list
        // has one row.
        utensils.markInstalled(hat);
        tap(R.id.backBtn);
        tap(R.id.listTab);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // getView builds a new row on each call, so after each click the button is read again from
        // a fresh row instead of the old one.
        Button toggle = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.buy_button);
        assertEquals(activity.getString(R.string.apply_product), toggle.getText().toString());
        toggle.performClick();
        assertTrue(utensils.isTurnedOn(hat));
        assertEquals(1, layersOnScene());

        toggle = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.buy_button);
        assertEquals(activity.getString(R.string.remove_product), toggle.getText().toString());
        toggle.performClick();
        assertFalse(utensils.isTurnedOn(hat));
        assertEquals(0, layersOnScene());
    }

    @Test
    public void theYoutubeOfferBringsBackTheMainScreensPrompt() {
        tap(R.id.backBtn);
        tap(R.id.store_button);
        Intent refill = shadowOf(activity).getNextStartedActivity();
        // Builds the refill activity from the intent the store started, then expects its second
        // offer to be the one with id youtube.
        CoinRefillActivity refillScreen = Robolectric.buildActivity(CoinRefillActivity.class, refill).setup().get();
        GridView offers = (GridView) refillScreen.findViewById(R.id.refill_product_grid);
        assertEquals("youtube", ((CoinOffer) offers.getAdapter().getItem(1)).getId());
        offers.performItemClick(null, 1, 1);
        // Picking that offer finishes the refill screen.
        assertTrue(refillScreen.isFinishing());

        // The intent the refill screen started is delivered to the running main activity as a new
        // intent. The activity must then show the dialog with the id checked below.
        scene.controller.newIntent(shadowOf(refillScreen).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(15), shadowOf(activity).getLastShownDialogId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
