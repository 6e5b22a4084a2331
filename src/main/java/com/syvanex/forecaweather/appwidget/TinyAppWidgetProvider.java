/*
 * Widget provider that inherits all of its behaviour from ForecastWidgetProvider unchanged.
 */
package com.syvanex.forecaweather.appwidget;

public class TinyAppWidgetProvider extends ForecastWidgetProvider {
}
