/*
 * Refreshes home-screen widgets for the widget ids passed in the work input. For each id, the
 * widget's provider class is looked up through AppWidgetManager and mapped to a type code via
 * providerTypes. buildViews turns that code into RemoteViews, which are pushed to the widget; if
 * the push throws, the views are rebuilt with decreaseIcons set and pushed once more. Ids whose
 * provider class is not in the map are handed to ForecaWeatherAppWidgetProvider.startUpdateService
 * instead. A Firebase Analytics event is logged for each widget that reaches the build step.
 */
package com.syvanex.forecaweather.workers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvanex.forecaweather.appwidget.ForecaWeatherAppWidgetProvider;
import com.syvanex.forecaweather.appwidget.ForecastWidgetProvider;
import com.syvanex.forecaweather.appwidget.Hor4x1Provider;
import com.syvanex.forecaweather.appwidget.QuarteAppWidgetProvider;
import com.syvanex.forecaweather.appwidget.SmallAppWidgetProvider;
import com.syvanex.forecaweather.appwidget.TinyAppWidgetProvider;
import com.syvanex.forecaweather.util.AppLog;

import java.util.HashMap;

public class AppWidgetWorker extends Worker {

    /**
     * These constants are declared above providerTypes, so static initialization assigns them
     * first and the getters called in its initializer return real names rather than null.
     */
    public final static String hor4x1ProviderClass = Hor4x1Provider.class.getName();
    public final static String quarteProviderClass = QuarteAppWidgetProvider.class.getName();
    public final static String smallProviderClass = SmallAppWidgetProvider.class.getName();
    public final static String tinyProviderClass = TinyAppWidgetProvider.class.getName();

    /**
     * Keys are fully qualified names from Class.getName(), so they match
     * info.provider.getClassName(). The values are the type codes given to buildViews. A provider
     * missing from this map is never updated.
     */
    public final static HashMap<String, Integer> providerTypes = new HashMap<String, Integer>() {{
        put(getHor4x1ProviderClass(), 0);
        put(getQuarteProviderClass(), 1);
        put(getSmallProviderClass(), 2);
        put(getTinyProviderClass(), 3);
    }};

    @NonNull
    public Context context;
    /**
     * Null when the input Data has no int array under KEY_APP_WIDGET_IDS; updateWidgetsNow then
     * returns without doing anything.
     */
    public int[] appWidgetIds;

    public AppWidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        appWidgetIds = params.getInputData().getIntArray(ForecastWidgetProvider.KEY_APP_WIDGET_IDS);
    }

    public static String getHor4x1ProviderClass() {
        return hor4x1ProviderClass;
    }

    public static String getQuarteProviderClass() {
        return quarteProviderClass;
    }

    public static String getSmallProviderClass() {
        return smallProviderClass;
    }

    public static String getTinyProviderClass() {
        return tinyProviderClass;
    }

    /**
     * Codes 0 through 3 all delegate to Hor4x1Provider.buildWidgetViews and pass the code on as
     * its last argument. Any other code leaves views null, and updateWidgetsNow skips the push for
     * a null result.
     */
    public static RemoteViews buildViews(Context context, int type, int appWidgetId, boolean decreaseIcons) {
        RemoteViews views = null;
        ContentResolver resolver = context.getContentResolver();
        switch (type) {
            case 0:
                views = Hor4x1Provider.buildWidgetViews(context, resolver, appWidgetId, decreaseIcons, type);
                break;
            case 1:
                views = Hor4x1Provider.buildWidgetViews(context, resolver, appWidgetId, decreaseIcons, type);
                break;
            case 2:
            case 3:
                views = Hor4x1Provider.buildWidgetViews(context, resolver, appWidgetId, decreaseIcons, type);
                break;
        }
        return views;
    }

    /**
     * Logs the call and then runs updateWidgetsNow synchronously on the caller's thread.
     */
    public static void updateWidgets(Context context, int[] appWidgetIds) {
        AppLog.logDebug(AppWidgetWorker.class, "");
        updateWidgetsNow(context, appWidgetIds);
    }

    public static void updateWidgetsNow(Context context, int[] appWidgetIds) {
        AppLog.logDebug(AppWidgetWorker.class, "");
        // A null or empty id array is a no-op, so a worker started without ids still succeeds.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null)
            return;

        for (int appWidgetId : appWidgetIds) {
            // Returns null for an id that has no bound widget; such ids are skipped silently.
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
            AppLog.logDebug(AppWidgetWorker.class, "appWidgetId=" + appWidgetId + ", info=" + String.valueOf(info));
            if (info != null) {
                String className = info.provider.getClassName();
                int providerType;
                // For an unknown class, get() returns null and unboxing it into int throws
                // NullPointerException. The catch hands that id to the old generation's own
                // update path (ForecaWeatherAppWidgetService), which skips classes it doesn't build.
                try {
                    providerType = providerTypes.get(className);
                } catch (Exception e) {
                    ForecaWeatherAppWidgetProvider.startUpdateService(context, new int[] { appWidgetId });
                    continue;
                }
                // This strips the package for the analytics event name. For example,
                // "com.syvanex.forecaweather.appwidget.Hor4x1Provider" becomes
                // "Hor4x1Provider", and the event is "Widget_Hor4x1Provider_Update".
                String[] parts = className.split("\\.");
                if (parts.length > 0)
                    className = parts[parts.length - 1];
                FirebaseAnalytics.getInstance(context).logEvent(String.format("Widget_%s_Update", className), null);
                AppLog.logDebug(AppWidgetWorker.class, String.format("%s buildViews()", className));

                // The first attempt uses normal icons; decreaseIcons is switched to true only
                // after updateAppWidget throws.
                boolean decreaseIcons = false;
                RemoteViews remoteViews = buildViews(context, providerType, appWidgetId, decreaseIcons);
                if (remoteViews != null) {
                    AppLog.logDebug(AppWidgetWorker.class, "Update widget " + appWidgetId);

                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        AppLog.logDebug(AppWidgetWorker.class, "Widget " + appWidgetId + " has been updated");
                    } catch (Exception e) {
                        AppLog.logException(AppWidgetWorker.class, e);
                        AppLog.log(AppWidgetWorker.class, "Unable to update widget " + className);
                        AppLog.log(AppWidgetWorker.class, "Trying to decrease icons size");

                        // The single retry rebuilds the views with smaller icons. If this second
                        // push also throws, the error is only logged and the loop moves on to the
                        // next id.
                        decreaseIcons = true;
                        remoteViews = buildViews(context, providerType, appWidgetId, decreaseIcons);

                        try {
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                            AppLog.logDebug(AppWidgetWorker.class, "Widget " + appWidgetId + " has been updated with decreased icons");
                        } catch (Exception ex) {
                            AppLog.logWarning(AppWidgetWorker.class, ex.getLocalizedMessage());
                            AppLog.logException(AppWidgetWorker.class, ex);
                        }
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLog.logDebug(getClass(),"");
        updateWidgets(context, appWidgetIds);
        // Reports success no matter how many widgets failed, because every failure is caught and
        // logged inside updateWidgetsNow.
        return Result.success();
    }

}
