/*
 * Binds forecast rows from a cursor into list items showing icon, time, date, description,
 * temperature and wind. newView inflates each row, caches its views in a ForecastViewHolder tag
 * and fixes the time column's width so every row lines up. bindView refreshes those views from the
 * cursor's current row, reusing one StringBuilder for each formatted piece. The static wind
 * helpers map a direction index from the cursor to an arrow drawable or its resource id.
 */
package weather.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import app.weather.WeatherIcons;
import app.weather.WeatherUnits;
import app.weather.WidgetUtils;

public class ForecastAdapter extends ResourceCursorAdapter {

    /**
     * Shared scratch buffer. Every piece is reset with setLength(0) before formatting and copied
     * with toString before the next reset.
     */
    public final StringBuilder textBuffer = new StringBuilder();
    /**
     * Width in pixels taken from the most recent newView measurement. Each new row overwrites it
     * with the same measured value.
     */
    public int timeWidth;
    /**
     * Sixteen slots indexed by the direction value. Slots 0, 4, 8 and 12 hold N, E, S and W, and
     * the three slots after each one share the next diagonal icon, so 1, 2 and 3 all show NE and
     * 13 to 15 show NW.
     */
    public static final int[] windDirIcons = new int[]{
            R.drawable.ic_wind_dir_n, R.drawable.ic_wind_dir_ne,
            R.drawable.ic_wind_dir_ne, R.drawable.ic_wind_dir_ne,
            R.drawable.ic_wind_dir_e, R.drawable.ic_wind_dir_se,
            R.drawable.ic_wind_dir_se, R.drawable.ic_wind_dir_se,
            R.drawable.ic_wind_dir_s, R.drawable.ic_wind_dir_sw,
            R.drawable.ic_wind_dir_sw, R.drawable.ic_wind_dir_sw,
            R.drawable.ic_wind_dir_w, R.drawable.ic_wind_dir_nw,
            R.drawable.ic_wind_dir_nw, R.drawable.ic_wind_dir_nw};

    public ForecastAdapter(Context context, int layout, Cursor c) {
        // false turns off ResourceCursorAdapter's auto-requery.
        super(context, layout, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ForecastViewHolder holder = (ForecastViewHolder) view.getTag();
        // Views not created by newView carry no holder and are left unbound.
        if (holder != null) {
            final WeatherPrefs prefs = WeatherPrefs.getInstance(context);
            final StringBuilder builder = textBuffer;
            holder.iconView.setImageDrawable(WeatherIcons.createIconDrawableFromCursor(
                    context, cursor, 4));
            final long start = cursor.getLong(2);
            final long end = cursor.getLong(3);
            builder.setLength(0);
            // The same start and end are formatted twice with different flags: once into the time
            // text and once into the date text.
            WidgetUtils.appendDateTime(context, builder, start, end, 1024);
            holder.timeText.setText(builder.toString());
            builder.setLength(0);
            WidgetUtils.appendDateTime(context, builder, start, end, 520);
            holder.dateText.setText(builder.toString());
            holder.descriptionText.setText(cursor.getString(7));
            builder.setLength(0);
            WidgetUtils.appendTemperature(builder,
                    cursor.getDouble(8),
                    true, false, prefs.tempUnit);
            holder.temperatureText.setText(builder.toString());
            builder.setLength(0);
            // The raw speed in column 5 is first converted into the user's wind unit, then
            // appended together with that unit.
            WeatherUnits.appendWindSpeed(context, builder, WeatherUnits.convertSpeed(
                    cursor.getDouble(5), prefs.windUnit),
                    prefs.windUnit, true);
            holder.windText.setText(builder.toString());
            // Column 6 picks the arrow. An index outside 0 to 15 yields a null drawable, so the
            // text shows no arrow.
            holder.windText.setCompoundDrawablesWithIntrinsicBounds(getWindDrawable(context,
                    cursor.getInt(6)), null, null, null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final ForecastViewHolder holder = new ForecastViewHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.icon);
        holder.temperatureText = (TextView) view.findViewById(R.id.temperature);
        holder.timeText = (TextView) view.findViewById(R.id.time);
        holder.dateText = (TextView) view.findViewById(R.id.date);
        holder.descriptionText = (TextView) view.findViewById(R.id.description);
        holder.windText = (TextView) view.findViewById(R.id.wind);
        // The reference string follows the device's 12/24-hour setting, so the column fits the
        // widest time that mode produces.
        final boolean is24Format = DateFormat.is24HourFormat(context);
        final String timeReference = is24Format ? " 23:59" : "12:59 AM";
        final LinearLayout flipper = (LinearLayout) view.findViewById(R.id.time_container);
        final float timeSize = WidgetUtils.measureTextWidth(context, timeReference, R.dimen.font_size_3);
        // The cast drops the fraction: a measured 57.8 px becomes 57.
        timeWidth = (int) timeSize;
        // The measured width is written into time_container's layout params, so every row's time
        // column has the same fixed width.
        ViewGroup.LayoutParams params = flipper.getLayoutParams();
        params.width = timeWidth;
        flipper.setLayoutParams(params);
        view.setTag(holder);
        return view;
    }

    public static class ForecastViewHolder {
        public ImageView iconView;
        public TextView temperatureText, timeText, dateText, descriptionText, windText;
    }

    /**
     * Returns null when the index is outside the table.
     */
    public static Drawable getWindDrawable(Context context, int direction) {
        final Resources resources = context.getResources();
        if (direction >= 0 && direction < windDirIcons.length) {
            return resources.getDrawable(windDirIcons[direction]);
        }
        return null;
    }

    /**
     * Same bounds check as getWindDrawable, but returns -1 instead of null when there is no icon.
     */
    public static int getWindIconRes(int direction) {
        if (direction >= 0 && direction < windDirIcons.length) {
            return windDirIcons[direction];
        }
        return -1;
    }
}
