/*
 * Builds the RemoteViews for a forecast chart home-screen widget. buildWidgetViews reads the
 * widget's settings row and stored location, takes the newest forecast of the widget's type,
 * parses its entries and draws them with renderChart into a bitmap under a title that names the
 * period, chart kind and unit. The widget's status then decides whether a chart, progress, retry
 * or no-data view shows. cycleChartType and openForecastChart handle clicks: one moves the stored
 * chart style through a fixed list, the other saves the chart choice and opens the full charts
 * screen for the location.
 */
package com.syvanex.forecaweather.appwidget;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.activity.ForecastChartsActivity;
import com.syvanex.forecaweather.activity.WeatherPreferenceActivity;
import com.syvanex.forecaweather.provider.WeatherContract.AppWidgetTable;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastRecord;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastLocationTable;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.ForecastLoader;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import app.weather.WidgetUtils;
import app.weather.WeatherUnits;
import weather.chart.WeatherChart;

public class ChartAppWidgetProvider extends ForecaWeatherAppWidgetProvider {

    /**
     * Projection for cycleChartType, which reads column 0 as the widget's forecast type and column
     * 1 as its chart style.
     */
    private static final String[] SETTINGS_COLUMNS = {
            "appwidget_type",
            "appwidget_style",
    };

    /**
     * Cycle order of chart styles; in buildWidgetViews' title switch 0 is temperature (the default
     * branch), 2 precipitation probability, 3 precipitation, 4 wind, 5 humidity and 1 pressure.
     */
    private static final int[] FORECAST_TYPES_ALL = {
            0,
            2,
            3,
            4,
            5,
            1
    };

    /**
     * Shorter cycle used when the forecast type has bit 2 set; it leaves out humidity (5) and
     * pressure (1).
     */
    private static final int[] FORECAST_TYPES_SHORT = {
            0,
            2,
            3,
            4,
    };

    public static int identity(int value) {
    	return value;
    }

    /**
     * Reads the "set_forecast_chart" integer preference through
     * WeatherPreferenceActivity.getIntPref.
     */
    public static int getChartType(SharedPreferences prefs) {
    	return WeatherPreferenceActivity.getIntPref(prefs, "set_forecast_chart");
    }

    /**
     * Renders the forecast chart into a new bitmap of the given size.
     */
    public static Bitmap renderChart(Context context, int chartWidth, int chartHeight,
    			ForecastEntry[] entries, int forecastType, int chartStyle) {
    	Resources resources = context.getResources();
		WeatherChart chartRenderer;

        // Only horizontal padding comes from resources; the chart gets no vertical padding.
        int padLeft = resources.getDimensionPixelOffset(R.dimen.appwidget_chart_padding_left);
        int padRight = resources.getDimensionPixelOffset(R.dimen.appwidget_chart_padding_right);
        int padTop = 0;
        int padBottom = 0;
        // The compact chart is used when either side is under 80 px, so a 120x60 chart is compact
        // and an 80x80 one is not.
        boolean useSmallChart = chartWidth < 80 || chartHeight < 80;

        Bitmap chartBitmap = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(chartBitmap);
    	
    	// Both branches build the same renderer; the compact one is also initialized with 1 and
    	// 0.5f.
    	if (useSmallChart) {
    		chartRenderer = new WeatherChart(context);
    		chartRenderer.initialize(context, 1, 0.5f);
    	} else {
    		chartRenderer = new WeatherChart(context);
    	}
		// Bounds, padding, chart style and samples are all set before updateLayout, and layout
		// runs before draw paints onto the bitmap's canvas.
		chartRenderer.setBounds(0, 0, chartWidth, chartHeight);
		chartRenderer.setPadding(padLeft, padTop, padRight, padBottom);
		chartRenderer.setChartType(chartStyle);
		chartRenderer.setSamples(entries, forecastType);
		chartRenderer.updateLayout();
		chartRenderer.draw(canvas);
		
    	return chartBitmap;
    }

	/**
	 * Returns null when the widget has no settings row, the set-location layout when no location
	 * can be read, and otherwise the chart layout with title, chart image, status views and click
	 * intents.
	 */
	public static RemoteViews buildWidgetViews(Context context, ContentResolver contentResolver, int appWidgetId) {
		AppWidgetTable settings = AppWidgetTable.queryByAppWidget(contentResolver, appWidgetId, 0);
		// An appWidgetId of 0 means no settings row was stored: no views, and callers get null.
		if (settings.appWidgetId == 0) {
			return null;
		}

		// A location id of 0 means none was chosen, so no query is made and the set-location
		// branch below runs.
		Cursor locationCursor = null;
		if (settings.forecastLocationId != 0) {
			locationCursor = queryLocation(contentResolver, settings.forecastLocationId);
		}

		// Covers both a missing location and an empty cursor; the cursor is closed here because
		// this branch returns before the cleanup at the end.
		if (locationCursor == null || !locationCursor.moveToPosition(0)) {
			RemoteViews chartViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_chart_set_location);
			setBackgroundResource(chartViews, settings.backgroundOpacity);
			chartViews.setOnClickPendingIntent(R.id.appwidget_set_location_button, editLocationPendingIntent(context, appWidgetId));

			if (locationCursor != null) {
				locationCursor.close();
			}

			return chartViews;
		}

		int forecastType = settings.appWidgetType;
		long metadataId = 0;
		ForecastEntry[] forecastEntries = null;
		long locationId = settings.forecastLocationId;
		// Column 3 of the location row is the loading count and column 1, read later, is its
		// display name.
		boolean loading = locationCursor.getInt(3) > 0;

		// The in-progress status is set only if the location is loading (column 3 > 0): the stored
		// row is marked as updating, and the local settings object that drives the views below
		// follows when the row was written.
		if (loading && settings.status != 1) {
			if (AppWidgetTable.updateStatus(contentResolver, settings.appWidgetId, 1) > 0) {
				settings.status = 1;
			}
		}

		// -1 lets any stored forecast date win the loop below; if no row is found it stays -1, so
		// the no-data message, which needs updateTime > 0, is not shown.
		long updateTime = -1;
		int dataType = 0;

		RemoteViews chartViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_chart);
        setBackgroundResource(chartViews, settings.backgroundOpacity);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		WeatherPrefs weatherSettings = WeatherPrefs.getInstance(context);
		weatherSettings.load(prefs);
		Cursor metaDataCursor = null;
		Cursor forecastCursor = null;

        // Clears bit 0 of the widget type before querying, so type 3 queries as 2 and 5 as 4.
        forecastType = forecastType & ~1;
		metaDataCursor = queryForecastsByType(contentResolver, locationId, forecastType);
		if (metaDataCursor != null) {
			// Pick the most recent forecast (columns: 0 = data id, 1 = forecast type, 2 = forecast date)
			metaDataCursor.moveToPosition(-1);
			// Keeps the row with the largest date; on equal dates the first one read is kept.
			while (metaDataCursor.moveToNext()) {
				long forecastDate = metaDataCursor.getLong(2);
				if (forecastDate > updateTime) {
					updateTime = forecastDate;
					dataType = metaDataCursor.getInt(1);
					metadataId = metaDataCursor.getLong(0);
				}
			}
		}

		// metadataId stays 0 when no forecast row was found; the forecast cursor is then left
		// null.
		if (metadataId != 0) {
			ForecastLoader.QuerySpec queryArgs = ForecastLoader.queryForType(dataType);
			forecastCursor = ForecastLoader.queryWithLocationId(contentResolver, queryArgs.uri, queryArgs.projection, metadataId, queryArgs.sortOrder);
		}

		// A null result here is treated below as having nothing to draw.
		forecastEntries = (ForecastEntry[])ForecastRecord.parseAll(forecastCursor, dataType, weatherSettings);
		// With no stored forecast the data type comes from the type bits, checked in the order 2,
		// 4, 0x40, 0x80, with 2 as the fallback; type 6 gives 2, because bit 2 is tested first.
		if (dataType == 0) {
			if((forecastType & 2) != 0)
				dataType = 2;
			else if((forecastType & 4) != 0)
				dataType = 4;
			else if((forecastType & 0x40) != 0)
				dataType = 64;
			else if((forecastType & 0x80) != 0)
				dataType = 128;
			else
				dataType = 2;
		}

		int chartStyle = settings.style;

		String locationName = locationCursor.getString(1);
		StringBuilder builder = new StringBuilder();
		Resources resources = context.getResources();
		WeatherPrefs units = WeatherPrefs.getInstance(context);
		chartViews.setTextViewText(R.id.location_name, locationName);

		// Title prefix by data type; 128 and any other value add no prefix.
		switch (dataType) {
		case 2:
			String sevenDay = resources.getString(R.string.appwidget_7day);
			builder.append(sevenDay).append(" ");
			break;
		case 4:
			String twelveHour = resources.getString(R.string.appwidget_12hour);
			builder.append(twelveHour).append(" ");
			break;
		case 64:
			String twoDay = resources.getString(R.string.appwidget_2day);
			builder.append(twoDay).append(" ");
			break;
		}

		// The title names the chart kind and its unit; style 0 and any unlisted style get the
		// temperature title.
		switch (chartStyle) {
		case 1:
			String baroPressureChart = resources.getString(R.string.baro_pressure_chart);
			chartViews.setTextViewText(R.id.chart_name, builder.append(baroPressureChart)
					.append(" (")
					.append(WeatherUnits.pressureUnit(context, 0.0, units.pressureUnit))
					.append(")"));
			break;
		case 5:
			chartViews.setTextViewText(R.id.chart_name, builder.append(resources.getString(R.string.humidity_chart)).append(" (%)"));
			break;
		case 4:
			String windSpeedChart = resources.getString(R.string.wind_chart);
			builder.append(windSpeedChart).append(" (");
			// Any wind unit code other than 4, 5, 6 or 8 is labelled in metres per second.
			switch (units.windUnit) {
			default:
				builder.append(resources.getString(R.string.meters_per_second));
				break;
			case 6:
				builder.append(resources.getString(R.string.knots));
				break;
			case 4:
				builder.append(resources.getString(R.string.km_per_hour));
				break;
			case 5:
				builder.append(resources.getString(R.string.miles_per_hour));
				break;
			case 8:
				builder.append(resources.getString(R.string.beaufort_scale));
				break;
			}
			chartViews.setTextViewText(R.id.chart_name, builder.append(")"));
			break;
		case 3:
			builder.append(resources.getString(R.string.precip_chart));
			builder.append(" (");
			// Precipitation unit 3 is labelled in inches and every other code in centimetres.
			if(units.precipUnit == 3) {
				builder.append(resources.getString(R.string.full_inches));
			} else {
				builder.append(resources.getString(R.string.centimeters));
			}
			chartViews.setTextViewText(R.id.chart_name, builder.append(")"));
			break;
		case 2:
			chartViews.setTextViewText(R.id.chart_name, builder.append(resources.getString(R.string.precip_prob_chart)).append(" (%)"));
			break;
		default:
			{
				SpannableStringBuilder title = new SpannableStringBuilder();
				title.append(builder);
				title.append(resources.getString(R.string.temperature_chart))
					 .append(" (");
				if (units.tempUnit == 1) {
					title.append(resources.getString(R.string.celsius));
				} else {
					title.append(resources.getString(R.string.fahrenheit));
				}
				// Only for data type 2 the title adds the high and low labels, coloured amber and
				// blue by spans over exactly those characters.
				if (dataType == 2) {
					title.append(" ");
					int start = title.length();
					title.append(resources.getString(R.string.chart_high_temp));
					int end = title.length();
					title.setSpan(new ForegroundColorSpan(0xffffcc00), start, end, 0);
					title.append("/");
					start = title.length();
					title.append(resources.getString(R.string.chart_low_temp));
					end = title.length();
					title.setSpan(new ForegroundColorSpan(0xff6699ff), start, end, 0);
				}
				title.append(")");
				chartViews.setTextViewText(R.id.chart_name, title);
				break;
			}
		}

		// Each click target passes its own action code (title 0, retry 1, last update 2, chart 3);
		// the last-update target sends the type with bit 0 cleared rather than the resolved data
		// type.
		chartViews.setOnClickPendingIntent(R.id.appwidget_chart_title, widgetButtonPendingIntent(context, ChartAppWidgetProvider.class, appWidgetId, 0));
		chartViews.setOnClickPendingIntent(R.id.appwidget_chart, widgetButtonWithLocationPendingIntent(context, ChartAppWidgetProvider.class, appWidgetId, 3, locationId, dataType));
		chartViews.setOnClickPendingIntent(R.id.appwidget_retry_button, widgetButtonWithLocationPendingIntent(context, ChartAppWidgetProvider.class, appWidgetId, 1, locationId, dataType));
		chartViews.setOnClickPendingIntent(R.id.last_update_container, widgetButtonWithLocationPendingIntent(context, ChartAppWidgetProvider.class, appWidgetId, 2, locationId, forecastType));

		boolean showingProgress;
		// With no entries the chart image is hidden and status decides the rest: 2 shows retry, 0
		// with a known update time shows no-data, 1 shows progress, and anything else shows none
		// of the three.
		if (forecastEntries == null) {
			showingProgress = false;
			chartViews.setViewVisibility(R.id.appwidget_chart_image, View.GONE);
			if (settings.status == 2) {
				chartViews.setViewVisibility(R.id.appwidget_retry, View.VISIBLE);
				chartViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
				chartViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
			} else if (settings.status == 0 && updateTime > 0) {
					chartViews.setViewVisibility(R.id.appwidget_no_data_available, View.VISIBLE);
					chartViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
					chartViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
			} else if (settings.status == 1) {
					showingProgress = true;
					chartViews.setViewVisibility(R.id.appwidget_progress, View.VISIBLE);
					chartViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
					chartViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
			} else {
				chartViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
				chartViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
				chartViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
			}
		} else {
			chartViews.setViewVisibility(R.id.appwidget_chart_image, View.VISIBLE);
			chartViews.setViewVisibility(R.id.appwidget_no_data_available, View.GONE);
			chartViews.setViewVisibility(R.id.appwidget_progress, View.GONE);
			chartViews.setViewVisibility(R.id.appwidget_retry, View.GONE);
			showingProgress = false;
			// The bitmap size comes from the chart dimension resources, so the compact renderer is
			// used only if those resolve under 80 px.
			resources = context.getResources();
			int chartWidth = resources.getDimensionPixelOffset(R.dimen.appwidget_chart_width);
			int chartHeight = resources.getDimensionPixelOffset(R.dimen.appwidget_chart_height);
			Bitmap bmp = renderChart(context, chartWidth, chartHeight, forecastEntries, dataType, chartStyle);
			chartViews.setImageViewBitmap(R.id.appwidget_chart_image, bmp);
		}

		setLastUpdate(context, chartViews, updateTime);
		// While updating (status 1), a drawn chart swaps the last-update footer for the small
		// progress view. With no chart showingProgress is true at this point, so the footer is
		// hidden as well because the centre progress is showing.
		if (settings.status == 1) {
			if (forecastEntries == null) {
				chartViews.setViewVisibility(R.id.update_progress_container, View.GONE);
				chartViews.setViewVisibility(R.id.last_update_container, showingProgress ? View.GONE : View.VISIBLE);
			} else {
				chartViews.setViewVisibility(R.id.update_progress_container, View.VISIBLE);
				chartViews.setViewVisibility(R.id.last_update_container, View.GONE);
			}
		} else {
			chartViews.setViewVisibility(R.id.update_progress_container, View.GONE);
			chartViews.setViewVisibility(R.id.last_update_container, View.VISIBLE);
		}

		// locationCursor is non-null here; the other two cursors may be null when their query was
		// skipped or failed.
		locationCursor.close();
		if (forecastCursor != null) {
			forecastCursor.close();
		}
		if (metaDataCursor != null) {
			metaDataCursor.close();
		}

		return chartViews;
	}

	/**
	 * Moves the widget's stored style to the next entry of its cycle list and writes it back. For
	 * example, style 4 in the full list sits at index 4 and becomes 1, and style 1 at index 5
	 * wraps to 0. With no settings row both values stay 0, so the full list is used and style 0
	 * becomes 2.
	 */
	protected static void cycleChartType(ContentResolver contentResolver, int appWidgetId) {
		Cursor c = AppWidgetTable.queryByAppWidgetId(contentResolver, SETTINGS_COLUMNS, appWidgetId);
		int chartType = 0;
		int forecastType = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				forecastType = c.getInt(0);
				chartType = c.getInt(1);
			}

			c.close();
		}

		int[] types = selectChartTypes(forecastType);
		chartType = WidgetUtils.indexOf(types, chartType) + 1;
		int length = types.length;
		if (chartType < 0) {
			chartType = length - 1;
		}

		// An index one past the end wraps to the first entry.
		if (chartType < 0 || chartType >= length) {
			chartType = 0;
		}

		// The entry picked from the chart type list is what gets written as the widget's style,
		// which the next cycle reads back as the chart type.
		forecastType = types[chartType];
		AppWidgetTable.updateStyle(contentResolver, appWidgetId, forecastType);
	}

	/**
	 * Saves the style stored under chartType as the chart preference for this forecast type, then
	 * opens the charts activity for the location.
	 */
	protected static void openForecastChart(Context context, ContentResolver contentResolver, long locationId, int chartType, int forecastType) {
		int[] types = selectChartTypes(forecastType);

		int value = AppWidgetTable.getStyle(contentResolver, chartType);
		WidgetUtils.indexOf(types, value);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		WeatherPreferenceActivity.setChartType(prefs, value, forecastType);

		// When no MIME type is mapped for the forecast type, the expanded-forecast type is used so
		// the intent always carries one.
		String mimeType = getCursorMimeType(forecastType);
		if (mimeType == null) {
			mimeType = "vnd.syvanex.cursor.dir/forecaweather.expanded-forecast";
		}

		Intent expandedForecastIntent = new Intent(Intent.ACTION_VIEW);
		expandedForecastIntent.setComponent(new ComponentName(context, ForecastChartsActivity.class));
		expandedForecastIntent.setDataAndType(
				ContentUris.withAppendedId(ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
				mimeType);
		// FLAG_ACTIVITY_NEW_TASK is needed because a widget click handler starts the activity from
		// a non-Activity context; CLEAR_TOP reuses an open charts screen instead of stacking
		// another.
		expandedForecastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(expandedForecastIntent);
	}

	/**
	 * Bit 2 of the forecast type picks the four-entry list; type 6 gets the short list and type 4
	 * the full one.
	 */
	private static int[] selectChartTypes(int forecastType) {
		return (forecastType & 2) != 0
				? FORECAST_TYPES_SHORT : FORECAST_TYPES_ALL;
	}
}
