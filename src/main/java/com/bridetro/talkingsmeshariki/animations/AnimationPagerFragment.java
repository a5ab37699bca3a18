/*
 * Runs a paged browser of animations made of three parts: a ViewPager of AnimationPageFragment
 * pages, a panel that holds either a product card or a download control for the current page, and
 * a coin counter. Pages report their image views through onImageLoaded and onImageRequested. When
 * the current page first reports, or when scrolling settles, that page's image is hidden and an
 * AnimationRenderer plays the preview on this fragment's loader thread into the playback handler's
 * holder. Dragging stops the renderer and shows every known page image again. Actions from the
 * panel start a download, buy the animation or return to the card. The loader thread lives from
 * onCreateView to onDestroyView.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.animation.AnimationDescriptor;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animation.frames.AnimationRenderer;
import com.bridetro.talkingsmeshariki.layers.menu.SharedStatus;
import com.bridetro.talkingsmeshariki.coins.CoinsStore;
import com.bridetro.talkingsmeshariki.download.ActiveDownloads;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.InAppManager;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.skin.Skin;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.ArrayList;

public class AnimationPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ImageLoadListener, ProductActionListener {

    private static final String logTag = UtensilFragment.class.getSimpleName();

    // Animation that are displayed
    private final ArrayList<AnimationDescriptor> animations;
    // UI engine
    private HandlerThread loaderThread;
    // UI elements
    private AnimationPagerAdapter pagerAdapter;
    /**
     * Set in onCreateView. Purchases, product actions and the scroll handler all treat its current
     * item as the page being acted on.
     */
    private ViewPager viewPager;
    // Data
    private final SharedStatus sharedStatus;
    /**
     * Set in onCreate only when the scene is started; otherwise it stays null while the back stack
     * is popped. showPurchaseControl, showDownloadControl and purchaseAnimation read it.
     */
    private ProductCatalog productRepository;
    /**
     * Its skins are walked in showDownloadControl to collect one download entry per purchased skin
     * pack.
     */
    private final SkinManager skinManager;
    private final UtensilManager utensilManager;
    /**
     * Provides the animation set and the holder that every renderer created here is given.
     */
    private final PlaybackHandler playbackHandler;
    /**
     * One slot per animation. A slot is null until that page reports its view in onImageLoaded,
     * and becomes null again after onImageRequested. The scroll handler hides or shows the views
     * stored here.
     */
    private ArrayList<ImageView> pageViews;
    /**
     * At most one renderer exists at a time. Both places that create one stop and drop the old
     * renderer first, and onDestroyView hands the loader thread's shutdown to whichever renderer
     * is left.
     */
    private AnimationRenderer animationPlayer;
    /**
     * Read in updatePageControls to decide whether a page shows the download control or the
     * product card.
     */
    private ActiveDownloads downloadManager;

    /**
     * The system re-creates the fragment this way; onCreate then drops the back stack.
     */
    public AnimationPagerFragment() {
        this(new ArrayList<AnimationDescriptor>(), null, null, null, null);
    }

    public AnimationPagerFragment(
            ArrayList<AnimationDescriptor> animations, SharedStatus sharedStatus, SkinManager skinManager, UtensilManager utensilManager, PlaybackHandler playbackHandler) {
        super();
        this.animations = animations;
        this.sharedStatus = sharedStatus;
        this.skinManager = skinManager;
        this.utensilManager = utensilManager;
        this.playbackHandler = playbackHandler;
        this.pageViews = new ArrayList<>();
        // One null slot per animation, so pageViews has the same size as animations and get or set
        // by pager position stays in range.
        for (AnimationDescriptor animationDescriptor : animations) pageViews.add(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        if (activity == null || !activity.isSceneStarted()) {
            // Scene is in background, clear back stack
            Logger.verbose(logTag, "Scene is not started, clear backstack");
            // popBackStackImmediate returns false once nothing is left to pop, so the empty loop
            // below removes every back-stack entry.
            FragmentManager fragmentManager = getFragmentManager();
            while (fragmentManager.popBackStackImmediate()) ;
        } else {
            // Fetched only when the scene runs. The panel builders and purchaseAnimation depend on
            // both fields.
            productRepository = ProductCatalog.getInstance(getActivity());
            downloadManager = ActiveDownloads.getInstance();
        }
    }

    /**
     * Compares the id that newInstance stored against each sequence label, ignoring case. For
     * example, id "jump" matches label "Jump" at index 2 and returns 2. No arguments, a null id or
     * no match all give page 0.
     */
    private int getInitialPosition() {
        Bundle args = getArguments();
        if (args != null) {
            String animationId = args.getString("extra_aux_animation_id");
            for (int i = 0; i < animations.size(); i++) {
                if (animations.get(i).getSequenceLabel().equalsIgnoreCase(animationId)) return i;
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.animation_pager, null);
        // Close
        View buttonClose = root.findViewById(R.id.ButtonClose);
        buttonClose.setOnClickListener(this);
        // Next
        View imageButtonNext = root.findViewById(R.id.ImageButtonNext);
        imageButtonNext.setOnClickListener(this);
        // Back
        View imageButtonBack = root.findViewById(R.id.ImageButtonBack);
        imageButtonBack.setOnClickListener(this);
        // ViewPager setup
        viewPager = (ViewPager) root.findViewById(R.id.pager);
        // A fresh thread is started for each view. It is passed to every renderer created below,
        // and onDestroyView quits it either through the renderer or directly.
        loaderThread = new HandlerThread("bitmap load thread");
        loaderThread.start();
        // This fragment is the pages' listener, so every page reports its image view back here.
        pagerAdapter = new AnimationPagerAdapter(getFragmentManager(), getResources(), animations, this);

        viewPager.setAdapter(pagerAdapter);
        // The current item is set before the page-change listener is attached, so this jump fires
        // no onPageSelected. onResume builds the arrows and panel for the initial page instead.
        viewPager.setCurrentItem(getInitialPosition());
        viewPager.setOnPageChangeListener(this);
        // Reads the stored balance. onResume and a successful purchase call this again.
        updateCoinCount(root);

        Button coinRefillButton = (Button) root.findViewById(R.id.button_get_coins);
        coinRefillButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Records a view of the purchase screen each time the fragment starts.
        AnalyticsTracker.getInstance(getActivity().getApplicationContext()).trackView("Animation purchase");

        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only stops playback. The renderer is kept so that onDestroyView can still release it
        // and, through it, the loader thread.
        if (animationPlayer != null) animationPlayer.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts a new thread next time. The renderer's release quits this view's
        // thread; a view that has no renderer quits it here.
        if (animationPlayer != null) animationPlayer.requestRelease();
        else loaderThread.quit();
        // With the thread reference cleared, a late onImageLoaded returns before creating a
        // renderer.
        animationPlayer = null;
        loaderThread = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        View root = getView();
        // Rebuilds the arrows and panel for whichever page is current. This includes the initial
        // page, which setCurrentItem selected without a callback.
        updatePageControls(root, viewPager.getCurrentItem());
        // Coins bought in CoinRefillActivity show on return.
        updateCoinCount(root);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The tagged panel is either a product card or a download. Only a download's receiver is dropped.
        Fragment fragment = getFragmentManager().findFragmentByTag("control_fragment");
        if (fragment != null) {
            // A product card needs no cleanup here; only a DownloadFragment's receiver is
            // unregistered while the fragment is stopped.
            if (fragment instanceof DownloadFragment) ((DownloadFragment) fragment).unregisterDownloadReceiver();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Close pops every back-stack entry, in the same way as onCreate.
        if (id == R.id.ButtonClose) {
            FragmentManager fragmentManager = getFragmentManager();
            while (fragmentManager.popBackStackImmediate()) ;
        } else if (id == R.id.ImageButtonNext) {
            View root = getView();
            ViewPager viewPager = (ViewPager) root.findViewById(R.id.pager);
            // The Next arrow is hidden on the last page by updatePageControls, and the pager keeps
            // the index within its page range.
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else if (id == R.id.ImageButtonBack) {
            View root = getView();
            ViewPager viewPager = (ViewPager) root.findViewById(R.id.pager);
            // On page 0 the Back arrow is hidden, so this step is not offered there.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        } else if (id == R.id.button_get_coins) {
            Intent intent = new Intent(getActivity(), CoinRefillActivity.class);
            // The coin balance refreshes in onResume when the user comes back from the refill
            // screen.
            getActivity().startActivity(intent);
        }
    }

    /**
     * Finds the product by the animation's sequence label and places a ProductCardFragment in the
     * play panel. The card receives the pager's current item rather than the position argument,
     * plus the page count and whether sharedStatus flags this label. Using the same tag each time
     * keeps a single panel that onStop can find.
     */
    private void showPurchaseControl(int position) {
        AnimationDescriptor animationDescriptor = animations.get(position);
        ProductDescriptor productDescriptor = productRepository.getProduct(Category.ANIMATIONS, animationDescriptor.getSequenceLabel());
        Fragment controlFragment = new ProductCardFragment(productDescriptor, this, false, viewPager.getCurrentItem(), animations.size(), sharedStatus.hasFlag(animationDescriptor.getSequenceLabel()), false);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.animation_play_panel, controlFragment, "control_fragment")
                .commit();
    }

    /**
     * Builds the list of files to download. It adds one sequence entry per skin whose pack is
     * purchased, formatted by the descriptor with the skin id. It adds one utensil entry per
     * bundled, purchased utensil, made by filling format_utensil_url with the flavor, the utensil
     * name and the sequence label. For example, two owned skins and one owned bundled utensil give
     * three entries. The list, the ids and the page data go to a DownloadFragment that replaces
     * the panel under the shared tag.
     */
    private void showDownloadControl(int position) {
        AnimationDescriptor animationDescriptor = animations.get(position);
        ProductDescriptor animation = productRepository.getProduct(Category.ANIMATIONS, animationDescriptor.getSequenceLabel());

        // Generate array of available files for download
        ArrayList<String> items = new ArrayList<>();
        for (Skin skin : skinManager.getSkins()) {
            ProductDescriptor skinPack = productRepository.getProduct(Category.SKINS, skin.getId());
            if (productRepository.isPurchased(skinPack))
                items.add(animationDescriptor.formatSequence(skin.getId()));
        }
        for (Utensil utensil : utensilManager.getUtensils()) {
            // Utensils that are not bundled are skipped before any catalog lookup.
            if (!utensil.isBundled()) continue;
            ProductDescriptor utensilPack = productRepository.getProduct(Category.UTENSIL, utensil.getName());
            if (!productRepository.isPurchased(utensilPack)) continue;
            items.add(String.format(getString(R.string.format_utensil_url),
                    Flavor.flavor(), utensil.getName(), animationDescriptor.getSequenceLabel()));
        }

        DownloadFragment downloadFragment = new DownloadFragment(this);
        Bundle args = new Bundle();
        // The key is skinId, but the value is the id of this animation's product.
        args.putString("skinId", animation.getId());
        // Copies the list into an array of exactly its size, because the Bundle stores a String
        // array.
        String[] availableItems = new String[items.size()];
        items.toArray(availableItems);
        args.putStringArray("product_download_links", availableItems);
        // The page count and position let the download panel show where this page sits among the
        // others.
        args.putInt("extra_item_count", animations.size());
        args.putInt("extra_current_item", position);
        downloadFragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.animation_play_panel, downloadFragment, "control_fragment")
                .commit();
    }

    /**
     * Buys the product for the page now shown. The card and coin count are rebuilt only when buy
     * returns true, so a refused purchase leaves the panel unchanged. This needs onCreate to have
     * run with the scene started, because productRepository is set only then.
     */
    public void purchaseAnimation() {
        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
        InAppManager billingManager = activity.getInAppManager();
        AnimationDescriptor animationDescriptor = animations.get(viewPager.getCurrentItem());
        ProductDescriptor product = productRepository.getProduct(Category.ANIMATIONS, animationDescriptor.getSequenceLabel());
        if (billingManager.buy(product)) {
            showPurchaseControl(viewPager.getCurrentItem());
            View root = getView();
            updateCoinCount(root);
        }
    }

    /**
     * Creates a new CoinsStore on each call and writes its balance as decimal text into the
     * coin_count view of the given root.
     */
    private void updateCoinCount(View root) {
        CoinsStore coinAccount = new CoinsStore(getActivity());
        TextView coinView = (TextView) root.findViewById(R.id.coin_count);
        coinView.setText(Integer.toString(coinAccount.getCoins()));
    }

    @Override
    public void onProductAction(ProductAction action) {
        switch (action) {
            case DOWNLOAD:
                startDownload();
                break;
            case PURCHASE:
                purchaseAnimation();
                break;
            case DOWNLOAD_CANCEL:
                // Cancelling a download returns the panel to the product card for the current
                // page.
                showPurchaseControl(viewPager.getCurrentItem());
                break;
            default:
                // Any ProductAction other than the three handled above ends here with an
                // exception.
                throw new IllegalArgumentException("Unsupported action");
        }
    }

    private void startDownload() {
        showDownloadControl(viewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        // Runs for every page change once the listener is attached, including changes made by the
        // arrow buttons, so the arrows and panel always follow the selected page.
        updatePageControls(getView(), position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle means the pager has settled on a page: its known image is hidden and any renderer
        // is replaced by one for this page's preview. Dragging stops the renderer and shows all
        // images. Settling changes nothing.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // A page that has not reported its image yet hides it in onImageLoaded.
            ImageView currentView = pageViews.get(viewPager.getCurrentItem());
            if (currentView != null) currentView.setVisibility(View.GONE);
            AnimationDescriptor animation = animations.get(viewPager.getCurrentItem());
            if (animationPlayer != null) {
                animationPlayer.stop();
                animationPlayer = null;
            }
            // The renderer gets the preview id, the handler's animation set and the loader thread,
            // and start draws into the handler's holder.
            animationPlayer = new AnimationRenderer(getResources(), animation.getPreviewId(), playbackHandler.getAnimationSet(), loaderThread);
            animationPlayer.start(playbackHandler.getHolder());
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            if (animationPlayer != null) {
                animationPlayer.stop();
                animationPlayer = null;
            }
            // Every recorded page image becomes visible while the user swipes, and no renderer
            // runs until the pager is idle again.
            showAllPageViews();
        }
    }

    /**
     * Null slots belong to pages that have not reported yet or were paused since, and they are
     * skipped.
     */
    private void showAllPageViews() {
        for (int i = 0; i < animations.size(); i++) {
            ImageView v = pageViews.get(i);
            if (v != null) v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides Back on the first page and Next on the last one. With 5 animations, position 0 hides
     * Back and position 4 hides Next; a single animation hides both. If a download for this page's
     * product is still active, the panel shows the download control; otherwise it shows the
     * product card.
     */
    private void updatePageControls(View root, int position) {
        View imageButtonBack = root.findViewById(R.id.ImageButtonBack);
        imageButtonBack.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        View imageButtonNext = root.findViewById(R.id.ImageButtonNext);
        imageButtonNext.setVisibility(position == animations.size() - 1 ? View.GONE : View.VISIBLE);

        AnimationDescriptor animationDescriptor = animations.get(position);
        ProductDescriptor animation = ProductCatalog.getInstance(getActivity()).
                getProduct(Category.ANIMATIONS, animationDescriptor.getSequenceLabel());
        if (downloadManager.isActive(animation.getId())) {
            showDownloadControl(position);
        } else {
            showPurchaseControl(position);
        }
    }

    /**
     * Returns nothing. It builds the fragment, stores the initial id for getInitialPosition, and
     * replaces right_collection with the fragment under the back-stack name animations, so Close
     * or Back pops it.
     */
    public static void newInstance(
            ArrayList<AnimationDescriptor> animations, String initialAnimationId, FragmentManager fragmentManager,
            SharedStatus sharedStatus, SkinManager skinManager, UtensilManager utensilManager,
            PlaybackHandler playbackHandler) {
        AnimationPagerFragment root = new AnimationPagerFragment(animations, sharedStatus, skinManager, utensilManager, playbackHandler);
        Bundle args = new Bundle();
        args.putString("extra_aux_animation_id", initialAnimationId);
        root.setArguments(args);
        fragmentManager.beginTransaction()
            .replace(R.id.right_collection, root)
            .addToBackStack("animations")
            .commit();
    }

    @Override
    public void onImageLoaded(int position, ImageView imageView) {
        boolean visible = position == viewPager.getCurrentItem();
        boolean firstReport = (pageViews.get(position) == null);

        // Only the first report from the page currently shown starts a renderer. Off-screen pages
        // and repeated reports only record the view. For example, with the pager on page 2, page 1
        // resuming is just stored, while page 2's first report hides its image and starts the
        // preview.
        if (firstReport && visible && (imageView != null)) {
            // Start animation
            imageView.setVisibility(View.GONE);
            AnimationDescriptor animation = animations.get(viewPager.getCurrentItem());
            if (animationPlayer != null) {
                animationPlayer.stop();
                animationPlayer = null;
            }
            // Once detached, or once the view and its loader thread are gone (its pages stay in
            // the activity's FragmentManager), no renderer is made and the slot stays empty.
            if (getActivity() == null || loaderThread == null) return;
            animationPlayer = new AnimationRenderer(getResources(), animation.getPreviewId(), playbackHandler.getAnimationSet(), loaderThread);
            animationPlayer.start(playbackHandler.getHolder());
        }

        // The view is recorded even when no renderer is created, so the scroll handler can still
        // hide or show it later.
        pageViews.set(position, imageView);
    }

    @Override
    public void onImageRequested(int position) {
        // Makes the next onImageLoaded for this position count as a first report.
        pageViews.set(position, null);
    }
}
