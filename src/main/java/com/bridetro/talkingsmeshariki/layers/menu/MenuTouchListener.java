/*
 * Shows or hides the menu's left and right arrows from the scroll position on each touch. It
 * returns false so the scroll view still handles the touch itself.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

import android.view.MotionEvent;
import android.view.View;

import com.bridetro.talkingsmeshariki.R;

/**
 * Класс обработки тача, чтобы понять, показывать стрелки или прятать
 */
class MenuTouchListener implements View.OnTouchListener {
    final MenuController owner;
    final float edgeWidth;

    MenuTouchListener(final MenuController owner, final float edgeWidth) {
        this.owner = owner;
        this.edgeWidth = edgeWidth;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {

        View leftArrow = owner.activity.findViewById(R.id.arrow_left);
        View rightArrow = owner.activity.findViewById(R.id.arrow_right);

        //hidden arrows
        int horizontalScrollWidth = owner.scrollView.getChildAt(0).getMeasuredWidth() - owner.scrollView.getMeasuredWidth();

        // horizontalScrollWidth is the largest scroll offset. Each arrow hides within a quarter
        // item of its end: with edgeWidth 148 px that margin is 37 px.
        if (owner.scrollView.getScrollX() <= (edgeWidth*0.25)) {
            leftArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
        }
        if (owner.scrollView.getScrollX() >= (horizontalScrollWidth - edgeWidth*0.25)) {
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            rightArrow.setVisibility(View.VISIBLE);
        }

        return false;
    }
}
