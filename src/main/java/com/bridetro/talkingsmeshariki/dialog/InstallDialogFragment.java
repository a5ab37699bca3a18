/*
 * Mirrors the state kept by the InstallManager singleton: the fragment registers as its listener
 * in onStart, stores each reported state and percent in fields, and redraws through updateViews.
 * It must be created through show, because onCreate reads the mode from the arguments bundle that
 * show supplies. The retry button restarts the installation from here, and a successful finish
 * clears the listener, closes the dialog and replaces the activity with a fresh instance.
 */
package com.bridetro.talkingsmeshariki.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.TalkingSmesharikiActivity;
import com.bridetro.talkingsmeshariki.install.InstallListener;
import com.bridetro.talkingsmeshariki.install.InstallManager;
import com.bridetro.talkingsmeshariki.install.InstallState;
import com.bridetro.talkingsmeshariki.utils.Logger;

/**
 * The install screen over the main activity: download and unpack progress (mode 0), or the error
 * with a retry button (mode 1). Once the content is installed the main activity is started again,
 * since it builds the scene only in onCreate.
 */
public class InstallDialogFragment extends DialogFragment implements InstallListener, View.OnClickListener {

    private static final String TAG = InstallDialogFragment.class.getSimpleName();
    private static final String ARG_MODE = "mode";

    private static final int MODE_PROGRESS = 0;
    private static final int MODE_ERROR = 1;

    private int mode;
    /**
     * Starts as a download at zero percent until the manager reports otherwise.
     */
    private InstallState state = InstallState.DOWNLOADING;
    private int progress;

    public static InstallDialogFragment show(FragmentManager manager, int mode) {
        InstallDialogFragment dialog = new InstallDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        dialog.setArguments(args);
        // Back and outside taps cannot close it; only onFinished dismisses it.
        dialog.setCancelable(false);
        dialog.show(manager, TAG);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        mode = getArguments().getInt(ARG_MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_install, container, false);
        view.findViewById(R.id.install_retry).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity drops the listener when it stops, and shows this dialog without one while
        // an install already runs: listen again, and catch up on what happened meanwhile.
        InstallManager installManager = InstallManager.getInstance(getActivity());
        installManager.setListener(this);
        // An error that happened while nobody listened is not reported again, so it is read from
        // the manager here.
        if (installManager.getState() == InstallState.ERROR) {
            mode = MODE_ERROR;
        } else if (installManager.getState() == InstallState.IDLE && installManager.isInstalled()) {
            // The install completed while the dialog was stopped: take the success path now and
            // skip updateViews, since the dialog is being dismissed.
            onFinished(TAG, false);
            return;
        }
        updateViews();
    }

    private void updateViews() {
        View view = getView();
        // Callbacks can arrive before onCreateView or after the view is gone; then only the fields
        // change, and the next call with a view shows them.
        if (view == null) {
            return;
        }
        TextView message = (TextView) view.findViewById(R.id.install_message);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.install_progress);
        View retry = view.findViewById(R.id.install_retry);
        if (mode == MODE_ERROR) {
            message.setText(R.string.install_error);
            progressBar.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
        } else {
            // The percent fills the chosen string's format; for example, progress 40 during
            // UNPACKING shows install_unpacking formatted with 40.
            message.setText(getString(state == InstallState.UNPACKING ? R.string.install_unpacking : R.string.install_downloading, progress));
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            retry.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.install_retry) {
            InstallManager installManager = InstallManager.getInstance(getActivity());
            // Fields are reset before the restart, so the dialog shows a fresh download at zero
            // even before the first progress callback.
            mode = MODE_PROGRESS;
            state = InstallState.DOWNLOADING;
            progress = 0;
            updateViews();
            installManager.setListener(this);
            // Passes hasDownloadedArchive's answer on to the new run.
            installManager.startInstallation(installManager.hasDownloadedArchive());
        }
    }

    @Override
    public void onError(String tag) {
        Logger.warn(TAG, "onError");
        mode = MODE_ERROR;
        updateViews();
    }

    @Override
    public void onStateProgress(String tag, InstallState state, int progress) {
        this.state = state;
        this.progress = progress;
        updateViews();
    }

    @Override
    public void onFinished(String tag, boolean cancelled) {
        Logger.verboseFormatted(TAG, "onFinished: cancelled=%b", cancelled);
        // A cancelled install leaves the dialog as it is.
        if (!cancelled) {
            Activity activity = getActivity();
            // Cleared first, so the manager does not call back into this fragment once its
            // activity has finished.
            InstallManager.getInstance(activity).setListener(null);
            dismiss();
            activity.finish();
            activity.startActivity(new Intent(activity, TalkingSmesharikiActivity.class));
        }
    }
}
