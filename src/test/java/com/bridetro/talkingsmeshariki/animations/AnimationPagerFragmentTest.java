/*
 * Opens the animation pager from the scene's animation menu and checks its preview, price,
 * purchase and close. It also checks what happens when a utensil screen, the coin screen or an
 * activity restart comes over the pager. Each test starts a RunningScene, releases its microphone
 * and waits until the activity reports the scene started. tearDown pops every back stack entry
 * before stopping the scene. Each click is followed by one idle of the main looper, so the work it
 * queued runs before the checks.
 */
package com.bridetro.talkingsmeshariki.animations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.RunningScene;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnimationPagerFragmentTest {

    private RunningScene scene;
    private TalkingSmesharikiActivity activity;

    @Before
    public void setUp() throws Exception {
        scene = new RunningScene().start();
        activity = scene.activity;
        scene.microphone.countDown();
        // Polls the activity's flag while idling the looper. The 30000 limit is wall time.
        scene.waitFor(30000, activity::isSceneStarted);
    }

    @After
    public void tearDown() {
        while (activity.getSupportFragmentManager().popBackStackImmediate()) ;
        scene.stop();
    }

    private void openSpin() {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.mascot_animations_dialog_linear);
        // Finds the menu entry by its tag "spin" and clicks its image, the path a user takes.
        menu.findViewWithTag("spin").findViewById(R.id.menu_item_image).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLockedLoopingAnimationOpensThePagerWithAPreviewAndCanBeBought() throws Exception {
        openSpin();
        // The pager opens in the right_collection container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_collection) instanceof AnimationPagerFragment);
        // the pager's first pages are its children in page order
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("the preview plays on the scene instead of the page's picture",
                View.GONE, pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.ImageView).getVisibility());
        // Expects the spin animation's price of 30.
        assertEquals("30", ((TextView) activity.findViewById(R.id.price_text)).getText().toString());

        activity.findViewById(R.id.purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        ProductCatalog catalog = ProductCatalog.getInstance(activity);
        // Buying marks animation_spin as purchased in the catalog and shows the download button.
        assertTrue(catalog.isPurchased(catalog.getProductById("animation_spin")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_button).getVisibility());

        activity.findViewById(R.id.ButtonClose).performClick();
        // Closing leaves nothing on the back stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void openAUtensilOverThePager() {
        openSpin();
        tap(R.id.backBtn);
        // a utensil from the store takes the pager's place until back
        ((GridView) activity.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void comingBackToThePagerAndClosingItLeavesNoLoaderThreadRunning() throws Exception {
        openAUtensilOverThePager();
        // Walks back from the utensil to the pager, leaves the store, and closes the pager.
        tap(R.id.back_to_talking_animals);
        tap(R.id.back_container);
        tap(R.id.ButtonClose);
        // Joins each thread still named "bitmap load thread" for up to 5 s, and fails if one is
        // still alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("bitmap load thread")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void theRefillScreenOverAUtensilOverThePagerReturnsToTheUtensil() {
        openAUtensilOverThePager();
        tap(R.id.get_more_coins);
        // the pager's pages, kept behind the utensil, pause and resume with the activity
        scene.controller.pause().stop().restart().start().resume();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_collection) instanceof UtensilFragment);
    }

    @Test
    public void coinsBoughtWhileAwayShowOnThePager() {
        openSpin();
        tap(R.id.button_get_coins);
        scene.controller.pause().stop();
        CoinsStore coins = new CoinsStore(activity);
        // Adds 100 coins to the stored total while the activity is stopped. After resume, the
        // pager's count must equal the stored total, whatever it was before.
        coins.addCoins(100);
        scene.controller.restart().start().resume();
        assertEquals(Integer.toString(coins.getCoins()), ((TextView) activity.findViewById(R.id.coin_count)).getText().toString());
    }

    @Test
    public void aRecreatedActivityDropsThePager() {
        openSpin();
        // the system saves the screens and builds them again, as after a configuration change
        scene.controller.recreate();
        activity = scene.controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
