package weather.chart;

/**
 * Receives the previous/next chart buttons of a ChartWidget.
 */
public interface ChartChangeDelegate {
    void showPreviousChart();

    void showNextChart();
}
