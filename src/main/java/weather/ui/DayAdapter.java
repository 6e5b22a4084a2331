/*
 * Binds one cursor row per day item, filling an icon, a time span, a description and a high/low
 * temperature pair, and reports taps on the temperature or details area to a listener. newView
 * inflates the row and caches its child views in a DayViewHolder kept as the view's tag. bindView
 * runs on every reuse of that view, reads the holder and refreshes the contents from the cursor's
 * current row. Both tappable containers send clicks to this adapter, which turns the ClickTag set
 * during binding back into a row position for the listener.
 */
package weather.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherPrefs;
import com.syvanex.forecaweather.widget.TemperatureView;

import app.weather.WeatherIcons;
import app.weather.WidgetUtils;

import java.lang.ref.WeakReference;

public class DayAdapter extends ResourceCursorAdapter implements View.OnClickListener {

    /**
     * Scratch buffer reused by every bind. Each piece is reset with setLength(0) and copied out
     * with toString before the next piece overwrites it.
     */
    public final StringBuilder textBuffer = new StringBuilder();
    /**
     * Held weakly so the adapter never keeps the listener alive. The owner must keep its own
     * reference, or taps are dropped once the listener is collected.
     */
    public WeakReference<ClickListener> listenerRef;

    public interface ClickListener {

        void onTemperatureClick(View view, int position);

        void onDetailsClick(View view, int position);
    }

    public DayAdapter(Context context, int layout, Cursor c) {
        // false turns off ResourceCursorAdapter's auto-requery.
        super(context, layout, c, false);
    }

    /**
     * Passing null clears the old reference without replacing it, so get() then returns null and
     * onClick ignores taps.
     */
    public void setListener(ClickListener listener) {
        if (this.listenerRef != null) {
            this.listenerRef.clear();
        }
        if (listener != null) {
            this.listenerRef = new WeakReference<ClickListener>(listener);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DayViewHolder holder = (DayViewHolder) view.getTag();
        final WeatherPrefs prefs = WeatherPrefs.getInstance(context);
        int tempUnit = prefs.tempUnit;
        final StringBuilder builder = textBuffer;
        // A fresh tag on each bind carries the current cursor position, because a recycled view
        // may now show another row. Both containers share the same tag.
        final ClickTag tag = new ClickTag();
        tag.position = cursor.getPosition();
        holder.temperatureContainer.setTag(tag);
        holder.detailsContainer.setTag(tag);
        holder.iconView.setImageDrawable(WeatherIcons.createIconDrawableFromCursor(
                context, cursor, 4));
        final long start = cursor.getLong(2);
        final long end = cursor.getLong(3);
        builder.setLength(0);
        WidgetUtils.appendDateTime(context, builder, start, end, 699);
        holder.timeText.setText(builder.toString());
        holder.descriptionText.setText(cursor.getString(7));
        builder.setLength(0);
        // Column 9 is formatted as the high string and column 8 as the low string for the
        // temperature view.
        WidgetUtils.appendTemperature(builder,
                cursor.getDouble(9),
                true, false, tempUnit);
        final String high = builder.toString();
        builder.setLength(0);
        WidgetUtils.appendTemperature(builder,
                cursor.getDouble(8),
                true, false, tempUnit);
        final String low = builder.toString();
        holder.temperatureView.setTemperatures(high, low);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final DayViewHolder holder = new DayViewHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.icon);
        holder.temperatureView = (TemperatureView) view.findViewById(R.id.temperature);
        holder.timeText = (TextView) view.findViewById(R.id.time);
        holder.descriptionText = (TextView) view.findViewById(R.id.description);
        holder.temperatureContainer = view.findViewById(R.id.temperature_container);
        // The adapter itself is the click handler, so taps are routed through onClick below.
        holder.temperatureContainer.setOnClickListener(this);
        holder.detailsContainer = view.findViewById(R.id.details_container);
        holder.detailsContainer.setOnClickListener(this);
        view.setTag(holder);
        return view;
    }

    @Override
    public void onClick(View view) {
        // The listener is looked up on every tap, so a collected or cleared listener means nothing
        // happens. The view id picks the callback, and the position comes from the tag set in
        // bindView.
        final ClickListener l = listenerRef.get();
        if (l != null) {
            final int id = view.getId();
            switch (id) {
                case R.id.details_container:
                    final ClickTag tag = (ClickTag) view.getTag();
                    l.onDetailsClick(view, tag.position);
                    break;
                case R.id.temperature_container:
                    final ClickTag tag2 = (ClickTag) view.getTag();
                    l.onTemperatureClick(view, tag2.position);
                    break;
            }
        }
    }

    public static class ClickTag {
        public int position;
    }

    public static class DayViewHolder {
        public ImageView iconView;
        public TemperatureView temperatureView;
        public TextView timeText, descriptionText;
        public View temperatureContainer, detailsContainer;
    }
}
