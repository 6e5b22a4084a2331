/*
 * Broadcasts load outcomes to every registered WeatherObserver in registration order. Each call
 * holds the observer list's lock throughout, so an observer that registers or unregisters from a
 * callback changes the list mid-iteration.
 */
package weather.ui;

import android.database.Observable;

public class WeatherObservable extends Observable<WeatherObserver> {

    public void notifyLoaded() {
        synchronized(mObservers) {
            for (WeatherObserver listener : mObservers) {
                listener.onLoaded();
            }
        }
    }

    public void notifyFailed() {
        synchronized(mObservers) {
            for (WeatherObserver listener : mObservers) {
                listener.onFailed();
            }
        }
    }

    public void notifyCancelled() {
        synchronized(mObservers) {
            for (WeatherObserver listener : mObservers) {
                listener.onCancelled();
            }
        }
    }
}
