/*
 * Passes each response stream, together with the report result given at construction, to
 * DataRequest.readForecasts.
 */
package weather.ui;

import com.syvanex.forecaweather.provider.DataRequest;

import java.io.InputStream;

public final class RequestStreamCallback implements DataRequest.StreamCallback {
    public final DataRequest.ReportResult request;

    public RequestStreamCallback(DataRequest.ReportResult request, DataRequest.ForecastType type) {
        this.request = request;
    }

    @Override
    public final void onStream(InputStream in) {
        DataRequest.readForecasts(request, null, in);
    }
}
