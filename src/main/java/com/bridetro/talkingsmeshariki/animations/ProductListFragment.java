/*
 * Lists utensil products and toggles them when a row button is clicked. onCreate takes the catalog
 * from the host activity's in-app manager only when a scene is running. It then builds a
 * ProductItem for each installed utensil, sorts them with ProductItemComparator and hands them to
 * ProductListAdapter. itemsById maps product ids to the same ProductItem objects the adapter
 * holds, so changing unlocked through the map changes the row once notifyDataSetChanged runs. A
 * button click reads the row position from the button tag, applies the change for the product's
 * category, refreshes the unlocked flags and redraws the list.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.inapp.ProductCatalog;
import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;
import com.bridetro.talkingsmeshariki.skin.SkinManager;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.utensil.UtensilManager;
import com.bridetro.talkingsmeshariki.voice.Voice;
import com.bridetro.talkingsmeshariki.voice.VoiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ProductListFragment extends ListFragment implements View.OnClickListener {

    /**
     * Stays null when no scene was running at creation, and populateList is skipped then.
     */
    private ProductCatalog productRepository;

    private HashMap<String,ProductItem> itemsById;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();

        if (activity.isSceneStarted()) {
            this.productRepository = activity.getInAppManager().getStore();

            populateList();
        } else
            // without a running scene the whole back stack is dropped
            while (getFragmentManager().popBackStackImmediate())
                ;

    }


    private void populateList() {
        ArrayList<ProductItem> items = buildItems();
        Collections.sort(items, new ProductItemComparator(getActivity().getApplicationContext()));

        setListAdapter(new ProductListAdapter(getActivity(), items, this));
    }

    private ArrayList<ProductItem> buildItems() {
        List<ProductDescriptor> products = this.productRepository.getProducts(Category.UTENSIL);
        // Rebuilt on each populate, so it holds only the items of the current list.
        itemsById = new HashMap();

        ArrayList<ProductItem> items = new ArrayList(products.size());

        TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity)getActivity();
        SkinManager.getInstance(getActivity());
        // Utensil state comes from the activity's getUtensilManager.
        UtensilManager utensilManager = activity.getUtensilManager();

        for (ProductDescriptor product : products) {
            // For any category other than UTENSIL, hasItem stays false and the product is left out
            // of the list.
            int titleId = 0;

            boolean hasItem = false;
            boolean buttonVisible = false;
            boolean buttonEnabled = true;
            boolean unlocked = false;
            switch (product.getCategory()) {
                case UTENSIL:
                    Utensil utensil = utensilManager.findByName(product.getProductId());
                    // unlocked means turned on. hasItem and buttonEnabled both equal installed, so
                    // every listed item gets an enabled button.
                    unlocked = utensilManager.isTurnedOn(utensil);
                    titleId = R.string.now_using;
                    hasItem = utensilManager.isInstalled(utensil);
                    buttonEnabled = utensilManager.isInstalled(utensil);

                    buttonVisible = true;
                    break;
            }

            // only installed utensils are listed
            if(hasItem) {
                ProductItem item = new ProductItem(product, unlocked, buttonEnabled, titleId, buttonVisible);
                items.add(item);

                itemsById.put(product.getId(), item);
            }

        }

        return items;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent selector and cache hint and no divider leave each row drawn only with its
        // own layout.
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(0);
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buy_button) {
            // The tag is the boxed Integer position set by the adapter, and the cast unboxes it.
            int position = (int) v.getTag();
            ProductItem item = (ProductItem) getListAdapter().getItem(position);

            TalkingSmesharikiActivity activity = (TalkingSmesharikiActivity) getActivity();
            ProductDescriptor product = item.getProduct();

            switch (product.getCategory()) {
                case VOICE:
                    VoiceManager tuner = activity.getScene().getVoiceManager();
                    Voice newVoice = tuner.getVoices().get(product.getProductId());

                    // Nothing changes if the chosen voice is already current. Otherwise the
                    // previous voice's item is marked off before the new voice is set and its item
                    // marked on.
                    if (!tuner.getCurrentVoice().equals(newVoice)) {
                        // turn the current voice off
                        ProductDescriptor currentProduct = this.productRepository.getProduct(Category.VOICE, tuner.getCurrentVoice().getId());
                        this.itemsById.get(currentProduct.getId()).setUnlocked(false);

                        activity.getScene().setVoice(newVoice);
                        tuner.setCurrentVoice(newVoice);

                        item.setUnlocked(true);
                    }
                    break;

                case UTENSIL:
                    UtensilManager utensilManager = activity.getUtensilManager();
                    Utensil utensil = utensilManager.findByName(product.getProductId());
                    // Toggles the utensil: one that is turned on is turned off, and any other is
                    // turned on.
                    if (utensilManager.isTurnedOn(utensil)) {
                        utensilManager.turnOff(utensil);
                        item.setUnlocked(false);
                    } else {
                        utensilManager.turnOn(utensil);
                        item.setUnlocked(true);
                    }

                    // toggling one utensil may change the state of the others
                    for(String id : itemsById.keySet()){
                        ProductDescriptor descriptor = itemsById.get(id).getProduct();
                        if(descriptor.getCategory() == Category.UTENSIL){
                            utensil = utensilManager.findByName(descriptor.getProductId());
                            itemsById.get(id).setUnlocked(utensilManager.isTurnedOn(utensil));
                        }
                    }

                    // Animations are applied only after all unlocked flags match the manager.
                    activity.applyAnimations();
                    break;
                case SKINS:
                    SkinManager skinManager = SkinManager.getInstance(getActivity());
                    ProductDescriptor currentSkin = this.productRepository.getProduct(Category.SKINS, skinManager.getCurrentSkin());
                    // Same pattern as voices: the current skin's item is marked off, the new skin
                    // is set and selected as the layer, then its item is marked on.
                    this.itemsById.get(currentSkin.getId()).setUnlocked(false);

                    skinManager.setCurrentSkin(product.getProductId());
                    ((TalkingSmesharikiActivity) getActivity()).selectLayer(product.getProductId());

                    item.setUnlocked(true);
                    break;
            }

            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    }
}
