package com.syvanex.forecaweather.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own: it adds each indicator to
 * the TabHost itself and never attaches a tab's content, so tabbed screens draw nothing below their
 * title. This shadow, with {@link Spec}, replaces it and leaves TabHost's real code in place.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
