/*
 * Rotonda Bold text view that also draws a line through its text. Each constructor adds the flag
 * after the parent has set the font.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

public class StrikedTextView extends RotondaBoldTextView {
    private void strikeThrough() {
        // OR-ing keeps the paint flags already set instead of replacing them.
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    
    public StrikedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strikeThrough();
    }

    public StrikedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strikeThrough();
    }

    public StrikedTextView(Context context) {
        super(context);
        strikeThrough();
    }
}
