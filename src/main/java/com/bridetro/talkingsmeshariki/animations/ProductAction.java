/*
 * Actions that a product card or a download card reports to its ProductActionListener.
 */
package com.bridetro.talkingsmeshariki.animations;

public enum ProductAction {
    APPLY, PURCHASE, DOWNLOAD, DOWNLOAD_CANCEL
}
