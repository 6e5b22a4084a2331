/*
 * Checks Location.getFullName: the name is joined with a comma to the country, or to the region in
 * the country's place once a region is set.
 */
package com.syvanex.forecaweather.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void fullNameTakesRegionBeforeCountry() {
        Location location = new Location();
        location.name = "Paris";
        location.country = "France";
        assertEquals("Paris, France", location.getFullName());
        location.region = "Ile-de-France";
        assertEquals("Paris, Ile-de-France", location.getFullName());
    }
}
