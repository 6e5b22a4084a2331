package com.syvanex.forecaweather.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.util.Logger;

/**
 * Refreshes app widgets on one background thread, which drains WidgetUpdateQueue until no update
 * request is left.
 */
public class ForecaWeatherAppWidgetService extends Service implements Runnable {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    // Test and set threadRunning under the queue lock so that starts arriving together spawn only
    // one worker thread.
    synchronized (WidgetUpdateQueue.lock) {
      if (!WidgetUpdateQueue.threadRunning) {
        Logger.log(getClass(), "No thread running, so starting new one");
        WidgetUpdateQueue.threadRunning = true;
        new Thread(this).start();
      }
    }
  }

  @Override
  public void run() {
    // The request flag is cleared and the ids are taken under one lock, so a request queued while
    // widgets are being built causes one more pass instead of being lost.
    while (true) {
      int[] appWidgetIds;
      synchronized (WidgetUpdateQueue.lock) {
        if (!WidgetUpdateQueue.updateRequested) {
          Logger.log(getClass(), "No requested update or expired wakelock, bailing");
          // The wake lock is released and the service stopped only once a pass finds no pending
          // request.
          WidgetUpdateQueue.releaseWakeLock();
          stopSelf();
          return;
        }
        WidgetUpdateQueue.updateRequested = false;
        appWidgetIds = WidgetUpdateQueue.takePendingIds();
      }

      Logger.log(getClass(), "Processing requested update appWidgetIds=" + appWidgetIds);
      updateAppWidgets(this, appWidgetIds);
    }
  }

  /**
   * Null or empty ids do nothing. Ids with no provider info are skipped, and so is an unknown
   * provider class.
   */
  private static void updateAppWidgets(Context context, int[] appWidgetIds) {
    if (appWidgetIds == null || appWidgetIds.length == 0) {
      return;
    }

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    if (appWidgetManager == null) {
      return;
    }

    ContentResolver contentResolver = context.getContentResolver();
    for (int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = null;
      AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
      String info = String.valueOf(appWidgetProviderInfo);
      Logger.log(ForecaWeatherAppWidgetService.class, "appWidgetId=" + appWidgetId + ", info=" + info);
      if (appWidgetProviderInfo != null) {
        String className = appWidgetProviderInfo.provider.getClassName();
        Logger.log(ForecaWeatherAppWidgetService.class, className + " buildViews()");
        if (className.equals(ClassicWidgetProvider.class.getName())) {
          remoteViews = ClassicWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(DetailWidgetProvider.class.getName())) {
          remoteViews = DetailWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(ForecastWidgetProvider.class.getName())) {
          remoteViews = ForecastWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(HourlyWidgetProvider.class.getName())) {
          remoteViews = HourlyWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(MiniWidgetProvider.class.getName())) {
          remoteViews = MiniWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(QuarteAppWidgetProvider.class.getName())) {
          // Quarte and Compact share one builder; the final flag selects between them.
          remoteViews = QuarteAppWidgetProvider.buildViews(context, contentResolver, appWidgetId, true);
        } else if (className.equals(CompactWidgetProvider.class.getName())) {
          remoteViews = QuarteAppWidgetProvider.buildViews(context, contentResolver, appWidgetId, false);
        } else if (className.equals(GraphWidgetProvider.class.getName())) {
          remoteViews = GraphWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(SmallAppWidgetProvider.class.getName())) {
          // Small and Tiny share SmallAppWidgetProvider's builder, with Tiny passing true.
          remoteViews = SmallAppWidgetProvider.buildViews(context, contentResolver, appWidgetId, false);
        } else if (className.equals(TinyAppWidgetProvider.class.getName())) {
          remoteViews = SmallAppWidgetProvider.buildViews(context, contentResolver, appWidgetId, true);
        }

        // When no views were built, the widget keeps what it showed before.
        if (remoteViews != null) {
          appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
      }
    }
  }
}
