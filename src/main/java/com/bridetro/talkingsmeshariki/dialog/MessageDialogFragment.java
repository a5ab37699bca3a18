/*
 * Setters store the message and an optional count in fields that onCreateView reads once, so both
 * must be set before the view is built.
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
 * A message with an OK button that dismisses it. When a count is set, it fills the message's
 * format.
 */
public class MessageDialogFragment extends DialogFragment {

    private int messageResId;
    /**
     * Boxed so that null can mean no count was set; zero is still a real count and gets formatted
     * in.
     */
    private Integer count;

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        if (count == null) {
            message.setText(messageResId);
        } else {
            // Example: a message with a %d placeholder and a count of 3 shows the text with 3 in
            // its place.
            message.setText(getString(messageResId, count));
        }
        view.findViewById(R.id.btnDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
