/*
 * Holds the state of one list row: the product, a status text resource, whether its button is
 * enabled and visible, and the unlocked flag. Only unlocked can change after construction.
 * ProductListFragment flips it when the user toggles an item and then asks the adapter to redraw.
 */
package com.bridetro.talkingsmeshariki.animations;

import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;

class ProductItem {

    private final ProductDescriptor product;
    /**
     * A string resource id, shown only when the item is unlocked and its button is hidden.
     */
    private final int statusText;
    private final boolean enabled;
    private final boolean buttonVisible;
    private boolean unlocked;

    public ProductItem(ProductDescriptor product, boolean unlocked, boolean enabled, int statusText, boolean buttonVisible) {
        this.product = product;
        this.unlocked = unlocked;
        this.statusText = statusText;
        this.enabled = enabled;
        this.buttonVisible = buttonVisible;
    }

    public ProductDescriptor getProduct() {
        return product;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getStatusText() {
        return statusText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
