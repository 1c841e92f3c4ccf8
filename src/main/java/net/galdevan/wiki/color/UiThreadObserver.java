/*
 * Wraps an Observer so that Observable notifications reach it on the UI thread of a given
 * Activity. The wrapped observer is held only weakly, and once it has been collected the next
 * notification removes this wrapper from the Observable instead of forwarding it.
 */
package net.galdevan.wiki.color;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class UiThreadObserver implements Observer {

    WeakReference<Observer> observerRef;
    Activity activity;

    public UiThreadObserver(Observer o, Activity activity) {
        observerRef = new WeakReference<>(o);
        this.activity = activity;
    }

    /**
     * Observer and arguments are captured as finals, so the posted Runnable holds the observer
     * strongly until it runs.
     */
    private void notifyOnUiThread(final Observer o, final Observable observable, final Object data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                o.update(observable, data);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observerRef == null)
            observable.deleteObserver(this);

        Observer observer = observerRef.get();

        if (observer == null) {
            observable.deleteObserver(this);
        } else {
            notifyOnUiThread(observer, observable, data);
        }
    }
}
