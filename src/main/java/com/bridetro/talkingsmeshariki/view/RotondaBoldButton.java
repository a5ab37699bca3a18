/*
 * Button that applies the Rotonda Bold font from the app's assets in each of its constructors. It
 * therefore gets the font whether it is created in code or inflated from an XML layout.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RotondaBoldButton extends Button {
    private void applyFont(Context context) {
        // A new Typeface is loaded from the asset for every instance.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Rotonda-Bold.ttf");
        setTypeface(typeFace);
    }
    
    public RotondaBoldButton(Context context) {
        super(context);
        applyFont(context);
    }
    
    public RotondaBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }
    
    public RotondaBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }
}
