/*
 * The caller sets the message and both listeners on the instance, then shows it; onCreateView
 * reads those fields once to fill the layout and wire the two buttons.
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
 * A yes/no question. Its buttons (btnDialogPositive, btnDialogNegative) go to the listeners
 * given, which tell them apart by id and dismiss the dialog.
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Kept only in fields, not in the arguments bundle, so the setters must run on this instance
     * before its view is created.
     */
    private int messageResId;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public void setMessage(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        this.negativeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window title so the layout holds only the message and the buttons.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(messageResId);
        // A listener left unset is passed as null, which leaves that button with no click action.
        view.findViewById(R.id.btnDialogPositive).setOnClickListener(positiveListener);
        view.findViewById(R.id.btnDialogNegative).setOnClickListener(negativeListener);
        return view;
    }
}
