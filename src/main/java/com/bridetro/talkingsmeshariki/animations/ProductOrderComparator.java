/*
 * Orders ProductDescriptors by ascending price through the raw Comparator interface, returning the
 * price difference. A price of 5 against 20 gives -15, so the cheaper product sorts first.
 */
package com.bridetro.talkingsmeshariki.animations;

import com.bridetro.talkingsmeshariki.inapp.ProductDescriptor;

import java.util.Comparator;

public class ProductOrderComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByPrice((ProductDescriptor) lhs, (ProductDescriptor) rhs);
    }

    public int compareByPrice(ProductDescriptor lhs, ProductDescriptor rhs) {
        return lhs.getPrice() - rhs.getPrice();

    }
}
