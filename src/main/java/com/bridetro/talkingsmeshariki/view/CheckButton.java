/*
 * Image button that holds a checked flag and shows it through its background drawable.
 * startBlinking posts a BlinkTask that alternates the drawables, and stopBlinking cancels it and
 * restores the drawable that matches the flag.
 */
package com.bridetro.talkingsmeshariki.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bridetro.talkingsmeshariki.R;

public class CheckButton extends ImageButton {
    boolean checked;
    /**
     * One task per button, so removeCallbacks in stopBlinking cancels the same Runnable that
     * startBlinking posted.
     */
    private Runnable blinkTask = new BlinkTask(this);
    
    public CheckButton(Context context) {
        super(context);
    }
    
    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CheckButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public boolean isChecked() {
        return checked;
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundResource(checked ? R.drawable.btn_track_check : R.drawable.btn_track_uncheck);
    }
    
    public void startBlinking() {
        post(blinkTask);
    }
    
    public void stopBlinking() {
        removeCallbacks(blinkTask);
        setBackgroundResource(checked ? R.drawable.btn_track_check : R.drawable.btn_track_uncheck);
    }
}
