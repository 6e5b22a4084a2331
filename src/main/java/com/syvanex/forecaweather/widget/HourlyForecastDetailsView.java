/*
 * Shows one forecast entry as a header (date, temperature, high/low, description) above a grid of
 * labelled detail values. After inflation, bindViews sizes the temperature area, styles the labels
 * and caches the child TextViews. Every setter relies on those fields, so data may only be set
 * after onFinishInflate. setWeather picks one of three fillers by the entry's runtime class. Each
 * filler first calls setForecastType to show only its header fields, then formats each value into
 * the shared builder and writes it, with empty results shown as dashes.
 */
package com.syvanex.forecaweather.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract.CurrentConditions;
import com.syvanex.forecaweather.provider.WeatherContract.DetailedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ExpandedForecast;
import com.syvanex.forecaweather.provider.WeatherContract.ForecastEntry;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

public class HourlyForecastDetailsView extends LinearLayout {

	/**
	 * One span instance, used by setHiLowTemperature to grey the text that follows the high
	 * temperature.
	 */
	public static final ForegroundColorSpan SECONDARY_COLOR_SPAN = new ForegroundColorSpan(
			0xffbebebe);

	/**
	 * Lists all four header fields, so setForecastType hides exactly these before showing a
	 * subset; each of the three arrays below is a subset of it.
	 */
	public static final int[] CURRENT_CONDITIONS_IDS = { R.id.date,
			R.id.temperature, R.id.hi_low_temperature, R.id.description };
	public static final int[] EXPANDED_FORECAST_IDS = { R.id.temperature,
			R.id.description };
	public static final int[] DETAILED_FORECAST_IDS = { R.id.date,
			R.id.temperature, R.id.description };
	public static final int[] DAILY_FORECAST_IDS = { R.id.date,
			R.id.hi_low_temperature, R.id.description };

	public TextView dateView;
	public TextView descriptionView;
	public TextView hiLowTemperatureView;
	public TextView temperatureView;

	public TextView baroPressureDescription;
	public TextView precipitationDescription;
	public TextView humidityDescription;
	public TextView comfortLevelDescription;
	public TextView visibilityDescription;
	public TextView windDescription;
	public TextView sunRiseDescription;
	public TextView sunSetDescription;

	/**
	 * Set at the end of bindViews; setForecast(CurrentConditions) passes it to setWind as the
	 * abbreviate flag.
	 */
	public boolean ready;

	/**
	 * Scratch buffer handed to every formatting call so that no new builder is made per field;
	 * setDateRange and setHiLowTemperature clear it before use.
	 */
	public StringBuilder builder = new StringBuilder();
	/**
	 * The header layout now shown, with -1 meaning none. setForecastType compares against it to
	 * skip repeat work, and setDateRange reads it to choose date flags.
	 */
	public int forecastType = -1;

	public HourlyForecastDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	public void setWeather(ForecastEntry forecast, int forecastSystem) {
		// A null entry hides the header only if a type was set before, because forecastType starts
		// at -1 and setForecastType skips an unchanged type. Entries of any other class change
		// nothing.
		if (forecast == null) {
			setForecastType(-1);
		} else if (forecast instanceof CurrentConditions) {
			setForecast((CurrentConditions) forecast);
		} else if (forecast instanceof DetailedForecast) {
			setCurrentConditions((DetailedForecast) forecast, forecastSystem);
		} else if (forecast instanceof ExpandedForecast) {
			setForecast((ExpandedForecast) forecast);
		}
	}

	private void setForecastType(int type) {
		// Runs only when the type changes, so repeated updates of the same kind leave visibility
		// untouched.
		if (forecastType != type) {
			int[] ids = null;
			int count = 0;
			// Hides every header field first so that only the subset shown below stays visible.
			// For example, switching from 4 to 2 hides temperature, which DAILY_FORECAST_IDS
			// lacks.
			for (int id : CURRENT_CONDITIONS_IDS) {
				View viewById = findViewById(id);
				if (null != viewById) {
					viewById.setVisibility(GONE);
				}
			}

			forecastType = type;

			switch (type) {
			case 1:
				ids = EXPANDED_FORECAST_IDS;
				count = EXPANDED_FORECAST_IDS.length;
				break;
			case 2:
				ids = DAILY_FORECAST_IDS;
				count = DAILY_FORECAST_IDS.length;
				break;
			case 4:
			case 64:
			case 128:
				ids = DETAILED_FORECAST_IDS;
				count = DETAILED_FORECAST_IDS.length;
				break;
			// Unknown types, including -1, leave every header field hidden. forecastType is
			// already stored, so a later call with the same type does nothing.
			default:
				return;
			}

			for (int i = 0; i < count; i++) {
				View viewById = findViewById(ids[i]);
				if (null != viewById) {
					viewById.setVisibility(VISIBLE);
				}
			}
		}
	}

	public final void bindViews() {
		resizeTempContainer();
		styleLabels();

		dateView = (TextView) findViewById(R.id.date);
		temperatureView = (TextView) findViewById(R.id.temperature);
		// The temperature text is sized to a tenth of the screen height, as WidgetUtils reports it
		// in dp, and applied in dip units.
		int heightDp = WidgetUtils.screenHeightShareDp(getContext(), 0.1F);
		temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, heightDp);
		hiLowTemperatureView = (TextView) findViewById(R.id.hi_low_temperature);
		descriptionView = (TextView) findViewById(R.id.description);
		baroPressureDescription = (TextView) findViewById(R.id.baro_pressure_description);
		precipitationDescription = (TextView) findViewById(R.id.precipitation_description);
		humidityDescription = (TextView) findViewById(R.id.humidity_description);
		comfortLevelDescription = (TextView) findViewById(R.id.comfort_level_description);
		visibilityDescription = (TextView) findViewById(R.id.visibility_description);
		windDescription = (TextView) findViewById(R.id.wind_description);
		sunRiseDescription = (TextView) findViewById(R.id.sun_rise_description);
		sunSetDescription = (TextView) findViewById(R.id.sun_set_description);

		ready = true;
	}

	public final void resizeTempContainer() {
		LinearLayout descContainer = (LinearLayout) findViewById(R.id.temp_desc_container);
		// Layouts without this container keep their own width.
		if (descContainer == null) {
			return;
		}

		ViewGroup.LayoutParams descLP = descContainer.getLayoutParams();
		// The temperature and description block takes two thirds of the screen width in landscape
		// and half in portrait. WidgetUtils gives that share in dp and applyDimension converts it
		// to pixels, so 180 dp at density 2.0 becomes 360 px.
		float tempBoxW = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.6666667F
				: 0.5F;
		descLP.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				WidgetUtils.screenWidthShareDp(getContext(), tempBoxW),
				getResources().getDisplayMetrics());
		descContainer.setLayoutParams(descLP);
	}

	private static final int[] STYLE_SECONDARY_LABELS = { R.id.comfort_level_label,
			R.id.humidity_label, R.id.wind_label, R.id.baro_pressure_label,
			R.id.precipitation_label, };

	private static final int[] STYLE_PRIMARY_DESCRIPTIONS = { R.id.comfort_level_description,
			R.id.humidity_description, R.id.wind_description, R.id.baro_pressure_description,
			R.id.precipitation_description, };

	public final void styleLabels() {
		// Style the UI.
		for (int i = 0; i < STYLE_SECONDARY_LABELS.length; i++) {
			TextView label = (TextView) findViewById(STYLE_SECONDARY_LABELS[i]);
			TextViewCompat.setTextAppearance(label, R.style.textMediumSecondary);
		}

		// Style the description text fields.
		for (int i = 0; i < STYLE_PRIMARY_DESCRIPTIONS.length; i++) {
			TextView descriptionView = (TextView) findViewById(STYLE_PRIMARY_DESCRIPTIONS[i]);
			TextViewCompat.setTextAppearance(descriptionView, R.style.textMediumPrimary);
		}
	}

	public final void setCurrentConditions(DetailedForecast forecast, int forecastSystem) {
		// Must come first, because setDateRange below picks its date flags from the type set here.
		// If forecastSystem is not 4, 64 or 128, all header fields stay hidden except temperature,
		// which setTemperatureText makes visible.
		setForecastType(forecastSystem);

		WeatherPrefs prefs = WeatherPrefs.getInstance(getContext());
		StringBuilder sb = builder;
		Context context = getContext();
		// The comfort row may have been hidden by an earlier expanded forecast, so it is shown
		// again on each call.
		comfortLevelDescription.setVisibility(View.VISIBLE);
		findViewById(R.id.comfort_level_label).setVisibility(View.VISIBLE);

		setDateRange(sb, forecast.time, forecast.timeOffset);
		setTemperatureText(temperatureView, sb, forecast.temp, prefs.tempUnit);
		setDescription(forecast.description);
		setComfortLevel(sb, forecast.feelsLike, prefs.tempUnit);
		setBaroPressure(context, sb, forecast.baroPressure, prefs.pressureUnit);
		setPrecipitation(context, sb, forecast.precip, forecast.precipProb, prefs.precipUnit);
		setHumidity(sb, forecast.humidity);
		setWind(context, sb, forecast.windSpeed, forecast.windDir, prefs.windUnit, false, true);
	}

	private void setForecast(CurrentConditions current) {
		// Type 1 shows temperature and description but not the date, so no date is written on this
		// path.
		setForecastType(1);

		StringBuilder sb = builder;
		Context context = getContext();
		WeatherPrefs prefs = WeatherPrefs.getInstance(context);
		comfortLevelDescription.setVisibility(View.VISIBLE);
		findViewById(R.id.comfort_level_label).setVisibility(View.VISIBLE);
		setTemperatureText(temperatureView, sb, current.temp, prefs.tempUnit);
		setDescription(current.description);
		setComfortLevel(sb, current.feelsLike, prefs.tempUnit);
		setBaroPressure(context, sb, current.baroPressure, prefs.pressureUnit);
		setVisibilityInfo(context, sb, current.visibility, prefs.visibilityUnit);
		setWind(context, sb, current.windSpeed, current.windDir, prefs.windUnit, ready, true);
		setHumidity(sb, current.humidity);
	}

	private void setForecast(ExpandedForecast forecast) {
		setForecastType(2);

		WeatherPrefs prefs = WeatherPrefs.getInstance(getContext());
		StringBuilder sb = builder;
		Context context = getContext();
		// This filler writes no feels-like value, so the comfort row is hidden; the other two
		// fillers show it again.
		comfortLevelDescription.setVisibility(View.GONE);
		findViewById(R.id.comfort_level_label).setVisibility(View.GONE);

		setDateRange(sb, forecast.time, forecast.timeOffset);
		setHiLowTemperature(hiLowTemperatureView, sb, forecast.highTemp, forecast.lowTemp,
				prefs.tempUnit);
		setDescription(forecast.description);
		// Humidity and pressure take fixed extreme values rather than fields of the entry.
		// Whatever the WeatherUnits formatters return for them is shown, and an empty result
		// becomes two dashes.
		setHumidity(sb, Integer.MIN_VALUE);
		setBaroPressure(context, sb, Double.MIN_VALUE, prefs.pressureUnit);
		setPrecipitation(context, sb, forecast.precip, forecast.precipProb, prefs.precipUnit);
		setWind(context, sb, forecast.windSpeed, forecast.windDir, prefs.windUnit, false, true);
	}

	public final void setDateRange(StringBuilder sb, long start, long end) {
		// Layouts without a date view skip the date entirely.
		if (dateView == null) {
			return;
		}

		// Cleared because appendDateTime appends to whatever the shared builder already holds.
		sb.setLength(0);
		int flags;
		// Types 1, 4, 64 and 128 use one set of date format flags; every other type, such as 2,
		// uses another.
		switch (forecastType) {
		case 1:
		case 4:
		case 64:
		case 128:
			flags = 1152;
			break;

		default:
			flags = 187;
			break;
		}
		WidgetUtils.appendDateTime(getContext(), sb, start, end, flags);
		dateView.setText(sb.toString());
	}

	private void setDescription(String description) {
		descriptionView.setText(description);
	}

	/**
	 * Null or empty text shows two en dashes.
	 */
	public static void setTextOrDash(TextView view, String text) {
		view.setText(TextUtils.isEmpty(text) ? "\u2013\u2013" : text);
	}

	public static void setTemperatureText(TextView view, StringBuilder sb, double temp, int unit) {
		// Forces the view visible even when setForecastType left it hidden.
		view.setVisibility(View.VISIBLE);
		view.setText(WeatherUnits.formatTemperature(sb, temp, unit));
	}

	public static void setHiLowTemperature(TextView view, StringBuilder sb, double high, double low,
			int unit) {
		// Builds "high/low" and greys everything from the slash on. If the high part appends 3
		// characters, start is 3 and the span covers the slash and the low part. If the high part
		// appends nothing, no slash or low is added, start and end are both 0, and the text is
		// empty.
		sb.setLength(0);
		WidgetUtils.appendTemperature(sb, high, false, false, unit);
		final int start = sb.length();
		if (start > 0) {
			sb.append("/");
			WidgetUtils.appendTemperature(sb, low, false, false, unit);
		}
		final int end = sb.length();
		SpannableString spannableString = SpannableString.valueOf(sb.toString());
		spannableString.setSpan(SECONDARY_COLOR_SPAN, start, end, 0);
		view.setVisibility(View.VISIBLE);
		view.setText(spannableString);
	}

	public final void setComfortLevel(StringBuilder sb, double comfortLevel, int unit) {
		String comfortLevelString = WeatherUnits.formatTemperature(sb, comfortLevel, unit);
		// An empty result shows two hyphens here, unlike the en dashes used by setTextOrDash.
		if (TextUtils.isEmpty(comfortLevelString)) {
			comfortLevelDescription.setText("--");
		} else {
			comfortLevelDescription.setText(comfortLevelString);
		}
	}

	public final void setHumidity(StringBuilder sb, int humidity) {
		String s = WeatherUnits.formatHumidity(sb, humidity);
		setTextOrDash(humidityDescription, s);
	}

	public final void setWind(Context context, StringBuilder sb, double ws, int wd, int unit,
			boolean abbreviate, boolean translate) {
		String wind = WeatherUnits.formatWind(context, sb, ws, wd, unit, abbreviate, translate);
		setTextOrDash(windDescription, wind);
	}

	public final void setBaroPressure(Context context, StringBuilder sb, double pressure, int unit) {
		String baroPressure = WeatherUnits.formatPressure(context, sb, pressure, unit, true);
		setTextOrDash(baroPressureDescription, baroPressure);
	}

	public final void setPrecipitation(Context context, StringBuilder sb, double amount,
			int probability, int unit) {
		String s = WeatherUnits.formatPrecipitationAndChance(context, sb, amount, probability,
				unit, false);
		setTextOrDash(precipitationDescription, s);
	}

	public final void setVisibilityInfo(Context context, StringBuilder sb, double distance, int unit) {
		String s = WeatherUnits.formatDistance(context, sb, distance, unit);
		setTextOrDash(visibilityDescription, s);
	}
}
