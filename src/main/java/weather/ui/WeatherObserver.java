/*
 * No-op base, so subclasses override only the callbacks they need.
 */
package weather.ui;

public class WeatherObserver {

    public void onLoaded() {}

    public void onFailed() {}

    public void onCancelled() {}
}
