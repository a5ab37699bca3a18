package com.bridetro.talkingsmeshariki.animation;

import java.util.Comparator;

/**
 * Used to sort list of {@link AnimationSprite} by Z order
 */
final class LayerComparator implements Comparator<AnimationSprite> {
    @Override
    public int compare(final AnimationSprite one, final AnimationSprite two) {
        return compareByOrder(one, two);
    }

    /**
     * Ascending Z: lower values come first in the list and are drawn underneath.
     */
    public int compareByOrder(final AnimationSprite one, final AnimationSprite two) {
        return one.getZOrder() - two.getZOrder();
    }
}
