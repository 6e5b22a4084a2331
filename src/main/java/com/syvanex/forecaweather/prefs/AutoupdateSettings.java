package com.syvanex.forecaweather.prefs;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Auto-update schedule: runs every intervalMinutes from the "from" time up to the "to" time, on
 * the days whose bit (1 << (Calendar day - 1)) is set. A "to" time at or before the "from" time
 * runs past midnight; equal times make the window the whole day.
 */
public class AutoupdateSettings {

    public int toType;
    public int intervalMinutes;
    public int daysOfWeek;
    public int rruleType;
    public long toExact;
    public long endTime;
    public long fromTime;
    public long toTime;

    public AutoupdateSettings(int toType, int intervalMinutes, int daysOfWeek, int rruleType,
            long toExact, long endTime, long fromTime, long toTime) {
        this.toType = toType;
        this.intervalMinutes = intervalMinutes;
        this.daysOfWeek = daysOfWeek;
        this.rruleType = rruleType;
        this.toExact = toExact;
        this.endTime = endTime;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    public int getToType() {
        return toType;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    /**
     * The days-of-week mask.
     */
    public int getFromType() {
        return daysOfWeek;
    }

    public int getRruleType() {
        return rruleType;
    }

    /**
     * The date the picked "from" and "to" times are set on.
     */
    public long getToExact() {
        return toExact;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The "from" time; only its hour and minute count.
     */
    public long getStartTime() {
        return fromTime;
    }

    /**
     * The "to" time; only its hour and minute count.
     */
    public long getRepeatOn() {
        return toTime;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public void setDaysOfWeek(long daysOfWeek) {
        this.daysOfWeek = (int) daysOfWeek;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    /**
     * Returns the first run after now (or at now, unless strict) in zone, or 0 when no day is
     * selected. A window is tied to the day it opens on, so one opened yesterday is checked too.
     */
    public long getNextTime(TimeZone zone, long now, boolean strict) {
        final int from = minuteOfDay(zone, fromTime);
        int length = minuteOfDay(zone, toTime) - from;
        if (length <= 0) {
            length += 24 * 60;
        }
        final long step = Math.max(1, intervalMinutes) * 60000L;

        final Calendar day = Calendar.getInstance(zone);
        day.setTimeInMillis(now);
        day.add(Calendar.DAY_OF_MONTH, -1);
        for (int i = 0; i < 9; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if ((daysOfWeek & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
                continue;
            }
            day.set(Calendar.HOUR_OF_DAY, from / 60);
            day.set(Calendar.MINUTE, from % 60);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            final long start = day.getTimeInMillis();

            long next = start;
            if (now >= start) {
                next += (now - start) / step * step;
                if (strict || next < now) {
                    next += step;
                }
            }
            if (next <= start + length * 60000L) {
                return next;
            }
        }
        return 0;
    }

    private static int minuteOfDay(TimeZone zone, long time) {
        final Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
