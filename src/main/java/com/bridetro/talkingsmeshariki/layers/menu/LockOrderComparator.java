/*
 * Orders menu items for sorting by applying rules in sequence, where each later rule that matches
 * overwrites the earlier result. Unselectable items come before selectable ones, and locked items
 * after installed or selectable ones. Two items both in state 1 are ordered by purchase time,
 * selectable items with priority names come first, and remaining ties go by position in the order
 * list.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import com.bridetro.talkingsmeshariki.inapp.Category;

import java.util.Comparator;
import java.util.List;

class LockOrderComparator implements Comparator {
    final MenuController controller;
    final List priorityNames;
    final List order;

    LockOrderComparator(MenuController menuController, List priorityNamesList, List itemsOrderList) {
        this.controller = menuController;
        this.priorityNames = priorityNamesList;
        this.order = itemsOrderList;
    }

    @Override
    public int compare(Object o, Object o1) {
        return this.compareItems((MenuItemInfo) o, (MenuItemInfo) o1);
    }


    public int compareItems(MenuItemInfo menuItemInfo, MenuItemInfo menuItemInfo1) {
        int result = 0;

        if (!menuItemInfo.isSelectable() && menuItemInfo1.isSelectable()) {
            result = -1;
        }

        if (menuItemInfo.isSelectable() && !menuItemInfo1.isSelectable()) {
            result = 1;
        }

        // This overrides the selectable check. An unselectable but locked item compared with a
        // selectable one gives 1, not -1, so it sorts after.
        if (menuItemInfo.isLocked() && (menuItemInfo1.isInstalled() || menuItemInfo1.isSelectable())) {
            result = 1;
        }

        if (menuItemInfo1.isLocked() && (menuItemInfo.isInstalled() || menuItemInfo.isSelectable())) {
            result = -1;
        }

        if (menuItemInfo.getState() == menuItemInfo1.getState() && menuItemInfo.getState() == 1) {
            // The earlier purchase time sorts first.
            result = Long.valueOf(this.controller.productCatalog.getPurchaseTime(Category.ANIMATIONS, menuItemInfo.getName())).compareTo(Long.valueOf(this.controller.productCatalog.getPurchaseTime(Category.ANIMATIONS, menuItemInfo1.getName())));
        }

        // among selectable items the priority names come first
        if (menuItemInfo.isSelectable() && menuItemInfo1.isSelectable()) {
            if (this.priorityNames.contains(menuItemInfo.getName()) && !this.priorityNames.contains(menuItemInfo1.getName())) {
                result = -1;
            }

            if (this.priorityNames.contains(menuItemInfo1.getName()) && !this.priorityNames.contains(menuItemInfo.getName())) {
                result = 1;
            }
        }

        // indexOf gives -1 for names missing from order, so those items sort ahead of listed ones.
        if (result == 0) {
            result = Integer.valueOf(this.order.indexOf(menuItemInfo.getName())).compareTo(Integer.valueOf(this.order.indexOf(menuItemInfo1.getName())));
        }

        return result;
    }
}
