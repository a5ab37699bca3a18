/*
 * The message id lives in the arguments bundle, so the text survives when the framework recreates
 * the fragment.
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
 * A progress dialog with a text, up until its owner removes it.
 */
public class TextDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * Empty constructor the framework uses for re-creation, when it restores the saved arguments;
     * code that creates the dialog itself uses the id constructor, which is what puts the
     * arguments in place.
     */
    public TextDialogFragment() {
    }

    public TextDialogFragment(int messageResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageResId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // No back-key or outside-touch dismissal.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_text, container, false);
        ((TextView) view.findViewById(R.id.dialog_text)).setText(getArguments().getInt(ARG_MESSAGE));
        return view;
    }
}
