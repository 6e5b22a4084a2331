/*
 * Shows a forecast entry's current conditions in a RelativeLayout. Once inflated, it looks up its
 * child TextViews, sizes the temperature container and text to the screen, and styles the label
 * and value rows. bindForecast sends a CurrentConditions entry to setForecast, which fills every
 * row through WeatherUnits formatters sharing one StringBuilder; any other entry only changes the
 * forecast type. forecastType remembers the last type applied, so view visibility is switched only
 * when the type changes. Views must be bound before any setter runs.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

public class CCForecastDetailsView extends RelativeLayout {

	/**
	 * These views are hidden whenever the forecast type changes, and forecastViewIds are shown
	 * again only for type 1. Both arrays list the same two views, so any other type leaves
	 * temperature and description hidden.
	 */
	public static final int[] nonForecastViewIds = new int[] {
			R.id.temperature,
			R.id.description
	};

	public static final int[] forecastViewIds = new int[] {
			R.id.temperature,
			R.id.description
	};

	/**
	 * A single shared span; setTemperatureRange applies it to the '/high' part of the text.
	 */
	public static final ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xffbebebe);

	public TextView temperature;
	public TextView description;
	public TextView humidityDescription;
	public TextView visibilityDescription;
	public TextView windDescription;
	public TextView comfortLevelDescription;
	public TextView sunRiseLabel;
	public TextView sunSetLabel;
	public TextView sunRiseDescription;
	public TextView sunSetDescription;
	public TextView baroPressureDescription;
	/**
	 * Every formatter call in setForecast reuses this builder, and each result is set on its view
	 * before the next call refills it.
	 */
	public StringBuilder textBuilder;
	/**
	 * Set true by bindViews once the child views have been looked up.
	 */
	public boolean initialized;
	/**
	 * Last type given to setForecastType. It starts at -1, so the first call with type 1 always
	 * applies visibility.
	 */
	public int forecastType;

	public CCForecastDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textBuilder = new StringBuilder();
		forecastType = -1;
	}

	/**
	 * Clears the builder and writes the low value, then appends '/' and the high value only if the
	 * low value wrote something. If low appends '12°' and high '20°', the text is '12°/20°' and
	 * the span covers indexes 3 to 7. If low writes nothing, lowEnd and end are both 0 and the
	 * span is empty.
	 */
	public static void setTemperatureRange(TextView tv, StringBuilder text, double low, double high, int tempUnit) {
		text.setLength(0);
		WidgetUtils.appendTemperature(text, low, false, false, tempUnit);
		final int lowEnd = text.length();
		if (lowEnd > 0) {
			text.append("/");
			WidgetUtils.appendTemperature(text, high, false, false, tempUnit);
		}
		final int end = text.length();
		SpannableString spString = SpannableString.valueOf(text.toString());
		spString.setSpan(highlightSpan, lowEnd, end, 0);
		tv.setText(spString);
	}

	public static void setTemperature(TextView tv, StringBuilder text, double temp, int tempUnit) {
		tv.setText(WeatherUnits.formatTemperature(text, temp, tempUnit));
	}

	/**
	 * Null or empty text shows two dashes in place of a value.
	 */
	public static void setTextOrDash(TextView tv, String temp) {
		tv.setText(TextUtils.isEmpty(temp) ? "––" : temp);
	}

	private void setDescription(String descr) {
		description.setText(descr);
	}

	/**
	 * Switches to type 1 first, so temperature and description are visible before they are filled.
	 * Values come from the cc fields and units from WeatherPrefs.
	 */
	private void setForecast(WeatherContract.CurrentConditions cc) {
		setForecastType(1);
		StringBuilder text = textBuilder;
		Context ctx = getContext();
		WeatherPrefs prefs = WeatherPrefs.getInstance(ctx);
		setTemperature(temperature, text, cc.temp, prefs.tempUnit);
		setDescription(cc.description);
		setComfortLevelText(text, cc.feelsLike, prefs.tempUnit);
		setPressureText(ctx, text, cc.baroPressure, prefs.pressureUnit);
		setVisibilityText(ctx, text, cc.visibility, prefs.visibilityUnit);
		setWindText(ctx, text, cc.windSpeed, cc.windDir, prefs.windUnit, initialized, true);
		setHumidityText(text, cc.humidity);
		setSunRise(cc.displayName);
		setSunSet(cc.displayTitle);
	}

	/**
	 * Does nothing when type already matches forecastType. A fresh view given an entry other than
	 * current conditions therefore keeps its inflated visibility, because -1 already matches.
	 */
	private void setForecastType(int type) {
		if (forecastType != type) {
			for (int viewId : nonForecastViewIds) {
				final View view = findViewById(viewId);
				if (view != null) {
					view.setVisibility(GONE);
				}
			}
			forecastType = type;
			if (type != 1) {
				return;
			}
			for (int viewId : forecastViewIds) {
				final View view = findViewById(viewId);
				if (view != null) {
					view.setVisibility(VISIBLE);
				}
			}
		}
	}

	/**
	 * An empty string hides both the label and the value; otherwise both are shown and the text is
	 * set. setSunSet follows the same rule.
	 */
	private void setSunRise(String sunRiseText) {
		if (sunRiseText.isEmpty()) {
			sunRiseDescription.setVisibility(GONE);
			sunRiseLabel.setVisibility(GONE);
		} else {
			sunRiseDescription.setVisibility(VISIBLE);
			sunRiseLabel.setVisibility(VISIBLE);
			setTextOrDash(sunRiseDescription, sunRiseText);
		}
	}

	private void setSunSet(String sunSetText) {
		if (sunSetText.isEmpty()) {
			sunSetDescription.setVisibility(GONE);
			sunSetLabel.setVisibility(GONE);
		} else {
			sunSetLabel.setVisibility(VISIBLE);
			sunSetDescription.setVisibility(VISIBLE);
			setTextOrDash(sunSetDescription, sunSetText);
		}
	}

	/**
	 * The two arrays list seven labels and their seven values in matching order. Labels get the
	 * secondary text style and values the primary one.
	 */
	public final void applyLabelStyles() {
		final int[] labels = new int[] {
				R.id.comfort_level_label,
				R.id.humidity_label,
				R.id.visibility_label,
				R.id.wind_label,
				R.id.baro_pressure_label,
				R.id.sun_rise_label,
				R.id.sun_set_label
		};
		final int[] descriptions = new int[] {
				R.id.comfort_level_description,
				R.id.humidity_description,
				R.id.visibility_description,
				R.id.wind_description,
				R.id.baro_pressure_description,
				R.id.sun_rise_description,
				R.id.sun_set_description
		};
		for (int id : labels) {
			final TextView tv = (TextView) findViewById(id);
			TextViewCompat.setTextAppearance(tv, R.style.textMediumSecondary);
		}
		for (int id : descriptions) {
			final TextView tv = (TextView) findViewById(id);
			TextViewCompat.setTextAppearance(tv, R.style.textMediumPrimary);
		}
	}

	public final void adjustTempContainerWidth() {
		LinearLayout tempContainer = (LinearLayout) findViewById(R.id.temp_desc_container);
		if (tempContainer == null) {
			return;
		}
		ViewGroup.LayoutParams lp = tempContainer.getLayoutParams();
		// landscape uses two thirds of the width, portrait half
		float multiplier = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.6666667F : 0.5F;
		// The computed width is read as dp and converted to pixels.
		lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WidgetUtils.screenWidthShareDp(getContext(), multiplier), getResources().getDisplayMetrics());
		tempContainer.setLayoutParams(lp);
	}

	/**
	 * Runs from onFinishInflate, when the children exist. Sizing and styling come first, the
	 * fields are looked up next, and initialized is set last.
	 */
	public final void bindViews() {
		adjustTempContainerWidth();
		applyLabelStyles();
		temperature = (TextView) findViewById(R.id.temperature);
		// The size is a tenth of the screen height, in dp.
		temperature.setTextSize(TypedValue.COMPLEX_UNIT_DIP, WidgetUtils.screenHeightShareDp(getContext(), 0.1F));
		description = (TextView) findViewById(R.id.description);
		baroPressureDescription = (TextView) findViewById(R.id.baro_pressure_description);
		humidityDescription = (TextView) findViewById(R.id.humidity_description);
		comfortLevelDescription = (TextView) findViewById(R.id.comfort_level_description);
		visibilityDescription = (TextView) findViewById(R.id.visibility_description);
		windDescription = (TextView) findViewById(R.id.wind_description);
		sunRiseLabel = (TextView) findViewById(R.id.sun_rise_label);
		sunSetLabel = (TextView) findViewById(R.id.sun_set_label);
		sunRiseDescription = (TextView) findViewById(R.id.sun_rise_description);
		sunSetDescription = (TextView) findViewById(R.id.sun_set_description);
		initialized = true;
	}

	public final void setPressureText(Context context, StringBuilder stringBuilder, double pressure, int pressureUnit) {
		String pressureText = WeatherUnits.formatPressure(context, stringBuilder, pressure, pressureUnit, true);
		setTextOrDash(baroPressureDescription, pressureText);
	}

	/**
	 * Does its own empty check rather than calling setTextOrDash, so it shows two hyphens instead
	 * of two en dashes.
	 */
	public final void setComfortLevelText(StringBuilder sb, double feelsLike, int tempUnit) {
		String comfortLevelText = WeatherUnits.formatTemperature(sb, feelsLike, tempUnit);
		if (TextUtils.isEmpty(comfortLevelText)) {
			comfortLevelDescription.setText("--");
		} else {
			comfortLevelDescription.setText(comfortLevelText);
		}
	}

	/**
	 * Only a CurrentConditions entry fills the view. Any other entry calls setForecastType(-1),
	 * which hides temperature and description if the type changes.
	 */
	public void bindForecast(WeatherContract.ForecastEntry item, int index) {
		if (item instanceof WeatherContract.CurrentConditions) {
			setForecast((WeatherContract.CurrentConditions) item);
		} else {
			setForecastType(-1);
		}
	}

	public final void setHumidityText(StringBuilder stringBuilder, int humidity) {
		setTextOrDash(humidityDescription, WeatherUnits.formatHumidity(stringBuilder, humidity));
	}

	public final void setVisibilityText(Context context, StringBuilder stringBuilder, double visibility, int visibilityUnit) {
		setTextOrDash(visibilityDescription, WeatherUnits.formatDistance(context, stringBuilder, visibility, visibilityUnit));
	}

	public final void setWindText(Context context, StringBuilder stringBuilder, double windSpeed, int windBearing, int windUnit, boolean isDay, boolean abbreviateDirection) {
		setTextOrDash(windDescription, WeatherUnits.formatWind(context, stringBuilder, windSpeed, windBearing, windUnit, isDay, abbreviateDirection));
	}

	/**
	 * Child views can be found only after inflation, so the lookup in bindViews waits until here.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}
}
