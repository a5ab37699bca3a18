/*
 * Pages through an array of utensils, showing each one's icon as a page-filling ImageView.
 * instantiateItem adds the view to the container and returns the view itself as the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same object.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.utensil.Utensil;

public class UtensilPagerAdapter extends PagerAdapter {
    private final Utensil[] utensils;

    public UtensilPagerAdapter(Utensil[] utensils) {
        this.utensils = utensils;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return utensils.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());

        // CENTER_CROP fills the page while keeping the aspect ratio and trims whatever overflows.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        view.setImageResource(utensils[position].getIconResId());

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
