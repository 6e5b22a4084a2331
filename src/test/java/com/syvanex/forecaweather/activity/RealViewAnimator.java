package com.syvanex.forecaweather.activity;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps the displayed child apart from the field that
 * ViewSwitcher.getNextView and showNext read, so the hidden and the shown page become the same
 * view. This shadow replaces it and leaves ViewAnimator's real code in place.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
