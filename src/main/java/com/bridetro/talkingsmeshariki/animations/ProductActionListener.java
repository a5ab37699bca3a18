/*
 * Receives the action chosen on a product card, whether from a button or from a download status.
 */
package com.bridetro.talkingsmeshariki.animations;

public interface ProductActionListener {
    void onProductAction(ProductAction action);
}
