/*
 * Set the message resource on the instance, then show it; onCreateView puts that text into the
 * info layout.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;

/**
 * A message without buttons, up until its owner dismisses it.
 */
public class InfoDialogFragment extends DialogFragment {

    /**
     * Held in a field only, so it has to be set before the view is created.
     */
    private int messageResId;

    public void setMessage(int messageResId) {
        this.messageResId = messageResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Turns off back-key and outside-touch dismissal, so only a dismiss call from the owning
        // code closes it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info, container, false);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(messageResId);
        return view;
    }
}
