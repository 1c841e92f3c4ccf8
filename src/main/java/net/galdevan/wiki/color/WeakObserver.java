/*
 * Forwards Observable notifications on the calling thread to an observer that it holds only
 * weakly. The first time it finds that observer collected, it unregisters itself from the
 * Observable.
 */
package net.galdevan.wiki.color;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class WeakObserver implements Observer {

    WeakReference<Observer> observerRef;

    public WeakObserver(Observer o) {
        observerRef = new WeakReference<>(o);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observerRef == null) {
            observable.deleteObserver(this);
        }

        Observer observer = observerRef.get();

        if (observer == null) {
            observable.deleteObserver(this);
        } else {
            observer.update(observable, data);
        }
    }
}
