/*
 * Widget provider that reuses all binding and layout logic from Hor4x1Provider unchanged.
 */
package com.syvanex.forecaweather.appwidget;

public class SmallAppWidgetProvider extends Hor4x1Provider {
}
