/*
 * Sorts menu items by ascending state. A tie between two items in state 1 is broken by purchase
 * time, and any remaining tie by each name's position in the order list. Each comparison is
 * logged.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import com.bridetro.talkingsmeshariki.inapp.Category;
import com.bridetro.talkingsmeshariki.utils.Logger;

import java.util.Comparator;
import java.util.List;

class StateOrderComparator implements Comparator {
    final MenuController controller;
    final List order;

    StateOrderComparator(MenuController menuController, List order) {
        this.controller = menuController;
        this.order = order;
    }

    @Override
    public int compare(Object o, Object o1) {
        return this.compareItems((MenuItemInfo) o, (MenuItemInfo) o1);
    }


    public int compareItems(MenuItemInfo menuItemInfo, MenuItemInfo menuItemInfo1) {
        // Example: states 0 and 2 give -1, so the state 0 item comes first.
        int result = Integer.valueOf(menuItemInfo.getState()).compareTo(Integer.valueOf(menuItemInfo1.getState()));
        Logger.debug(MenuController.TAG, "sorting: comparing " + menuItemInfo.getName() + " and " + menuItemInfo1.getName() + " with result " + result);
        if (result == 0 && menuItemInfo.getState() == 1) {
            // The earlier purchase time sorts first. Both values are unboxed for the log, so they
            // must be non-null.
            Long firstDate = this.controller.productCatalog.getPurchaseTime(Category.ANIMATIONS, menuItemInfo.getName());
            Long secondDate = this.controller.productCatalog.getPurchaseTime(Category.ANIMATIONS, menuItemInfo1.getName());
            Logger.debug(MenuController.TAG, " Both items is Unlocked, sort by date of purchase " + firstDate.longValue() + " and " + secondDate.longValue());
            result = firstDate.compareTo(secondDate);
        }

        // equal items keep the order of the list
        if (result == 0) {
            // indexOf returns -1 for names missing from order, so such items sort before listed
            // ones.
            Integer firstIndex = this.order.indexOf(menuItemInfo.getName());
            Integer secondIndex = this.order.indexOf(menuItemInfo1.getName());
            result = firstIndex.compareTo(secondIndex);
            Logger.debug(MenuController.TAG, "sorting: result is 0, sort by array position: " + firstIndex.intValue() + " and " + secondIndex.intValue());
        }

        Logger.debug(MenuController.TAG, "final result is " + result);

        return result;
    }
}
