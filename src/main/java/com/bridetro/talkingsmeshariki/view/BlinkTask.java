/*
 * Alternates a CheckButton's background between the checked and unchecked drawables every 300 ms.
 * Each run reposts itself, so blinking continues until the callback is removed from the button.
 */
package com.bridetro.talkingsmeshariki.view;

import com.bridetro.talkingsmeshariki.R;

class BlinkTask implements Runnable {
    final CheckButton button;
    private boolean blinkOn;
    
    BlinkTask(CheckButton b) {
        this.button = b;
        this.blinkOn = false;
    }
    
    @Override
    public void run() {
        blinkOn = !blinkOn;
        
        button.setBackgroundResource(blinkOn ? R.drawable.btn_track_check
                : R.drawable.btn_track_uncheck);
        button.postDelayed(this, 300);
    }
}
