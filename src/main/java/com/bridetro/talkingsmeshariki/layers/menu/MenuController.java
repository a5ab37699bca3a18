/*
 * Builds and drives the horizontal menu of animation buttons. show reads parallel resource arrays
 * into animation descriptors and item states, refreshIcons sorts the items and inflates one button
 * each, and onClick routes a tap to the pager, a single animation, a fixed sequence or a sound
 * sequence. States come from purchase status, the first-run flag and per-sequence NEW flags in a
 * private preferences file. At most one MenuCallback is current, and each show method ends the
 * previous one first. show must run before any click, since it creates animationInfos and the name
 * lists onClick reads.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationDescriptor;
import com.bridetro.talkingsmeshariki.animation.PlaybackHandler;
import com.bridetro.talkingsmeshariki.animations.AnimationPagerFragment;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.preferences.PreferencesHelper;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.statistics.AnalyticsTracker;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.utils.Flavor;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MenuController implements View.OnClickListener {

    static final String TAG = MenuController.class.getSimpleName();
    /**
     * Stores NEW SEQUENCE AND NEW animation icons status
     */
    private final SharedPreferences prefs;

    /**
     * The running or last started menu dialog. onPause and onDestroy finish it but keep the
     * reference.
     */
    private MenuCallback currentDialog;
    /**
     * Null until show runs. It is filled together with itemInfos from the same names, so a name
     * present in one is present in the other.
     */
    private HashMap<String, AnimationDescriptor> animationInfos;
    private HashMap<String, MenuItemInfo> itemInfos;
    private ViewGroup container;
    private PreferencesHelper preferencesHelper;
    private UtensilManager utensilManager;
    private SkinManager skinManager;
    /**
     * activity and scrollView are package-visible so MenuTouchListener can reach the arrow views
     * and the scroll position.
     */
    FragmentActivity activity;
    HorizontalScrollView scrollView;
    ProductCatalog productCatalog;
    /**
     * Read once from the FIRST_RUN preference with default false. It picks the initial states in
     * show and the comparator in buildSortedItems.
     */
    private boolean firstRun;
    private final SharedStatus statusStore;
    private PlaybackHandler playbackHandler;

    /**
     * Names started as a fixed sequence on click; they are checked before sequenceNames.
     */
    private List<String> firstRunNames;
    /**
     * Parallel to sequenceImages: the image for a sequence sits at the same index.
     */
    private List<String> sequenceNames;
    private List<String> sequenceImages;

    public MenuController(final FragmentActivity activity, final PlaybackHandler handler,
                          final PreferencesHelper preferences, final AnalyticsTracker analyticsTracker, SharedStatus status) {
        this.activity = activity;
        this.container = (ViewGroup) activity.findViewById(R.id.mascot_animations_dialog);
        this.scrollView = (HorizontalScrollView)activity.findViewById(R.id.menu_scroll);

        this.playbackHandler = handler;
        this.preferencesHelper = preferences;
        // Holds sequence_status_new_<name> flags; a missing flag counts as new.
        this.prefs = activity.getSharedPreferences("aux_statuses_new", Context.MODE_PRIVATE);

        // The check runs after the assignment, so a null helper fails here before getBoolean below
        // is reached.
        if (preferencesHelper == null) {
            throw new IllegalArgumentException("preferences CAN'T BE NULL");
        }
        this.productCatalog = ProductCatalog.getInstance(activity.getApplicationContext());
        this.statusStore = status;

        //init items
        this.itemInfos = new HashMap<>();

        this.firstRun = preferencesHelper.getBoolean("FIRST_RUN", false);
        Logger.debug(TAG, " is First run = " + firstRun);

    }

    /**
     * Main method
     */
    public void show() {
        Logger.verbose(TAG, "show");

        //startup of click buttons
        container.setVisibility(View.VISIBLE);

        // finds the list of available animations
        animationInfos = new HashMap<>();
        // Icon ids are copied into an int array so the TypedArray can be recycled right away.
        final TypedArray imgs = activity.getResources().obtainTypedArray(R.array.all_sequence_full_layers);
        final int imgsLen = imgs.length();
        final int[] resArr = new int[imgsLen];

        for (int i = 0; i < resArr.length; i++) {
            resArr[i] = imgs.getResourceId(i, 0);
        }
        imgs.recycle();

        final String[] animationNames = activity.getResources().getStringArray(R.array.common_all_animations_names);
        final List<String> sequences = Arrays.asList(activity.getResources().getStringArray(R.array.common_sequence_names));

        final String[] looping = activity.getResources().getStringArray(R.array.all_animations_looping_flags);
        final String[] urls = activity.getResources().getStringArray(R.array.all_animations_base_urls);
        int i;
        // Every array read with index i here (full and resized layers, looping flags, base URLs)
        // must have at least as many entries as the names array.
        for (i = 0; i < animationNames.length; i++) {
            final String name = animationNames[i];

            int state;
            // Example: an unpurchased name from common_sequence_names gets state 2 for a returning
            // user and 4 on first run. Purchased names get 1, and names without a descriptor get
            // 8.
            ProductDescriptor descriptor = productCatalog.getProduct(Category.ANIMATIONS, name);
            if (descriptor != null) {
                if (productCatalog.isPurchased(descriptor)) {
                    state = 1;
                } else {
                    //check first run
                    if (firstRun) {
                        state = 4;
                        //sequence is no longer new
                        if(sequences.contains(name)) {
                            // Storing false keeps these sequences from appearing as new in later
                            // sessions, where a missing flag counts as new.
                            prefs.edit().putBoolean("sequence_status_new_"+name, false).commit();
                        }


                    } else {
                        //old user mode
                        //check if current item is a sequence name
                        if (sequences.contains(name)) {
                            state = 2;
                        } else {
                            state = 4;
                        }
                    }
                }
            } else {
                //no product descriptor
                state = 8;
            }

            final int image = resArr[i];
            final boolean loop = Boolean.parseBoolean(looping[i]);

            final String url;
            if (loop) {
                // Only looping animations get a download URL, with the substring testdomain
                // replaced by Flavor.flavor().
                url = urls[i].replace("testdomain", Flavor.flavor());
            } else {
                url = null;
            }

            final TypedArray imgsResized = activity.getResources().obtainTypedArray(R.array.all_sequence_resized_layers);
            // A missing entry in the resized array yields -1 instead of a resource id.
            int resImgResized = imgsResized.getResourceId(i, -1);
            imgsResized.recycle();

            final MenuItemInfo mii = new MenuItemInfo(name, resImgResized, state);
            itemInfos.put(name, mii);

            final AnimationDescriptor info = new AnimationDescriptor(name, image, loop, url);
            animationInfos.put(name, info);
        }

        //set up data structures
        firstRunNames = Arrays.asList(activity.getResources().getStringArray(R.array.common_sequence_names_first_run));
        sequenceNames = Arrays.asList(activity.getResources().getStringArray(R.array.sequence_names_with_images));
        sequenceImages = Arrays.asList(activity.getResources().getStringArray(R.array.all_sequence_images));

        // adds buttons dynamically, linking with listener

        refreshIcons();

        //show/hide arrows
        activity.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        ViewGroup groupContainer = (ViewGroup)container.findViewById(R.id.mascot_animations_dialog_linear);
        // Width of one item, 72 dp plus 2 dp, in pixels. At density 2.0 it is 148 px, so 10 items
        // need 1480 px.
        float itemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72+2, activity.getResources().getDisplayMetrics());


        // Arrow tracking is attached only when the items overflow the screen width; otherwise both
        // arrows stay hidden.
        if (screenWidth < (itemWidth * groupContainer.getChildCount())) {
            scrollView.setOnTouchListener(new MenuTouchListener(this, itemWidth));
        }
        else {
            activity.findViewById(R.id.arrow_left).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.arrow_right).setVisibility(View.INVISIBLE);
        }




    }


    /**
     * Recomputes each item's state through updateState, which only moves forward: any state goes
     * to 1 on purchase, and 2 goes to 4 once the NEW flag is cleared. Requests for 2 or 8 leave
     * the state as it is.
     */
    private List<MenuItemInfo> buildSortedItems() {

        //sorting
        final ArrayList<MenuItemInfo> finalInfos = new ArrayList<MenuItemInfo>(itemInfos.values());
        final List<String> animationNames = Arrays.asList(activity.getResources().getStringArray(R.array.common_all_animations_names));
        final List<String> sequences = Arrays.asList(activity.getResources().getStringArray(R.array.common_sequence_names));

        //update all items according to their descriptors and preferences
        for (MenuItemInfo info : finalInfos) {

            ProductDescriptor descriptor = productCatalog.getProduct(Category.ANIMATIONS, info.getName());
            if (descriptor != null) {
                //check purchase
                if (productCatalog.isPurchased(descriptor)) {
                    info.updateState(1);
                    Logger.debug(TAG, "added to avail " + info.getName());
                }
                //not purchased
                else {
                    //check if show the little NEW poster
                    if((info.isSequential() && prefs.getBoolean("sequence_status_new_"+ info.getName(), true))) {
                        info.updateState(2);
                    }else{
                        info.updateState(4);
                    }

                }

            } else {
                info.updateState(8);
            }
        }


        //now comes the sorting

        if (firstRun) {
            Logger.debug(TAG, " First run sort");

            // First-run users get the state-based ordering. Returning users get the comparator
            // that also takes the sequence list.
            Collections.sort(finalInfos, new StateOrderComparator(this, animationNames));
        } else {
            Logger.debug(TAG, " Old user sort");

            Collections.sort(finalInfos, new LockOrderComparator(this, sequences, animationNames));
        }
        for (MenuItemInfo info : finalInfos) {
            Logger.debug(TAG, " Item = " + info.getName());

        }

        return finalInfos;


    }

    /**
     * Removes all existing buttons before inflating, so repeated calls replace the row rather than
     * adding to it.
     */
    public void refreshIcons() {

        //clean previous
        ViewGroup groupContainer = (ViewGroup)container.findViewById(R.id.mascot_animations_dialog_linear);
        groupContainer.removeAllViewsInLayout();




        final List<MenuItemInfo> finalInfos = buildSortedItems();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View item;

        for (MenuItemInfo info : finalInfos) {
            ImageButton button;
            final String name = info.getName();
            // Inflated without a parent. The name tag set on this root view is what onClick reads
            // from the button's parent.
            item = inflater.inflate(R.layout.menu_item, null);
            item.setTag(name);

            //set up little icon tag to the item
            ImageView newTag =(ImageView) item.findViewById(R.id.menu_item_tag);
            // The tag icon follows the state: 2 shows NEW, 4 an empty lock tag, 8 a lock tag, and
            // 1 (purchased) hides it.
            if (info.isSelectable()){
                if (info.isSequential()) {
                    //set specific NEW poster
                    newTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_tag_new));
                }
                else {
                    newTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_lock_tag_empty));
                }
            }
            else if (info.isLocked()) {
                newTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_lock_tag));
            }
            else {
                newTag.setVisibility(View.GONE);
            }


            button = (ImageButton) item.findViewById(R.id.menu_item_image);
            button.setImageResource(info.getIconRes());
            button.setOnClickListener(this);
            groupContainer.addView(item);
        }
    }

    @Override
    public void onClick(final View view) {
        // Buttons must be direct children of the inflated item view, whose tag holds the animation
        // name.
        final View parent = (View) view.getParent();
        final String tag = (String) parent.getTag();
        if (tag == null) {
            Logger.warnFormatted(TAG, "onClick: tag is null for view %d", view.getId());
        } else {

            final List<String> sequences = Arrays.asList(activity.getResources().getStringArray(R.array.common_sequence_names));
            final AnimationDescriptor info = animationInfos.get(tag);

            if (info == null) {
                //other bug situation
                Logger.warnFormatted(TAG, "onClick: info is null for view %d tag %s", view.getId(), tag);
            } else {
                //we got the touch and tried to run, so remove new sequence stamp
                if(sequences.contains(tag)) {
                    prefs.edit().putBoolean("sequence_status_new_"+tag, false).commit();


                }

                //force the state update here
                MenuItemInfo mii = itemInfos.get(tag);
                // updateState(4) only demotes a NEW sequence and leaves other states alone.
                // Putting the same object back leaves the map content unchanged.
                mii.updateState(4);
                itemInfos.remove(tag);
                itemInfos.put(tag, mii);


                Logger.verboseFormatted(TAG, "onClick: starting animation %s", info.toString());

                boolean isProductPresent = true;
                // The purchase check uses the descriptor's sequence label rather than the tapped
                // name.
                ProductDescriptor descriptor = productCatalog.getProduct(Category.ANIMATIONS, info.getSequenceLabel());
                if (descriptor != null) {
                    if (productCatalog.isPurchased(descriptor)) {

                        // Only this purchased branch rebuilds the icons. Other state changes from
                        // this click appear on the next refreshIcons call.
                        mii.updateState(1);
                        itemInfos.remove(tag);
                        itemInfos.put(tag, mii);
                        //rebuild menu items
                        refreshIcons();
                    } else {
                        // An unpurchased item opens the pager with this tag instead of playing.
                        isProductPresent = false;
                    }
                } else {
                    //no descriptor: nothing to start
                    return;
                }
                if (isProductPresent) {
                    // A looping animation needs an installed flag in statusStore under its
                    // sequence name; without one the pager opens instead of playback.
                    final String sequenceName = info.getSequenceName();

                    //special logic for user's sequences
                    if (info.isLooping() && !statusStore.hasFlag(info.getSequenceName())) {
                        Logger.verboseFormatted(TAG, "onClick: %s NOT installed", sequenceName);
                        showDialog(tag);
                    } else {
                        // Checked in this order: first-run names play as a plain sequence, names
                        // with images open or toggle a sound sequence, and anything else plays
                        // alone.
                        if(firstRunNames.contains(sequenceName)){
                            //animation that is in the first run list
                            showSequence(sequenceName);
                        }
                        //form a sequence
                        else if(sequenceNames.contains(sequenceName)) {
                            showSequenceDialog(sequenceName);
                        } else {
                            //single one
                            showAnimation(sequenceName);
                        }
                    }
                } else {
                    showDialog(tag);
                }
            }
        }
    }

    /**
     * Passes only looping descriptors, in resource order, together with the tapped tag.
     * skinManager and utensilManager are null unless their setters ran first.
     */
    private void showDialog(final String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        final ArrayList<AnimationDescriptor> infos = new ArrayList<AnimationDescriptor>();
        final String[] animationNames = activity.getResources().getStringArray(R.array.common_all_animations_names);

        AnimationDescriptor info;
        for (final String name : Arrays.asList(animationNames)) {
            info = animationInfos.get(name);
            // Every resource name is a key in animationInfos after show, so this lookup does not
            // return null.
            if (info.isLooping()) {
                infos.add(info);
            }
        }
        AnimationPagerFragment.newInstance(infos, tag, fm, statusStore, skinManager, utensilManager, playbackHandler);
    }

    public void dismissDialog() {
        // finish runs only for a dialog still in progress; a finished one is just forgotten.
        if (currentDialog != null) {
            if (!currentDialog.isFinished()) {
                currentDialog.finish();
            }
            currentDialog = null;
        }
    }

    /**
     * Closes any current dialog first so only one runs at a time.
     */
    private void showAnimation(final String name) {
        dismissDialog();
        final SingleAnimation animationDialog = new SingleAnimation(playbackHandler, name);
        currentDialog = animationDialog;
        currentDialog.start();
    }

    private void showSequenceDialog(final String name) {
        // A finished dialog is forgotten so it neither blocks the toggle below nor gets a finish call.
        if (currentDialog != null && currentDialog.isFinished()) {
            currentDialog = null;
        }
        // Tapping any name with an image while a sound sequence runs only stops that sequence,
        // even if it is a different name; nothing new starts.
        if (currentDialog instanceof SoundSequence) {
            if (!currentDialog.isFinished()) {
                currentDialog.finish();
            }
            currentDialog = null;
        } else {
            dismissDialog();
            // indexOf cannot return -1 here because onClick calls this only for names in
            // sequenceNames.
            final int idx = sequenceNames.indexOf(name);
            final String image = sequenceImages.get(idx);

            final List<String> animations = playbackHandler.getAnimationsFor(name);
            currentDialog = new SoundSequence(activity.getApplicationContext(), playbackHandler, animations, image);
            currentDialog.start();
        }
    }

    private void showSequence(final String name) {
        dismissDialog();
        final List<String> animations = playbackHandler.getAnimationsFor(name);
        currentDialog = new AnimationSequence(playbackHandler, animations);
        currentDialog.start();
    }

    /**
     * Finishes the dialog without checking isFinished, unlike dismissDialog, then drops the
     * playback handler. Dialogs started afterwards get null until setPlaybackHandler runs.
     */
    public void onDestroy() {
        if (currentDialog != null) {
            currentDialog.finish();
        }
        playbackHandler = null;
    }

    /**
     * publicly queries sequence status
     *
     * @return true if the current dialog is an unfinished sequence image dialog
     */
    public boolean isSequenceShowing() {
        return currentDialog instanceof SoundSequence && !currentDialog.isFinished();
    }

    /**
     * publicly queries name
     *
     * @return the sequence name of the current sequence image dialog, or null
     */
    public String getSequenceName() {
        // Returns the SoundSequence's getSoundPath even after that sequence has finished.
        return currentDialog instanceof SoundSequence ? ((SoundSequence) currentDialog).getSoundPath() : null;
    }

    public boolean isDialogShowing(final String tag) {
        // Delegates to the current dialog even after it has finished.
        return currentDialog == null ? false : currentDialog.hasAnimation(tag);
    }

    public void onPause() {
        Logger.verbose(TAG, "onActivityPause");
        if (currentDialog != null) {
            // The dialog is finished here but kept as currentDialog.
            currentDialog.finish();
        }
    }

    public SharedStatus getPreferences() {
        return statusStore;
    }

    /**
     * Uses the same filter as showDialog, but in HashMap iteration order rather than resource
     * order. animationInfos is null until show runs.
     */
    public AnimationDescriptor[] getAvailableInfos() {
        final ArrayList<AnimationDescriptor> list = new ArrayList<AnimationDescriptor>();

        for (AnimationDescriptor info : animationInfos.values()) {
            if (info.isLooping()) {
                list.add(info);
            }
        }

        return list.toArray(new AnimationDescriptor[list.size()]);
    }

    public void setUtensilManager(final UtensilManager utensilManager) {
        this.utensilManager = utensilManager;
    }

    public void setSkinManager(final SkinManager skinManager) {
        this.skinManager = skinManager;
    }

    public void setPlaybackHandler(PlaybackHandler playbackHandler) {
        this.playbackHandler = playbackHandler;
    }


}
