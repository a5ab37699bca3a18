/*
 * Text view that sets the Rotonda Bold asset font in every constructor, so both inflated and
 * code-created instances use it. StrikedTextView builds on it.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotondaBoldTextView extends TextView {
    private void applyFont(Context context) {
        // Loaded once per instance, with nothing cached between views.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Rotonda-Bold.ttf");
        setTypeface(typeFace);
    }
    
    public RotondaBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    public RotondaBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public RotondaBoldTextView(Context context) {
        super(context);
        applyFont(context);
    }
}
