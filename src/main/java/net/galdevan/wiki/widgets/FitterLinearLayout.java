/*
 * Reserves vertical space for the system bars in a linear layout: its measured height adds up the
 * status bar and action bar heights reported by the activity's SystemWindowFitter, as chosen by
 * two flags. The fitter is found by view id in the Activity context and is observed from
 * construction on, and each change triggers a new layout.
 */
package net.galdevan.wiki.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.WeakObserver;

public class FitterLinearLayout extends LinearLayout implements Observer {
    public FitterLinearLayout(Context context) {
        super(context);
        observeFitter();
    }

    private void observeFitter() {
        Activity activity = ((Activity) getContext());
        SystemWindowFitter fitter = (SystemWindowFitter) activity.findViewById(R.id.systemwindowfitter);
        if (fitter != null) fitter.changeObservable.addObserver(new WeakObserver(this));
    }



    @Override
    protected int getSuggestedMinimumHeight() {
        Activity activity = ((Activity) getContext());
        SystemWindowFitter fitter = (SystemWindowFitter) activity.findViewById(R.id.systemwindowfitter);
        if (fitter == null) return 0;
        int h = 0;
        // The status bar counts only when it is enabled here and the app setting says it is
        // overlaid; negative heights count as 0, so a status bar of 72 with an action bar of -1
        // gives 72.
        if (statusBarEnabled && AppSettings.isStatusBarOverlaid()) {
                        h = fitter.getLastKnownStatusBarHeight() > 0 ? fitter.getLastKnownStatusBarHeight() : 0;
        }
        if (actionBarEnabled) {
                        h += fitter.getActionBarHeight() > 0 ? fitter.getActionBarHeight() : 0;
        }
        return h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getSuggestedMinimumHeight();
        setMeasuredDimension(getMeasuredWidth(), h);
    }

    @Override
    public void update(Observable observable, Object data) {
        requestLayout();
    }

    /**
     * Both flags start false, so the view is 0 tall until a setter is called, and the setters do
     * not request a layout themselves.
     */
    private boolean actionBarEnabled = false;
    public void setActionBarEnabled(boolean b) {
        actionBarEnabled = b;
    }

    private boolean statusBarEnabled = false;
    public void setStatusBarEnabled(boolean b) {
        statusBarEnabled = b;
    }
}
