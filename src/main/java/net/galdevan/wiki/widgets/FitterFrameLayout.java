/*
 * Sizes a frame layout to the bottom inset of the activity's SystemWindowFitter, which it finds by
 * view id, and measures again whenever the fitter reports a change through its observable. The
 * context must be an Activity, and the fitter must already be in that activity's view hierarchy
 * when this view is built, or no observer is registered.
 */
package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.R;
import net.galdevan.wiki.color.WeakObserver;

public class FitterFrameLayout extends FrameLayout implements Observer {
    public FitterFrameLayout(Context context) {
        super(context);
        observeFitter();
    }

    private void observeFitter() {
        Activity activity = ((Activity)getContext());
        SystemWindowFitter fitter = (SystemWindowFitter)activity.findViewById(R.id.systemwindowfitter);
        if (fitter != null) fitter.changeObservable.addObserver(new WeakObserver(this));
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        Activity activity = ((Activity)getContext());
        SystemWindowFitter fitter = (SystemWindowFitter)activity.findViewById(R.id.systemwindowfitter);
        if (fitter == null) return 0;
        int h = Math.max(0, fitter.bottomInset);
        return h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width keeps the normal result, but height ignores heightMeasureSpec and the children: it
        // is the inset clamped at 0, or 0 when no fitter is found.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getSuggestedMinimumHeight();
        setMeasuredDimension(getMeasuredWidth(), h);
    }

    @Override
    public void update(Observable observable, Object data) {
        requestLayout();
    }

}
