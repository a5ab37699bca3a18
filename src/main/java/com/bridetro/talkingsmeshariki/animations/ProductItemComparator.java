/*
 * Orders ProductItems first by the declaration order of their category enum, then by their
 * localized title text. The Context is needed to turn the title resource ids into strings.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.Context;

import java.util.Comparator;

public class ProductItemComparator implements Comparator {
    private Context context;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByCategoryThenTitle((ProductItem) lhs, (ProductItem) rhs);
    }

    public ProductItemComparator(Context context) {
        this.context = context;
    }

    public int compareByCategoryThenTitle(ProductItem lhs, ProductItem rhs) {
        // The same instance counts as equal without resolving any strings.
        if (lhs == rhs)
            return 0;

        if (lhs.getProduct().getCategory().equals(rhs.getProduct().getCategory())) {
            // String.compareTo compares character codes, so this order is case-sensitive and
            // ignores locale rules.
            return context.getString(lhs.getProduct().getTitleResId()).compareTo(context.getString(rhs.getProduct().getTitleResId()));
        } else {
            return lhs.getProduct().getCategory().compareTo(rhs.getProduct().getCategory());
        }
    }
}
