/*
 * Pins AutoupdateSettings.getNextTime, the next auto-update time after now, using UTC and fixed
 * January 2024 dates. Runs step by the interval from the window's start, and the window's end is
 * itself a run. An equal start and end means the whole day, and the day mask picks the weekdays. A
 * window that crosses midnight belongs to the day it opens on, and a mask of 0 gives 0.
 */
package com.syvanex.forecaweather.prefs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class AutoupdateSettingsTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final int ALL_DAYS = 127;
    /**
     * There is one bit per weekday with Sunday as bit 0: Monday is 1 << 1 = 2, Wednesday is 1 << 3
     * = 8, and all seven bits together make 127.
     */
    private static final int MONDAY = 1 << (Calendar.MONDAY - 1);
    private static final int WEDNESDAY = 1 << (Calendar.WEDNESDAY - 1);

    /** 2024-01-01 is a Monday. */
    private static long jan(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(UTC);
        // clear() drops the current time's seconds and milliseconds, so the value is exactly the
        // given minute.
        c.clear();
        c.set(2024, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static long next(int days, int interval, int fromHour, int toHour, long now, boolean strict) {
        // Hours become milliseconds after midnight; for example, 8 gives 28800000.
        AutoupdateSettings settings = new AutoupdateSettings(0, interval, days, 0, 0L, 0L,
                fromHour * 3600000L, toHour * 3600000L);
        return settings.getNextTime(UTC, now, strict);
    }

    @Test
    public void nextRunStepsByIntervalInsideTheWindow() {
        // Runs fall at 8:00, 10:00, 12:00 and so on, so from 9:30 the next run is 10:00; from
        // 6:00, before the window opens, it is the opening at 8:00.
        assertEquals(jan(1, 10, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 9, 30), true));
        assertEquals(jan(1, 8, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 6, 0), true));
        // a run exactly at now counts only when not strict
        assertEquals(jan(1, 12, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 10, 0), true));
        assertEquals(jan(1, 10, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 10, 0), false));
        // the window's end is the last run; after it the next day's window opens
        assertEquals(jan(1, 20, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 19, 0), true));
        assertEquals(jan(2, 8, 0), next(ALL_DAYS, 120, 8, 20, jan(1, 20, 30), true));
        // equal times: the whole day
        assertEquals(jan(2, 0, 0), next(ALL_DAYS, 60, 0, 0, jan(1, 23, 10), true));
    }

    @Test
    public void nextRunSkipsUnselectedWeekdays() {
        // January 1 2024 is a Monday, so Wednesday is January 3; once that window closes, 21:00
        // leads to the next Wednesday, January 10.
        assertEquals(jan(3, 8, 0), next(WEDNESDAY, 60, 8, 20, jan(1, 9, 30), true));
        assertEquals(jan(10, 8, 0), next(WEDNESDAY, 60, 8, 20, jan(3, 21, 0), true));
        assertEquals(0L, next(0, 60, 8, 20, jan(1, 9, 30), true));
    }

    @Test
    public void windowRunsPastMidnightOnTheDayItOpens() {
        // Monday 22:00 to 02:00: Tuesday 00:30 is still inside Monday's window
        assertEquals(jan(2, 1, 0), next(MONDAY, 60, 22, 2, jan(2, 0, 30), true));
        assertEquals(jan(8, 22, 0), next(MONDAY, 60, 22, 2, jan(2, 2, 30), true));
        assertEquals(jan(1, 22, 0), next(MONDAY, 60, 22, 2, jan(1, 12, 0), true));
    }
}
