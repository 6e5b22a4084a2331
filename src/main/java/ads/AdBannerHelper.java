package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syvanex.forecaweather.util.AppLog;

/**
 * Places the banner of a screen and loads it; the screens call it from onCreate, onResume and
 * their Back/Home handling.
 */
public class AdBannerHelper {

    public AdBannerHelper(Activity activity) {
        AppLog.logDebug(AdBannerHelper.class, "");
    }

    /**
     * Adds a banner for adUnitId at the end of the container with the given id. Returns null when
     * the layout has no such container.
     */
    public static AdView createAdView(Activity activity, int containerId, String adUnitId) {
        AppLog.logDebug(AdBannerHelper.class, "");
        ViewGroup container = activity.findViewById(containerId);
        if (container == null) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        return adView;
    }

    /**
     * Loads a new ad into the banner; a screen without a banner passes null.
     */
    public void refreshAd(AdView adView, Activity activity) {
        AppLog.logDebug(AdBannerHelper.class, "");
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Back and Home end here, since the screens consume those keys: the activity is finished.
     */
    public void handleExit(boolean finish, Activity activity) {
        AppLog.logDebug(AdBannerHelper.class, "");
        if (finish) {
            activity.finish();
        }
    }
}
