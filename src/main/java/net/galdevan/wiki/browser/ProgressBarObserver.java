/*
 * Turns a PageData's status and byte progress into a percentage and shows it by padding the right
 * side of an image, so only the finished share of its width is drawn. bind chooses which PageData
 * is observed and computes the value at once; every later notification computes it again. A value
 * equal to the last one is dropped, and the view change is posted with runOnUiThread. While the
 * percentage is above zero, an attached scroll hider is also told to stay pinned.
 */
package net.galdevan.wiki.browser;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

import net.galdevan.wiki.AppSettings;
import net.galdevan.wiki.R;
import net.galdevan.wiki.color.ActionBarScrollHider;
import net.galdevan.wiki.page.PageData;
import net.galdevan.wiki.page.PageTitle;

/**
 *
 *   Observes the progress status of the PageData object, and updates the view's progress bar accordingly.
 */
public class ProgressBarObserver implements Observer {

    /**
     * Stays null until bind, and updateProgress reads it, so bind must be called before any
     * update.
     */
    PageData observable = null;
    View view;
    Activity activity;

    private ActionBarScrollHider listener = null;
    /**
     * Starts at -1 so the first computed value, even 0, passes the equality check in setProgress.
     */
    int progress = -1;

    public ProgressBarObserver(ImageView progressBar, Activity activity) {
        this.view = progressBar;
        this.activity = activity;
        if (AppSettings.isDarkTheme()) {
            progressBar.setImageResource(R.drawable.browndark_progress_primary_holo_dark);
            progressBar.setBackgroundResource(R.drawable.brownlight_modified_progress_bg_holo_light);
        } else {
            progressBar.setImageResource(R.drawable.brownlight_progress_primary_holo_light);
            progressBar.setBackgroundResource(R.drawable.brownlight_modified_progress_bg_holo_light);
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        updateProgress();
    }

    public void setListener(ActionBarScrollHider listener) {
        this.listener = listener;
    }
    private void setProgress(int progress) {
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar shows only for a value above zero and once the view has been laid out
                // with a width above zero.
                view.setVisibility(ProgressBarObserver.this.progress > 0 && view.getWidth() > 0 ? View.VISIBLE : View.INVISIBLE);

                if (view instanceof ImageView) {
                    // The right padding hides the unfinished part: with a 300 px wide view at 50%,
                    // floor(0.5 × 300) = 150 px is padded away.
                    int imageWidth = (int)Math.floor((1.0 - ProgressBarObserver.this.progress / 100.0) * view.getWidth());
                    view.setPadding(0, 0, imageWidth, 0);
                }

                if (listener != null) {
                    // The scroll hider stays pinned while loading is under way and is released
                    // when the value falls to 0.
                    listener.setPinned(ProgressBarObserver.this.progress > 0);
                }
            }

        });
    }

    private void updateProgress() {
        // Status 0 gives 2%. Status 2 starts at 30% and every other status at 5%, then climbs
        // toward 100% by progress/500000, capped at 1. For status 2 with progress 250000: 0.3 +
        // 0.7 × 0.5 = 0.65, which becomes 65.
        float progress = 0.05f;

        switch (observable.status) {
            case 0:
                progress = 0.02f;
                break;
            case 2:
                progress = 0.3f;
                // falls through
            default:
                progress += (1.f - progress) * Math.min(1, observable.progress / 500000.0f);
        }

        // Statuses 3 and 4 override the computed value with 0, which hides the bar.
        if (observable.status == 3 || observable.status == 4) {
            progress = 0.0f;
        }
        // The cast truncates, so 0.659 becomes 65.
        setProgress((int)(progress * 100));
    }

    public void bind(PageTitle title, PageData data) {
        // A null data leaves the current binding and the shown progress unchanged.
        if (data == null) return;
        // Binding the same PageData again keeps the existing registration and only recomputes.
        if (observable == null || data != observable) {
            if (observable != null) {
                observable.deleteObserver(this);
            }
            observable = data;
            observable.addObserver(this);
        }
        updateProgress();
    }
}
