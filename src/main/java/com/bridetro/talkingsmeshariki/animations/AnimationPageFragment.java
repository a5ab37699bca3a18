/*
 * Shows one pager page as a loading image and reports it to a listener by position. Each time the
 * page resumes it hands its image view to the listener, and each time it pauses it tells the
 * listener that position is requested again. The pager fragment uses these two calls to track
 * which page views exist and to decide when a preview starts. With a null listener, both calls do
 * nothing.
 */
package com.bridetro.talkingsmeshariki.animations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridetro.talkingsmeshariki.R;
import com.bridetro.talkingsmeshariki.animation.AnimationDescriptor;

public class AnimationPageFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String logTag = AnimationPageFragment.class.getSimpleName();

    /**
     * May be null, as it is after the no-argument constructor; onResume and onPause then report
     * nothing.
     */
    private final ImageLoadListener pageListener;
    private final AnimationDescriptor animation;
    private final int position;
    // UI
    private ImageView imageView;
    private boolean imageShown = false;

    /**
     * The system re-creates the page this way, without a pager to report to.
     */
    public AnimationPageFragment() {
        this(null, 0, null);
    }

    public AnimationPageFragment(AnimationDescriptor animation, int position, ImageLoadListener pageListener) {
        this.animation = animation;
        this.position = position;
        this.pageListener = pageListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.animation_page_fragment, null);
        imageView = (ImageView) root.findViewById(R.id.ImageView);
        imageView.setImageResource(R.drawable.loading);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the view made in onCreateView. The listener starts a preview only on the first
        // report for the page that is currently shown.
        if (pageListener != null) pageListener.onImageLoaded(position, imageView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears this position on the listener's side, so the next resume counts as a first report
        // again.
        if (pageListener != null) pageListener.onImageRequested(position);
    }
}
