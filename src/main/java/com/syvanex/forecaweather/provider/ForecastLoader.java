/*
 * Builds and runs the content-provider queries behind a forecast view. It turns a location id, a
 * type bit mask and a list of slot specs into a ForecastCursors bundle. loadRaw resolves which
 * location to show from the ordered id list, then loadCached queries that location's row and its
 * forecast-type rows. Each SlotSpec is matched by type to a forecast-type id and loaded by
 * loadSlot, which may requery hourly data, pick a row by the current time and load its icon.
 * Chosen positions are written back into the specs, so later loads reuse them.
 */
package com.syvanex.forecaweather.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import weather.ui.IconLoader;
import weather.ui.QuerySource;

import java.util.ArrayList;

public class ForecastLoader implements QuerySource {
    /**
     * Single-bit types that queryLocationTypes tests the mask against, in this order. 128 is not
     * listed, so no mask adds a type=128 term.
     */
    public static final int[] TYPE_FLAGS = new int[] {1, 2, 4, 64};

    public static final String[] ID_PROJECTION = new String[] {
            BaseColumns._ID
    };

    public static final String[] LOCATION_PROJECTION = new String[] {
            BaseColumns._ID,
            "display_title",
            "flags"
    };

    public static final String[] UPDATE_PROJECTION = new String[] {
            BaseColumns._ID,
            "status",
            "update_time",
            "type",
            "forecast_location_id",
    };

    /**
     * loadSlot reads column 2 as time and column 4 as the icon. HOURLY_PROJECTION and
     * DAILY_PROJECTION use the same indices, so any of the three can back a slot.
     */
    public static final String[] CURRENT_PROJECTION = new String[] {
            BaseColumns._ID, // 0
            "forecast_type_id", // 1
            "time", // 2
            "time_offset", // 3
            "icon", // 4
            "wind_speed", // 5
            "wind_dir", // 6
            "description", // 7
            "temp", // 8
            "feels_like", // 9
            "baro_pressure", // 10
            "sea_level_baro_pressure", // 11
            "humidity", // 12
            "visibility", // 13
            "distance", // 14
            "observation_name", // 15
            "location_name", // 16
            "update_time", // 17
    };

    public static final String[] HOURLY_PROJECTION = new String[] {
            BaseColumns._ID, // 0
            "forecast_type_id", // 1
            "time", // 2
            "time_offset", // 3
            "icon", // 4
            "wind_speed", // 5
            "wind_dir", // 6
            "description", // 7
            "temp", // 8
            "feels_like", // 9
            "baro_pressure", // 10
            "sea_level_baro_pressure", // 11
            "humidity", // 12
            "cloudiness", // 13
            "thunderstorm_prob", // 14
            "precip_prob", // 15
            "precip", // 16
    };

    public static final String[] DAILY_PROJECTION = new String[] {
            BaseColumns._ID, // 0
            "forecast_type_id", // 1
            "time", // 2
            "time_offset", // 3
            "icon", // 4
            "wind_speed", // 5
            "wind_dir", // 6
            "description", // 7
            "low_temp", // 8
            "high_temp", // 9
            "uv_index", // 10
            "sun_rise", // 11
            "sun_set", // 12
            "cloudiness", // 13
            "thunderstorm_prob", // 14
            "precip_prob", // 15
            "precip", // 16
            "day", // 17
    };

    public static final String[] TIME_PROJECTION = new String[] {
            "time"
    };

    /**
     * Each takes one argument: queryWithLocationId binds its id to TYPE_SELECTION, and
     * queryLocationTypes binds the location id to LOCATION_SELECTION.
     */
    public static final String LOCATION_SELECTION = "forecast_location_id" + "=?";
    public static final String TYPE_SELECTION = "forecast_type_id" + "=?";

    public static final class QuerySpec {
        public final Uri uri;
        public final String[] projection;
        public final String sortOrder;

        public QuerySpec(Uri uri, String[] projection, String sortOrder) {
            this.uri = uri;
            this.projection = projection;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * One slot to load: type picks the forecast-type row and query the data to read. Position -1
     * with flag 4 asks loadSlot to choose a row by time, and loadSlot then stores that index back
     * here.
     */
    public static final class SlotSpec {
        public final int type;
        public int position;
        public int flags;
        public final QuerySpec query;

        public SlotSpec(int type, int position, int flags, QuerySpec query) {
            this.type = type;
            this.position = position;
            this.flags = flags;
            this.query = query;
        }
    }

    /**
     * loadRaw replaces this id with the first listed location when it is not among the stored ids.
     * loadCached needs slots to be non-null.
     */
    public long locationId;
    public int flags;
    public ArrayList<SlotSpec> slots;
    public int slotCount;

    public ForecastLoader(long locationId, int flags, int slotCount,
            ArrayList<SlotSpec> slots) {
        this.locationId = locationId;
        this.flags = flags;
        this.slotCount = slotCount;
        this.slots = slots;
    }

    /**
     * Maps a type code to its query. 2 reads daily rows, 4 reads hourly rows from one hour before
     * the call onward, 64 and 128 read all hourly rows, and any other value reads current
     * conditions. The one-hour cutoff is fixed when the spec is built, not when it runs.
     */
    public static QuerySpec queryForType(int type) {
        QuerySpec spec = null;
        switch (type) {
            default:
                spec = new QuerySpec(WeatherContract.CurrentConditions.CURRENT_CONDITIONS_URI,
                        ForecastLoader.CURRENT_PROJECTION,
                        "CurrentConditions._ID ASC");
                break;

            case 2:
                spec = new QuerySpec(WeatherContract.ExpandedForecast.EXPANDED_FORECAST_URI,
                        ForecastLoader.DAILY_PROJECTION,
                        "time ASC");
                break;

            case 4: {
                long fromTime = System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS;
                spec = new QuerySpec(ContentUris.withAppendedId(
                        WeatherContract.DetailedForecast.DETAILED_FORECAST_BY_TIME_URI, fromTime),
                        ForecastLoader.HOURLY_PROJECTION,
                        "time ASC");
                break;
            }

            case 64:
            case 128:
                spec = new QuerySpec(WeatherContract.DetailedForecast.DETAILED_FORECAST_URI,
                        ForecastLoader.HOURLY_PROJECTION,
                        "time ASC");
                break;
        }
        return spec;
    }

    /**
     * Uses the same mapping as queryForType, but every branch appends the caller's time to a
     * by-time URI, and type 4 shares the 64/128 branch.
     */
    public static QuerySpec queryForTypeId(int type, long time) {
        QuerySpec spec = null;
        switch (type) {
            default:
                spec = new QuerySpec(
                        ContentUris.withAppendedId(
                                WeatherContract.CurrentConditions.CURRENT_CONDITIONS_BY_TIME_URI, time),
                        ForecastLoader.CURRENT_PROJECTION, "CurrentConditions._ID ASC");
                break;

            case 2:
                spec = new QuerySpec(
                        ContentUris.withAppendedId(
                                WeatherContract.ExpandedForecast.EXPANDED_FORECAST_BY_TIME_URI, time),
                        ForecastLoader.DAILY_PROJECTION, "time ASC");
                break;

            case 4:
            case 64:
            case 128:
                spec = new QuerySpec(
                        ContentUris.withAppendedId(
                                WeatherContract.DetailedForecast.DETAILED_FORECAST_BY_TIME_URI, time),
                        HOURLY_PROJECTION, "time ASC");
                break;
        }
        return spec;
    }

    /**
     * Returns null without querying when uri is null or the id is -1, which is what findIdByType
     * gives when no type row matched.
     */
    public static Cursor queryWithLocationId(
            ContentResolver cr, Uri uri, String[] projections, long locationId, String sortOrder) {
        Cursor cursor = null;
        if (uri != null && locationId != -1) {
            cursor = cr.query(uri, projections, TYPE_SELECTION, new String[]{String.valueOf(locationId)}, sortOrder);
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Builds the selection from the mask. For flags 5, bits 1 and 4 match, giving
     * forecast_location_id=? AND (type=1 OR type=4). With no matching bit only the location term
     * remains, so every type row of that location is returned.
     */
    public static Cursor queryLocationTypes(ContentResolver cr, long locationId, int flags) {
        StringBuilder sb = new StringBuilder();
        sb.append(LOCATION_SELECTION);
        int l = TYPE_FLAGS.length;
        int typeCount = 0;
        int type = 0;
        for (int k = 0; k < l; k++) {
            type = TYPE_FLAGS[k];
            if ((flags & type) == type) {
                if (typeCount == 0) {
                    sb.append(" AND (");
                } else {
                    sb.append(" OR ");
                }
                typeCount++;
                sb.append("type")
                        .append("=").append(TYPE_FLAGS[k]);
            }
        }
        if (typeCount > 0) {
            sb.append(")");
        }
        Cursor cursor = cr.query(WeatherContract.ForecastTypeTable.FORECAST_TYPES_URI, ForecastLoader.UPDATE_PROJECTION,
                sb.toString(),
                new String[]{String.valueOf(locationId)},
                "sort_order ASC, forecast_location_id ASC, type ASC");
        cursor.getCount();
        return cursor;
    }

    /**
     * The cursor is moved to its first row so callers can read the location's columns directly.
     */
    public static Cursor queryLocation(ContentResolver cr, long locationId) {
        Cursor cursor = null;
        cursor = cr.query(ContentUris.withAppendedId(
                        WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI, locationId),
                LOCATION_PROJECTION, null, null, "sort_order ASC");
        cursor.moveToFirst();
        return cursor;
    }

    public static Cursor queryLocationIds(ContentResolver cr) {
        Cursor cursor = cr.query(WeatherContract.ForecastLocationTable.FORECAST_LOCATION_URI,
                ForecastLoader.ID_PROJECTION, null, null, "sort_order ASC");
        cursor.getCount();
        return cursor;
    }

    /**
     * Returns -1 at once for ids of zero or less, leaving the cursor untouched. Otherwise it scans
     * from the start and stops on the first match; when nothing matches it ends past the last row
     * and returns -1.
     */
    public static int findPositionById(Cursor c, long id, int columnIndex) {
        int position = -1;
        if (id <= 0) {
            return position;
        }
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            if (c.getLong(columnIndex) == id) {
                position = c.getPosition();
                break;
            }
        }
        return position;
    }

    /**
     * Scans every row without stopping, so when several rows share the type the last one's id is
     * returned. A null cursor or no match gives -1.
     */
    public static long findIdByType(Cursor slot, int forecastType) {
        long typeId = -1;
        if (slot != null) {
            slot.moveToPosition(-1);
            while (slot.moveToNext()) {
                // column 3 is "type", column 0 is "_id" in UPDATE_PROJECTION
                if (slot.getInt(3) == forecastType) {
                    typeId = slot.getLong(0);
                }
            }
        }
        return typeId;
    }

    /**
     * A null spec gives an empty slot with no cursor. A spec whose type has no row gets a null
     * cursor, because queryWithLocationId skips id -1.
     */
    public static ForecastCursors.ForecastSlot loadSlot(Context context,
            ContentResolver cr, SlotSpec spec, Cursor forecastTypes) {
        ForecastCursors.ForecastSlot forecastSlot = new ForecastCursors.ForecastSlot();
        if (spec == null) {
            return forecastSlot;
        }
        forecastSlot.type = spec.type;
        forecastSlot.flags = spec.flags;
        forecastSlot.position = spec.position;
        long typeId = findIdByType(forecastTypes, forecastSlot.type);
        Cursor cursor = queryWithLocationId(cr, spec.query.uri,
                spec.query.projection, typeId, spec.query.sortOrder);
        // A short hourly result of 1 to 11 rows is replaced by the newest stored hourly rows,
        // counted back from the last one.
        if (forecastSlot.type == 4
                && cursor != null && cursor.getCount() > 0 && cursor.getCount() < 12) {
            cursor.close();
            cursor = null;
            Cursor timeCursor = queryWithLocationId(cr, WeatherContract.DetailedForecast.DETAILED_FORECAST_URI,
                    ForecastLoader.TIME_PROJECTION,
                    typeId, "time ASC");
            if (timeCursor != null) {
                if (timeCursor.moveToLast()) {
                    // With 20 rows the cursor starts at index 19 and steps back 12 times to index
                    // 7, whose time becomes the lower bound. With 12 rows or fewer it steps before
                    // the first row.
                    int k = 0;
                    while (k < 12 && timeCursor.moveToPrevious()) {
                        k++;
                    }
                    // Stepping off the front means that every stored row is requeried.
                    long since = timeCursor.isBeforeFirst() ? 0 : timeCursor.getLong(0);
                    Uri matrixUri = ContentUris.withAppendedId(
                            WeatherContract.DetailedForecast.DETAILED_FORECAST_BY_TIME_URI, since);
                    cursor = queryWithLocationId(cr, matrixUri,
                            spec.query.projection,
                            typeId,
                            spec.query.sortOrder);

                }
                timeCursor.close();
            }
        }
        // flag 4: start at the last entry that is not in the future
        if ((spec.flags & 4) != 0
                && spec.position == -1 && cursor != null) {
            // Stops on the first future row and steps back one. If the first row is already in the
            // future the position becomes -1. If no row is, the loop ends past the last row and
            // the position equals the count. moveToSlot later clamps both. Once stored in spec,
            // position is no longer -1, so the next load keeps this row.
            long current = System.currentTimeMillis();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long time = cursor.getLong(2);
                if (time > current) {
                    cursor.moveToPrevious();
                    break;
                }
            }
            spec.position = cursor.getPosition();
            forecastSlot.position = spec.position;
        }
        // flag 1: load the icon of the selected row
        if ((spec.flags & 1) != 0
                && moveToSlot(cursor, spec.position)) {
            // Reread because moveToSlot may have clamped the target; for example, 5 on a five-row
            // cursor becomes 4.
            forecastSlot.icon = IconLoader.loadIconFromCursor(context, cursor, 4);
            forecastSlot.position = cursor.getPosition();
        }
        forecastSlot.cursor = cursor;
        return forecastSlot;
    }

    /**
     * Clamps the target into 0..count-1 and moves there. A null or closed cursor returns false. So
     * does an empty one, where the target ends up 0 and the move fails.
     */
    public static boolean moveToSlot(Cursor c, int targetPosition) {
        if (c == null || c.isClosed()) {
            return false;
        }

        int count = c.getCount();

        if (targetPosition >= count) {
            targetPosition = count - 1;
        }
        if (targetPosition < 0) {
            targetPosition = 0;
        }
        return c.moveToPosition(targetPosition);
    }

    @Override
    public int getType() {
        return slotCount;
    }

    @Override
    public ForecastCursors loadRaw(Context context, ContentResolver cr, int mask) {
        ForecastCursors forecastCursors = null;
        Cursor cursor = queryLocationIds(cr);
        if (cursor == null) {
            forecastCursors = new ForecastCursors();
            forecastCursors.slots = new ArrayList<ForecastCursors.ForecastSlot>();
            int l = slots != null && slots.size() > 0 ? slots.size() : 1;
            for (int i = 0; i < l; i++) {
                ForecastCursors.ForecastSlot slot = new ForecastCursors.ForecastSlot();
                if (slots != null) {
                    SlotSpec spec = slots.get(i);
                    slot.type = spec.type;
                    slot.flags = spec.flags;
                    slot.position = spec.position;
                }
                forecastCursors.slots.add(slot);
            }
        } else {
            // An id missing from the list, or one of zero or less, falls back to the first listed
            // location. With no rows, locationId keeps its value.
            if (findPositionById(cursor, locationId, 0) < 0) {
                if (cursor.moveToPosition(0)) {
                    locationId = cursor.getLong(0);
                }
            }
            forecastCursors = loadCached(context, cr, mask);
            // Handing the id cursor to the result means ForecastCursors.close closes it.
            forecastCursors.locationIds = cursor;
        }
        return forecastCursors;
    }

    @Override
    public ForecastCursors loadCached(Context context, ContentResolver cr, int mask) {
        ForecastCursors forecastCursors = new ForecastCursors();
        forecastCursors.slots = new ArrayList<ForecastCursors.ForecastSlot>();
        if (locationId > 0) {
            forecastCursors.location = queryLocation(cr, locationId);
            forecastCursors.types = queryLocationTypes(cr, locationId, flags);
        }
        int l = slots.size();
        for (int i = 0; i < l; i++) {
            SlotSpec spec = slots.get(i);
            forecastCursors.slots.add(loadSlot(context, cr, spec, forecastCursors.types));
        }
        return forecastCursors;
    }
}
