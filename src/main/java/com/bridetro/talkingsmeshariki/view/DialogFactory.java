/*
 * Builds cancelable fullscreen translucent dialogs from layouts and wires their buttons to
 * listeners in this package. The prompt dialog's OK button removes managed dialog 15 from the
 * activity. The refill dialog's cancel button dismisses the dialog itself, while its OK button
 * removes managed dialog 14 and launches a refill for the given offer.
 */
package com.bridetro.talkingsmeshariki.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.bridetro.talkingsmeshariki.CoinRefillActivity;
import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.coins.CoinOffer;
import com.bridetro.talkingsmeshariki.coins.RefillManager;
import com.bridetro.talkingsmeshariki.dialog.FullscreenDialog;

public class DialogFactory {

    public static Dialog createPromptDialog(Activity context, Bundle args) {
        final FullscreenDialog d = new FullscreenDialog(
                context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        final View contentView = LayoutInflater.from(context).inflate(R.layout.ui_dialog_error, null, false);
        d.setContentView(contentView);
        // Cancelable, so the back key also closes the dialog, and in that case no listener of this
        // package runs.
        d.setCancelable(true);
        
        final Button button = (Button) contentView.findViewById(R.id.okButton);
        button.setOnClickListener(new RemoveDialogListener(context));
        return d;
    }
    
    public static Dialog createRefillDialog(CoinRefillActivity context, CoinOffer offer, RefillManager refillManager) {
        final FullscreenDialog d = new FullscreenDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        final View contentView = LayoutInflater.from(context).inflate(R.layout.ui_dialog_refill, null, false);
        d.setContentView(contentView);
        d.setCancelable(true);
        
        final Button button = (Button) contentView.findViewById(R.id.okButton);
        final Button buttonCancel = (Button) contentView.findViewById(R.id.cancelButton);
        
        // Dismiss only hides this dialog instance and does not clear the activity's managed-dialog
        // record the way removeDialog does.
        buttonCancel.setOnClickListener(new DismissDialogListener(d));
                
        button.setOnClickListener(new RefillClickListener(context, offer, refillManager));
        return d;
    }

}
