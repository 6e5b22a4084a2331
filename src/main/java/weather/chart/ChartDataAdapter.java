package weather.chart;

import com.syvanex.forecaweather.provider.WeatherContract;

/**
 * Holds the parsed forecast records of one chart tab, read by the chart, the track readout and
 * the details panel. The data type is the forecast type of the records: 2, 4, 64 or 128.
 */
public class ChartDataAdapter {
    public WeatherContract.ForecastEntry[] items;
    public int dataType;

    /**
     * records comes from ForecastRecord.parseAll, whose arrays hold ForecastEntry rows; null means
     * no data.
     */
    public void setData(WeatherContract.ForecastRecord[] records, int dataType) {
        this.items = (WeatherContract.ForecastEntry[]) records;
        this.dataType = dataType;
    }

    public WeatherContract.ForecastEntry[] getItems() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * Null when position is out of range, including on an empty adapter.
     */
    public WeatherContract.ForecastEntry getItem(int position) {
        return position < 0 || position >= getCount() ? null : items[position];
    }

    public int getDateType() {
        return dataType;
    }

    /**
     * The sample type handed to ChartView.setData with the items.
     */
    public int getLastUpdateItem() {
        return dataType;
    }

    public boolean hasData() {
        return getCount() > 0;
    }
}
