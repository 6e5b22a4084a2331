package app.weather;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.appwidget.ForecastWidgetProvider;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.provider.WeatherUpdater;
import com.syvanex.forecaweather.util.AppLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;

public class WidgetUtils {
  /**
   * Column order matters: updateWidgets reads the widget id from index 0 of every cursor built
   * with this projection.
   */
  public static final String[] APP_WIDGET_COLUMNS = {
      "appwidget_id", "appwidget_type"
  };

  public static void showWhatsNewDialog(final Context context) {
    // The dialog appears only while the stored prefs version differs from appVersionCode; the
    // Close button resets it through onWhatsNewClosed, but cancelling with back skips the reset,
    // so the dialog appears again on the next call.
    AppPreferences prefs = AppPreferences.getOrCreate(context);
    // Make sure we have something which needs to be reset
    if (!prefs.getPrefsVersion().equals(AppPreferences.appVersionCode)) {
      // Display WhatsNew dialog
      new AlertDialog.Builder(context).setTitle(context.getString(R.string.whats_new_header))
          .setMessage(context.getString(R.string.whats_new_body)).setCancelable(true)
          .setPositiveButton(R.string.close, (dialog, which) -> onWhatsNewClosed(prefs, dialog, which)).create().show();
    }
  }

  public static void showFormattedToast(Context context, int messageId, Object... args) {
    // The string resource is used as a String.format pattern, so args must match its placeholders
    // in count and type, or format throws.
    Toast.makeText(context, String.format(context.getText(messageId).toString(), args), Toast.LENGTH_LONG).show();
  }

  public static void showToast(Context context, int messageId, boolean longDuration) {
    final Toast toast = Toast.makeText(context, messageId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    toast.show();
  }

  public static float measureTextWidth(Context context, String text, int textSizeResource) {
    Paint paint = new Paint();
    Resources resources = context.getResources();
    // The text size comes from a dimension resource, already converted to pixels, so the measured
    // width is in pixels for the current density.
    paint.setTextSize(resources.getDimension(textSizeResource));
    return paint.measureText(text);
  }

  public static void updateWidgets(Context context, ContentResolver contentResolver, long forecastLocationId) {
    AppLog.logDebug(WidgetUtils.class, "");
    HashSet<Integer> widgetIdsList = new HashSet<>();
    Cursor query;
    // An id of -1 means no particular location, and every widget row is refreshed instead.
    if (forecastLocationId != -1) {
      query = AppWidgetTable.queryByLocation(contentResolver, APP_WIDGET_COLUMNS, forecastLocationId, true);
    } else {
      query = queryWidgetIds(contentResolver);
    }
    if (query != null) {
      // Rewinding to before the first row makes the moveToNext loop start at row 0 whatever
      // position the cursor was left at.
      query.moveToPosition(-1);
      while (query.moveToNext()) {
        // The HashSet drops duplicate ids, so a widget listed twice is updated once; its iteration
        // order is unspecified, so the array order is too.
        widgetIdsList.add(query.getInt(0));
      }
      query.close();
    }
    int count = widgetIdsList.size();
    // When no widget matches, the provider is not called at all.
    if (count > 0) {
      int[] appWidgetIds = new int[count];
      Iterator<Integer> iterator = widgetIdsList.iterator();
      for (int i = 0; i < count; i++) {
        appWidgetIds[i] = iterator.next();
      }
      ForecastWidgetProvider.performUpdate(context, appWidgetIds);
    }
  }

  public static void appendTemperatureUnit(StringBuilder sb, int tempUnit) {
    // Unit 0 is Fahrenheit; any other value gives "C".
    sb.append(tempUnit == 0 ? "F" : "C");
  }

  /**
   * @return true if something was appended
   */
  public static boolean appendDateTime(Context context, StringBuilder sb, long dateTimeMs, long tzOffset, int flags) {
    // Returns false when the date is unset (zero or negative), or when flag 0x4 is set but neither
    // the week day nor the day segment was requested.
    boolean weekDayAdded = false;
    if (dateTimeMs <= 0) {
      return false;
    }

    // Adding the offset and then formatting as UTC shows the location's local wall-clock time,
    // whatever the device time zone is.
    long time = dateTimeMs + tzOffset;
    final Time resultTime = new Time("UTC");
    resultTime.isDst = 0;
    resultTime.gmtoff = 0;
    resultTime.set(time);

    boolean result = true;
    // 0x4: show week day and/or day segment instead of a formatted date
    if ((flags & 0x4) != 0) {
      int hours = resultTime.hour;
      // 0x80: show week day
      if ((flags & 0x80) != 0) {
        // substract one day if 6:00 AM > hour >= 0:00 AM
        if (hours < 6) {
          // Hours before 6 count as the night of the previous day. For example, Tuesday 03:00 with
          // flags 0x4|0x80|0x40 gives "Tuesday" minus one day, so "Monday" plus the night segment;
          // normalize carries the decrement across month boundaries.
          resultTime.monthDay--;
          resultTime.normalize(false);
        }
        // 0x100: abbreviated week day
        if ((flags & 0x100) != 0) {
          sb.append(resultTime.format("%a"));
        } else {
          sb.append(resultTime.format("%A"));
        }
        weekDayAdded = true;
      }
      // 0x40: show day segment
      if ((flags & 0x40) != 0) {
        if (weekDayAdded) {
          sb.append(" ");
        }
        // Uses the hour read before the day shift, so the segment still reflects the real hour.
        sb.append(getDaySegment(context, hours));
      } else {
        result = weekDayAdded;
      }
    } else {
      // FORMAT_UTC is required because time already includes the offset; formatting in the device
      // zone would apply a second shift.
      int formatFlags = DateUtils.FORMAT_UTC;
      if ((flags & 0x80) != 0) {
        formatFlags |= DateUtils.FORMAT_SHOW_WEEKDAY;
      }
      if ((flags & 0x100) != 0) {
        formatFlags |= DateUtils.FORMAT_ABBREV_WEEKDAY;
      }

      // 0x8: show date without year, 0x200: abbreviated month
      if ((flags & 0x8) != 0) {
        formatFlags |= (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        if ((flags & 0x200) != 0) {
          formatFlags |= DateUtils.FORMAT_ABBREV_MONTH;
        }
      }

      // 0x400: show time
      if ((flags & 0x400) != 0) {
        // NO_NOON and NO_MIDNIGHT keep 12:00 and 00:00 as clock times rather than words.
        formatFlags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT;
      }
      sb.append(DateUtils.formatDateTime(context, time, formatFlags));
    }

    return result;
  }

  public static void appendTemperature(StringBuilder sb, double tmp, boolean metric, boolean useCelcius, int tempUnit) {
    // The unit letter is added only after a real value was written, so a missing temperature
    // leaves sb untouched.
    if (appendDegrees(sb, toDisplayTemperature(tmp, tempUnit, metric))) {
      if (useCelcius) {
        appendTemperatureUnit(sb, tempUnit);
      }
    }
  }

  public static boolean appendDegrees(StringBuilder sb, int temp) {
    boolean result = false;
    // Integer.MIN_VALUE is the missing-value marker produced by toDisplayTemperature.
    if (temp != Integer.MIN_VALUE) {
      sb.append(temp).append("\u00B0");
      result = true;
    }
    return result;
  }

  public static void closeQuietly(Closeable c) {
    if (c != null) {
      // An IOException on close is logged and swallowed, so callers can use this in finally blocks
      // without masking an earlier exception.
      try {
        c.close();
      } catch (IOException e) {
        AppLog.logWarning(WidgetUtils.class, e.getLocalizedMessage());
        AppLog.logException(WidgetUtils.class, e);
      }
    }
  }

  public static View createTabView(final Context context, int tabLayoutId, final TabWidget tabBar, final CharSequence label) {
    LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    // Inflating with attachToRoot false uses tabBar's layout params but leaves adding the view to
    // the caller.
    View tabView = inflater.inflate(tabLayoutId, tabBar, false);

    Drawable bg = tabView.getBackground();
    if (bg != null) {
      bg.setDither(true);
    }

    // The layout passed in must contain a TextView with id tab_title, or the cast or setText
    // fails.
    final TextView tv = (TextView) tabView.findViewById(R.id.tab_title);
    tv.setText(label);

    return tabView;
  }

  public static String formatObtainedTime(Context context, long updateTime) {
    StringBuilder sb = new StringBuilder(context.getString(R.string.cc_obrained_at));

    long now = System.currentTimeMillis();
    // A time in the future is clamped to zero age, so it reads as just obtained.
    long ago = updateTime < now ? now - updateTime : 0;
    long diffMins = ago / 60000;
    long hours = diffMins / 60;
    // For example, 125 minutes ago gives hours 2 and mins 5, producing the plural hour
    // abbreviation, then " 5" with the minute abbreviation, then the "ago" string.
    long mins = diffMins - 60 * hours;
    if (hours > 0) {
      sb.append(hours);
      if (hours == 1) {
        // Hour
        sb.append(context.getString(R.string.hour_abbr));
      } else {
        // Hours
        sb.append(context.getString(R.string.hours_abbr));
      }
      if (mins > 0) {
        sb.append(" ").append(mins).append(context.getString(R.string.minutes_abbr));
      }
    } else {
      // Under one hour the minute count and its abbreviation are separated by a space, unlike the
      // hour branch; an age under a minute appends no number and takes the "now" string.
      if (mins > 0) {
        sb.append(mins).append(" ").append(context.getString(R.string.minutes_abbr));
      }
    }
    sb.append(" ");
    if (hours > 0 || mins > 0) {
      sb.append(context.getString(R.string.cc_obrained_ago));
    } else {
      sb.append(context.getString(R.string.cc_obrained_now));
    }

    return sb.toString();
  }

  public static boolean deleteAndRefresh(Context context, ContentResolver contentResolver, long locationId) {
    // Notification and widget refresh happen only after the delete reports success.
    boolean result = ForecastLocationTable.deleteLocation(contentResolver, locationId);
    if (result) {
      // Refresh the temperature notification
      WeatherUpdater.updateTemperatureNotification(context, false);
      // Refresh widgets showing this location
      updateWidgets(context, contentResolver, locationId);
    }
    return result;
  }

  public static class ColumnUtils {
    public static boolean addColumn(SQLiteDatabase database, String tableName, String columnName, String columnType, String defaultValue) {
      AppLog.logDebug(ColumnUtils.class, "");
      StringBuilder sb = new StringBuilder("alter table ");
      // The statement is built by concatenation, so names and the default go into the SQL
      // verbatim; a text default must carry its own quotes.
      sb.append(tableName).append(" add column ").append(columnName).append(" ").append(columnType);
      if (defaultValue != null) {
        sb.append(" default ").append(defaultValue);
      }
      // Try to insert new column
      try {
        database.execSQL(sb.toString());
        AppLog.logDebug(ColumnUtils.class, "Column " + columnName + " added OK");
        return true;
      } catch (SQLException e) {
        AppLog.logWarning(ColumnUtils.class, e.getLocalizedMessage());
        AppLog.logException(ColumnUtils.class, e);
        // A failed ALTER TABLE (for example a duplicate column) is logged and reported as false
        // instead of thrown.
        return false;
      }
    }

    public static void addColumnIfMissing(SQLiteDatabase database, String tableName, String columnName, String columnType, String defaultValue) {
      AppLog.logDebug(ColumnUtils.class, "");
      boolean exists = columnExists(database, tableName, columnName);
      if (!exists) {
        // Without the existence check, a repeated upgrade would reach addColumn with an existing
        // column and log a failure.
        addColumn(database, tableName, columnName, columnType, defaultValue);
      }
    }

    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
      AppLog.logDebug(ColumnUtils.class, "");
      boolean columnExists = false;
      StringBuilder sb = new StringBuilder();
      Cursor c = null;
      try {
        c = database.rawQuery(sb.append("PRAGMA table_info(").append(tableName).append(")").toString(), null);
        int nameColumn = c.getColumnIndexOrThrow("name");
        while (c.moveToNext()) {
          // The match is exact and case-sensitive.
          if (c.getString(nameColumn).equals(columnName)) {
            columnExists = true;
            AppLog.logDebug(ColumnUtils.class, "Column " + columnName + " exists");
            break;
          }
        }
      } catch (SQLException e) {
        // It is ok here
        AppLog.log(ColumnUtils.class, e.getLocalizedMessage());
      } finally {
        if (c != null) {
          c.close();
        }
      }
      if (!columnExists) {
        AppLog.logDebug(ColumnUtils.class, "Column " + columnName + " does not exist");
      }
      return columnExists;
    }
  }

  /**
   * Registers a receiver for the app's own broadcasts. From API 33 other apps can't reach it; older
   * platforms have no such flag.
   */
  public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }

  /**
   * Returns the great-circle distance in kilometers using a mean earth radius of 6371 km.
   */
  public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
    double lat1Rad = Math.toRadians(lat1);
    double lat2Rad = Math.toRadians(lat2);
    double dLng = Math.toRadians(lon2 - lon1);
    // spherical law of cosines, earth radius in kilometers
    return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(lat1Rad) * Math.sin(lat2Rad)
        + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(dLng)))) * 6371.0;
  }

  /**
   * Linear search returning the first match, or -1 when absent.
   */
  public static int indexOf(int[] array, int value) {
    int len = array.length;
    for (int i = 0; i < len; i++) {
      if (value == array[i]) {
        return i;
      }
    }
    return -1;
  }

  public static File getFile(Context context, String fileName) {
    File dir = context.getFilesDir();
    // Builds a path under the app's private files directory; the file itself is not created.
    return new File(dir, fileName);
  }

  /**
   * Unlike indexOf, a missing value returns 0, so absence cannot be told apart from a match on the
   * first element.
   */
  public static int indexOfOrZero(int value, int[] values) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return i;
      }
    }
    return 0;
  }

  public static String getDaySegment(final Context context, final int hours) {
    // Bands: 18 to 23 evening, 12 to 17 afternoon, 6 to 11 morning, 0 to 5 night.
    if (hours >= 18) {
      return context.getResources().getString(R.string.day_segment_evening);
    } else if (hours >= 12) {
      return context.getResources().getString(R.string.day_segment_afternoon);
    } else if (hours >= 6) {
      return context.getResources().getString(R.string.day_segment_morning);
    } else {
      return context.getResources().getString(R.string.day_segment_night);
    }
  }

  public static int getScreenHeightDp(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    // Pixels divided by density give dp, for example 1920 px at density 3.0 gives 640 dp.
    return Math.round((float) metrics.heightPixels / metrics.density);
  }

  public static int screenHeightShareDp(Context context, float share) {
    // share is a fraction of the height, so 0.5 of 640 dp gives 320 dp.
    return Math.round((float) getScreenHeightDp(context) * share);
  }

  public static int getScreenWidthDp(Context context) {
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    return Math.round((float) metrics.widthPixels / metrics.density);
  }

  public static int screenWidthShareDp(Context context, float share) {
    return Math.round((float) getScreenWidthDp(context) * share);
  }

  public static int toDisplayTemperature(final double temp, int tempUnit, boolean metric) {
    int result = Integer.MIN_VALUE;
    // Double.MIN_VALUE is treated as the missing-value marker and maps to Integer.MIN_VALUE.
    if (temp != Double.MIN_VALUE) {
      float tmp = (float) temp;
      // unit 0 is Fahrenheit
      if (metric && tempUnit == 0) {
        // Metric data is converted from Celsius to Fahrenheit only when unit 0 is selected;
        // otherwise the value passes through.
        tmp = ((tmp * 1.8f) + 32f);
      }

      // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, where a plain cast would
      // truncate toward zero.
      result = (int) (tmp < 0.0f ? (tmp - 0.5f) : (tmp + 0.5f));
    }
    return result;
  }

  public static String getTimeFormat(Context context) {
    final boolean twentyFourHours = DateFormat.is24HourFormat(context);
    // Picks a 24-hour or 12-hour pattern with an AM/PM marker, following the user's system
    // setting.
    return twentyFourHours ? "kk:mm" : "h:mm aa";
  }

  public static Cursor queryWidgetIds(ContentResolver contentResolver) {
    // Returns every widget row ordered by row id; the result may be null, which updateWidgets
    // checks.
    return contentResolver.query(AppWidgetTable.APPWIDGET_URI, APP_WIDGET_COLUMNS, null, null, "AppWidget._id ASC");
  }

  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      AppLog.log(WidgetUtils.class, "Couldn't get Connectivity Manager");
    } else {
      NetworkInfo mActiveNetwork = connectivityManager.getActiveNetworkInfo();
      // The active network is checked first, and the full list is scanned only when it is missing
      // or not connected.
      if (mActiveNetwork != null && mActiveNetwork.isConnected()) {
        AppLog.logDebug(WidgetUtils.class, "Active network is available");
        return true;
      } else {
        final NetworkInfo[] allNetworksInfo = connectivityManager.getAllNetworkInfo();
        if (allNetworksInfo != null) {
          for (NetworkInfo networkInfo : allNetworksInfo) {
            // Any single connected network is enough to return true.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
              AppLog.logDebug(WidgetUtils.class, "Network is available");
              return true;
            }
          }
        }
      }
    }
    AppLog.logDebug(WidgetUtils.class, "Network is not available");
    return false;
  }


  public static void onWhatsNewClosed(AppPreferences prefs, DialogInterface dialog, int i) {
    dialog.dismiss();
    // Resetting the stored prefs version is what stops showWhatsNewDialog from showing the dialog
    // again.
    prefs.resetPrefsVersion();
  }

  public static String sha1(String toHash) {
    String hash = null;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      byte[] bytes = toHash.getBytes("UTF-8");
      digest.update(bytes);
      bytes = digest.digest();

      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        // Adding 256 forces three hex digits and substring(1) drops the leading 1, giving two
        // zero-padded digits per byte; for example, byte 0x0A gives 266, "10a", then "0a".
        sb.append(Integer.toString((b & 0xff) + 256, 16).substring(1));
      }
      hash = sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.logWarning(WidgetUtils.class, e.getLocalizedMessage());
      // On any failure the input is returned unhashed, so callers cannot tell from the result
      // whether hashing happened.
      hash = toHash;
    }
    return hash;
  }

  public static void checkMenuItem(Menu menu, int[] menuValues, int[] menuIds, int value) {
    // menuValues and menuIds are parallel arrays: the position of value in the first selects the
    // item id in the second.
    int pos = indexOf(menuValues, value);
    if (pos != -1) {
      MenuItem item = menu.findItem(menuIds[pos]);
      if (item != null) {
        item.setChecked(true);
      }
    }
  }

  public static int parseIntOrDefault(String str, int defValue) {
    // Null or empty input and unparsable text such as "12a" both return defValue.
    if (!TextUtils.isEmpty(str)) {
      try {
        defValue = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        // do nothing
      }
    }
    return defValue;
  }

}
