package weather.ui;

import com.syvanex.forecaweather.provider.DataRequest;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RequestXmlCallback implements DataRequest.ParserCallback {
    public final DataRequest.ReportResult request;

    public RequestXmlCallback(DataRequest.ReportResult request, DataRequest.ForecastType type) {
        this.request = request;
    }

    /**
     * Hands the parser, together with the report result given at construction, to
     * DataRequest.parseForecastParser. IO and XML parse errors propagate to the caller.
     */
    @Override
    public final void onParser(XmlPullParser parser) throws IOException, XmlPullParserException {
        DataRequest.parseForecastParser(request, null, parser);
    }
}
