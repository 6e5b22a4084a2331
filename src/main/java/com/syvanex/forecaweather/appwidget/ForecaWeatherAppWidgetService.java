/*
 * Runs widget refreshes on one background thread, fed by the shared WidgetUpdateQueue state (lock,
 * threadRunning, updateRequested, pending ids). Each start spawns a worker only if none is marked
 * running. The worker loops: under the lock it checks and clears the request flag and takes the
 * pending ids, then, outside the lock, rebuilds each widget through its provider's static builder
 * and pushes the views. When a pass finds no request, it releases the queue's wake lock and stops
 * the service.
 */
package com.syvanex.forecaweather.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.util.AppLog;

public class ForecaWeatherAppWidgetService extends Service implements Runnable {

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    // The check and the set of threadRunning happen under the same lock the worker uses, so two
    // starts arriving together cannot both spawn a worker.
    synchronized (WidgetUpdateQueue.lock) {
      if (!WidgetUpdateQueue.threadRunning) {
        AppLog.log(getClass(), "No thread running, so starting new one");
        WidgetUpdateQueue.threadRunning = true;
        new Thread(this).start();
      }
    }
  }

  @Override
  public void run() {
    while (true) {
      int[] appWidgetIds;
      synchronized (WidgetUpdateQueue.lock) {
        // Reading and clearing the flag and taking the ids in one locked step means a request that
        // arrives while updateAppWidgets runs sets the flag again and causes one more pass instead
        // of being lost.
        if (!WidgetUpdateQueue.updateRequested) {
          AppLog.log(getClass(), "No requested update or expired wakelock, bailing");
          // The wake lock is released and the service stopped only from here, once a pass finds
          // nothing requested.
          WidgetUpdateQueue.releaseWakeLock();
          stopSelf();
          return;
        }
        WidgetUpdateQueue.updateRequested = false;
        appWidgetIds = WidgetUpdateQueue.takePendingIds();
      }

      AppLog.log(getClass(), "Processing requested update appWidgetIds=" + appWidgetIds);
      updateAppWidgets(this, appWidgetIds);
    }
  }

  /**
   * Looks up each id's provider info, matches the provider class name against the known provider
   * classes and calls that provider's builder; ids with no info or an unmatched class are skipped.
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
      // String.valueOf turns missing info into the text "null", so the log line is still built
      // before the null check.
      String info = String.valueOf(appWidgetProviderInfo);
      AppLog.log(ForecaWeatherAppWidgetService.class, "appWidgetId=" + appWidgetId + ", info=" + info);
      if (appWidgetProviderInfo != null) {
        String className = appWidgetProviderInfo.provider.getClassName();
        AppLog.log(ForecaWeatherAppWidgetService.class, className + " buildViews()");
        if (className.equals(FullAppWidgetProvider.class.getName())) {
          remoteViews = FullAppWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(HalfVerticalAppWidgetProvider.class.getName())) {
          remoteViews = HalfVerticalAppWidgetProvider.createViews(context, contentResolver, appWidgetId);
        } else if (className.equals(Hor4x1Provider.class.getName())) {
          remoteViews = Hor4x1Provider.buildWidgetViews(context, contentResolver, appWidgetId, false, 0);
        } else if (className.equals(IntermediateAppWidgetProvider.class.getName())) {
          remoteViews = IntermediateAppWidgetProvider.buildRemoteViews(context, contentResolver, appWidgetId);
        } else if (className.equals(MediumAppWidgetProvider.class.getName())) {
          remoteViews = MediumAppWidgetProvider.buildViews(context, contentResolver, appWidgetId);
        } else if (className.equals(QuarteAppWidgetProvider.class.getName())) {
          // Quarte, Small and Tiny share Hor4x1Provider's builder; the type selects between them.
          remoteViews = Hor4x1Provider.buildWidgetViews(context, contentResolver, appWidgetId, false, 1);
        } else if (className.equals(HalfAppWidgetProvider.class.getName())) {
          remoteViews = HalfAppWidgetProvider.buildRemoteViews(context, contentResolver, appWidgetId);
        } else if (className.equals(ChartAppWidgetProvider.class.getName())) {
          remoteViews = ChartAppWidgetProvider.buildWidgetViews(context, contentResolver, appWidgetId);
        } else if (className.equals(SmallAppWidgetProvider.class.getName())) {
          remoteViews = Hor4x1Provider.buildWidgetViews(context, contentResolver, appWidgetId, false, 2);
        } else if (className.equals(TinyAppWidgetProvider.class.getName())) {
          remoteViews = Hor4x1Provider.buildWidgetViews(context, contentResolver, appWidgetId, false, 3);
        }

        // A builder may return null, in which case the widget keeps its current views.
        if (remoteViews != null) {
          appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
      }
    }
  }
}
