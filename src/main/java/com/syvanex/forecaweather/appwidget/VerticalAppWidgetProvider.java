/*
 * Declares a widget provider that adds nothing beyond its base class.
 */
package com.syvanex.forecaweather.appwidget;

public class VerticalAppWidgetProvider extends ForecaWeatherAppWidgetProvider {
}
