/*
 * Supplies one AnimationPageFragment per animation descriptor, in list order. Each page gets its
 * index and the shared image listener, so every page view reports back to the same object. The
 * page count follows the list's current size.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bridetro.talkingsmeshariki.animation.AnimationDescriptor;

import java.util.ArrayList;

public class AnimationPagerAdapter extends FragmentStatePagerAdapter {

    private final Resources resources;
    private final ArrayList<AnimationDescriptor> animations;
    private final ImageLoadListener pageListener;

    public AnimationPagerAdapter(FragmentManager fm, Resources resources, ArrayList<AnimationDescriptor> animations, ImageLoadListener pageListener) {
        super(fm);
        this.resources = resources;
        this.animations = animations;
        this.pageListener = pageListener;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions 0 to getCount()-1. The same position becomes the index
        // the page reports back.
        AnimationDescriptor animation = animations.get(position);
        return new AnimationPageFragment(animation, position, pageListener);
    }

    @Override
    public int getCount() {
        return animations.size();
    }
}
