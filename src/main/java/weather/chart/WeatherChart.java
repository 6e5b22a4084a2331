/*
 * Renders a forecast chart on an Android Canvas: a shaded column background, time or weekday
 * labels along the bottom, value labels on the left, and one active data series drawn as bars or
 * temperature tracks. Callers hand over forecast entries with setSamples, choose a series with
 * setChartType, give geometry through setBounds and setPadding, then call draw. draw first sizes
 * the plot area in updateLayout, builds the active series from the samples if needed, lays out the
 * bottom labels once per data change and then lets the series plot itself. The inner series
 * classes read the chart's geometry, paints and selection fields directly. Dirty flags, nulled
 * caches and nulled shaders mark what must be recomputed on the next draw.
 */
package weather.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.syvanex.forecaweather.R;
import com.syvanex.forecaweather.provider.WeatherContract;
import com.syvanex.forecaweather.provider.WeatherPrefs;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Draw weather chart.
 */
public class WeatherChart {

    /**
     * Shared placeholder for bounds before the first setBounds call; setBounds swaps in a private
     * Rect rather than mutating this one, since every instance starts out pointing at it.
     */
    public static final Rect emptyRect = new Rect();

    /**
     * Packed ARGB pairs: each array gives the two stops of a vertical LinearGradient, the first at
     * the topmost plotted point and the second at the chart bottom. These five series arrays are
     * passed to the series constructors as their gradient colors.
     */
    public static final int[] humidityColors = {
        -2331136, -6270976
    };
    public static final int[] precipitationColors = {
        -10514433, -12357674
    };
    public static final int[] windColors = {
        -16725816, -16738666
    };
    public static final int[] temperatureColors = {
        -16759322, -16763212
    };
    public static final int[] pressureColors = {
        -8592384, -11826688
    };

    /**
     * Gradient stops for the temperature tracks; drawAlternatingPaths gives even-indexed bar paths
     * the shadow variant and odd-indexed ones the main variant, so adjacent column spans alternate
     * in shade.
     */
    public static final int[] highColors = {
        -13265, -1532928
    };
    public static final int[] highShadowColors = {
        -27355, -1285888
    };
    public static final int[] lowColors = {
        -2039808, -7307240
    };
    public static final int[] lowShadowColors = {
        -5729472, -10467312
    };
    public static final int[] midColors = {
        -3608352, -11507552
    };
    public static final int[] midShadowColors = {
        -10450728, -13088664
    };

    /**
     * Stops for the selection highlight gradient that drawColumns builds lazily over the full
     * chart height.
     */
    public static final int[] selectionColors = {
        -11226, -26112
    };
    /**
     * The two alternating background band gradients drawn behind the temperature tracks by
     * drawBackground.
     */
    public static final int[] barColors = {
        -14079703, -15724528
    };
    public static final int[] barAltColors = {
        -13290187, -15724528
    };
    /**
     * Background gradient for bar-type charts, spanning the whole plot area.
     */
    public static final int[] fillColors = {
        -14079703, -15724528
    };

    /**
     * Lazily created by getFormatter and bound to formatBuffer; a Formatter appends to its buffer,
     * so callers reset formatBuffer before each format call. Both are static, so all chart
     * instances share them.
     */
    public static Formatter sharedFormatter;
    public static StringBuilder formatBuffer = new StringBuilder();

    /**
     * fillPaint paints backgrounds and selection highlights; drawBackground saves and restores its
     * alpha, while its shader and style are set anew by each user.
     */
    public Paint fillPaint;
    public Paint labelPaint;
    public Paint curvePaint;
    public Paint dashedCurvePaint;
    public Paint gridLinePaint;
    /**
     * strokePaint fills the bar rectangles and track paths with a series gradient; its style is
     * left at the Paint default.
     */
    public Paint strokePaint;

    public Paint leftLabelPaint;
    public Paint centerLabelPaint;
    /**
     * UTC clock set by setSamples to the first sample's shifted timestamp; layoutLabels reads its
     * hour and weekDay as the first bottom label.
     */
    public Time time;
    public Rect bounds = emptyRect;
    /**
     * Extra padding around the chart inside bounds, set by setPadding and subtracted in
     * updateLayout.
     */
    public Rect insets = new Rect();
    public WeatherPrefs settings;

    /**
     * Divider widths between bar columns, chosen by column width, plus the minimum plot size and
     * grid cell height, all read from dimension resources in initialize.
     */
    public int dividerWidth;
    public int thinDividerWidth;
    public int minCellWidth;

    public int leftPadding;
    public int topPadding;
    public int rightPadding;
    public int bottomPadding;

    /**
     * Horizontal offset of left value labels from chartLeft, and the length of the tick nick drawn
     * there.
     */
    public int verticalLabelOffset;
    public int verticalNickWidth;

    /**
     * Alpha applied to background fills in drawBackground; fully opaque by default.
     */
    public int fillAlpha = 255;

    /**
     * Column count fixed by the sample type in setSamples; it caps sampleCount, sets the column
     * layout in layoutLabels and the divider count in drawBackground.
     */
    public int maxColumns;

    /**
     * Forecast entries from setSamples; entries past sampleCount are ignored.
     */
    public WeatherContract.ForecastEntry[] samples;
    /**
     * chartType selects the plotted series (0 temperature, 1 pressure, 2 precipitation
     * probability, 3 total precipitation, 4 wind, 5 humidity). lastChartType holds the sample type
     * code given to setSamples (2, 4, 64 or 128), which decides the column layout, the label kind
     * and which forecast class the samples are cast to.
     */
    public int chartType = -1;
    public int lastChartType = -1;
    /**
     * Number of samples plotted, the smaller of the array length and maxColumns; zero makes draw
     * do nothing.
     */
    public int sampleCount;

    /**
     * One cached series per chart type, each keeping its values until resetSeries; the
     * temperatureSeries field is filled with total precipitation for chart type 3, and trackSeries
     * holds the temperature data.
     */
    public IntSeries humiditySeries;
    public IntSeries precipitationSeries;
    public DoubleSeries temperatureSeries;
    public DoubleSeries pressureSeries;
    public DoubleSeries windSeries;
    public TrackSeries trackSeries;
    /**
     * Series currently drawn; null after resetSeries until setChartType assigns one, which draw
     * triggers when needed.
     */
    public ChartSeries activeSeries;

    // Chart area in pixels.
    public float chartWidth;
    /**
     * Plot-area height and its left and bottom pixel edges, computed in updateLayout; the top edge
     * is chartBottom minus chartHeight.
     */
    public float chartHeight;
    public float chartLeft;
    public float chartBottom;
    /**
     * Desired number of grid intervals on the value axis: plot height divided by minCellWidth, at
     * least 2.
     */
    public int tickCount;

    // Column layout and bottom axis labels.
    public float columnWidth;
    /**
     * Gap between bar columns, zero for the temperature chart; set in layoutLabels and used by the
     * series to space their points.
     */
    public int columnGap;
    /**
     * Bottom axis label texts and their horizontal centers, parallel arrays built by layoutLabels.
     */
    public String[] xLabels;
    public Float[] xLabelPositions;

    /**
     * Dirty flags: rebuildLayout makes updateLayout recompute the plot area, rebuildData makes
     * draw rerun layoutLabels, and layoutReady caches whether the last layout left a usable area.
     */
    public boolean rebuildLayout;
    public boolean rebuildData;
    public boolean layoutReady;

    /**
     * Length and right-side gap of the dashed sample line drawn next to the comfort level caption.
     */
    public int comfortLineWidth;
    public int comfortLineOffset;
    /**
     * Cached gradients tied to the current plot coordinates; invalidate nulls them so they are
     * rebuilt for new bounds.
     */
    public Shader fillGradient;
    public Shader barGradient;
    public Shader barAltGradient;
    public Shader selectionGradient;
    /**
     * Format string last chosen by buildGridLabels for the value axis, exposed through
     * getValueFormat.
     */
    public String valueFormat;
    public boolean use24HourClock;
    /**
     * showComfortLevel enables the caption in drawBackground for the temperature chart.
     * comfortLevelAnnounced is a one-shot flag toggled by takeComfortLevelAnnounce and
     * resetComfortLevelAnnounce; while set it hides the caption and suppresses the topmost value
     * label.
     */
    public boolean showComfortLevel;
    public String comfortLevelText;
    public int comfortLevelWidth;
    public boolean comfortLevelAnnounced;

    /**
     * hourStep is the hours (or days) advanced per label column and stepFactor the number of
     * columns between labels; their product is the label increment in layoutLabels.
     */
    public int hourStep;
    public int stepFactor;

    /**
     * Font metrics captured once in initialize for padding and baseline math; they do not follow
     * later text size changes.
     */
    public Paint.FontMetricsInt leftLabelMetrics;
    public Paint.FontMetricsInt centerLabelMetrics;

    /**
     * Reusable buffer so labels are built without a new builder per label.
     */
    public StringBuilder labelBuilder = new StringBuilder();

    /**
     * Number of columns grouped per background band and per bar path; setSamples sets its single
     * entry to 1 for every known type.
     */
    public int[] columnSpans = new int[1];

    /**
     * selectedIndex and hoverIndex use -1 for none; a selection in range takes priority over
     * hover, and hoverIndex only changes while hoverEnabled is true.
     */
    public int selectedIndex = -1;
    public int hoverIndex = -1;
    public boolean hoverEnabled = false;

    /**
     * Picks the line stroke width and the shadow radius passed as mitter from screen density:
     * below 1 gives 1.5 px and 0.5, otherwise 2 and 2.
     */
    public WeatherChart(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float strokeWidth;
        float mitter;
        if (density < 1) {
            strokeWidth = 1.5f;
            mitter = 0.5f;
        } else {
            strokeWidth = 2;
            mitter = 2;
        }
        initialize(context, strokeWidth, mitter);
    }

    /**
     * Drop cached layout and shaders so they are rebuilt on next draw.
     */
    public final void invalidate() {
        // Raising both rebuild flags and clearing layoutReady makes the next draw recompute the
        // plot area and bottom labels; clearCache keeps each series' values but drops its points,
        // so they are replotted from the same data with the new geometry.
        rebuildLayout = true;
        rebuildData = true;
        layoutReady = false;
        humiditySeries.clearCache();
        precipitationSeries.clearCache();
        temperatureSeries.clearCache();
        windSeries.clearCache();
        trackSeries.clearCache();
        pressureSeries.clearCache();
        // These gradients were built for the old coordinates, so they are dropped and recreated
        // lazily on the next draw.
        fillGradient = null;
        barGradient = null;
        barAltGradient = null;
        selectionGradient = null;
    }

    /**
     * Layout X axis labels.
     */
    public final void layoutLabels() {
        // Reads all geometry into locals; chartWidth and chartLeft must be current, so draw calls
        // this only after updateLayout succeeded.
        int chartType = this.chartType;
        // maxDayOfWeek holds the sample type code: 2 gives weekday labels, 128 aligns labels with
        // dividers, anything else gives hour labels.
        int maxDayOfWeek = this.lastChartType;
        StringBuilder labelBuffer = this.labelBuilder;
        boolean use24HourClock = this.use24HourClock;

        float chartWidth = this.chartWidth;
        float chartLeft = this.chartLeft;
        int hour = this.time.hour;
        int weekDay = this.time.weekDay;
        int dayCount = this.maxColumns;
        int stepFactor = this.stepFactor;
        // Label increment: for type 64, hourStep 3 times stepFactor 2 gives 6 hours between labels
        // that are two columns apart.
        int hourStep = this.hourStep * stepFactor;

        Paint labelPaint = this.centerLabelPaint;

        int columnGap;
        float columnWidth;
        float fixedStep;
        float startPos;

        float right = chartLeft + chartWidth;

        if (chartType == 0) {// TrackSeries
            // Temperature points sit on column boundaries, so the width splits into dayCount - 1
            // intervals with no gap; e.g. 600 px and 7 columns give 100 px per column and a label
            // at each boundary.
            columnWidth = (chartWidth / (dayCount - 1));
            columnGap = 0;
            startPos = 0;
            fixedStep = stepFactor * columnWidth;
        } else {
            // Use thin dividers when columns are narrow.
            if (chartWidth / dayCount < 10) {
                columnGap = thinDividerWidth;
            } else {
                columnGap = dividerWidth;
            }
            // Columns share the width left after the dividers; e.g. 700 px, 7 columns and a 4 px
            // gap give (700 - 24) / 7, about 96.6 px per column, and a 100.6 px step.
            columnWidth = (chartWidth - ((dayCount - 1) * columnGap)) / dayCount;
            fixedStep = (columnGap + columnWidth) * stepFactor;
            // Align the label with column center (or the divider for type 128).
            startPos = maxDayOfWeek == 128 ? -columnGap / 2 : columnWidth / 2;
        }
        // Remember column gap and width for future use.
        this.columnGap = columnGap;
        this.columnWidth = columnWidth;

        // Labels are collected into lists because their count depends on where the last one lands.
        ArrayList<Float> axisPoints = new ArrayList<Float>();
        ArrayList<String> axisLabels = new ArrayList<String>();

        float columnHalfWidth = columnWidth / 2;
        // nextPos is the unclamped next anchor and xPos the anchor actually used; the loop ends
        // after pinning one label to the right edge or when no further label fits.
        float nextPos = chartLeft;
        float xPos = nextPos;
        boolean lastPosition = false;
        while (true) {
            // Fix last position to right border.
            if (nextPos > right) {
                // Distance from the previous anchor to the right edge decides whether a pinned
                // final label fits; e.g. right 700, previous anchor 660 and a 48 px half column
                // leave 40 px, so no extra label is added.
                float prevStep = right - xPos;
                if (prevStep < columnHalfWidth) {
                    // Drop last one too close to right border (1/2 column).
                    break;
                }
                // When labels skip columns, a final pinned label is added only if at least a full
                // label step remains.
                if (stepFactor > 1 && prevStep < fixedStep) {
                    break;
                }
                // Stop loop on next round.
                lastPosition = true;
                xPos = right;
            } else {
                xPos = nextPos;
            }

            // Despite its name, yPos is the label's horizontal center: the anchor shifted by
            // startPos.
            float yPos = xPos + startPos;
            if (yPos > right) {
                // Label is out of drawing area.
                break;
            }

            labelBuffer.setLength(0);
            if (maxDayOfWeek == 2) {
                // Day of week label
                labelBuffer.append(DateUtils.getDayOfWeekString(weekDay + 1, DateUtils.LENGTH_MEDIUM));
                weekDay += hourStep;
                // Wraps the weekday once; e.g. Saturday 6 plus 1 becomes 0, Sunday.
                if (weekDay > 6) {
                    weekDay -= 7;
                }
            } else {
                // Time of day label
                if (use24HourClock) {
                    labelBuffer.append(hour);
                } else {
                    // 12-hour labels map 0 and 12 to 12 and 13 to 1, with no AM/PM suffix.
                    int hour12 = hour % 12;
                    if (hour12 == 0) {
                        hour12 = 12;
                    }
                    labelBuffer.append(hour12);
                }
                hour += hourStep;
                // Wraps past midnight, e.g. 21 + 6 = 27 becomes 3.
                if (hour > 23) {
                    hour -= 24;
                }
            }
            String label = labelBuffer.toString();
            // Try keep label inside the client area.
            if (xPos == chartLeft) {
                // Keep label on left border if its width fit in the view.
                float secondHalfWidth = yPos - labelPaint.measureText(label) / 2;
                if (secondHalfWidth < chartLeft - leftPadding - insets.left) {
                    yPos += chartLeft - leftPadding - insets.left - secondHalfWidth;
                }
            } else if (xPos >= right - columnWidth) {
                // Keep label on right border if fits.
                float secondHalfWidth = yPos + labelPaint.measureText(label) / 2;
                if (secondHalfWidth > rightPadding + right + insets.right) {
                    yPos -= secondHalfWidth - (rightPadding + right + insets.right);
                }
            }

            axisPoints.add(yPos);
            axisLabels.add(label);
            // Last cycle.
            if (lastPosition) {
                break;
            }
            // The next anchor is measured from the anchor just used, so labels stay fixedStep
            // apart.
            nextPos = xPos + fixedStep;
        }

        int count = axisLabels.size();
        // When no label fits, the previous arrays are kept rather than cleared.
        if (count > 0) {
            this.xLabels = axisLabels.toArray(new String[count]);
            this.xLabelPositions = axisPoints.toArray(new Float[count]);
        }
    }

    /**
     * Folds one reading into a running minimum, skipping Double.MIN_VALUE, which marks a missing
     * value throughout this class; e.g. minValid(3.2, 5) is 3.2 and minValid(Double.MIN_VALUE, 5)
     * is 5. Double.MIN_VALUE is the smallest positive double, not a negative number.
     */
    public static double minValid(double value, double min) {
        if (value != Double.MIN_VALUE && value < min) {
            return value;
        }
        return min;
    }

    /**
     * Running-maximum counterpart of minValid with the same missing-value rule.
     */
    public static double maxValid(double value, double max) {
        if (value != Double.MIN_VALUE && value > max) {
            return value;
        }
        return max;
    }

    /**
     * Creates the shared formatter on first use with the default locale of that moment, so later
     * locale changes do not alter its output.
     */
    public static Formatter getFormatter() {
        if (sharedFormatter == null) {
            sharedFormatter = new Formatter(formatBuffer, Locale.getDefault());
        }
        return sharedFormatter;
    }

    /**
     * Add vertical labels.
     */
    public final void buildGridLabels(ArrayList<String> labels, ArrayList<Float> yPositions, float minValue, float maxValue, float valHeight, int tickCount) {
        // Fills the parallel lists with value-axis labels and their y pixels, measured up from
        // chartBottom at valHeight pixels per unit; a zero range or scale returns with both lists
        // empty, leaving the series without labels.
        float dataRange = maxValue - minValue;
        if (dataRange == 0 || valHeight == 0) {
            return;
        }
        int chartType = this.chartType;
        float yPos = chartBottom;
        StringBuilder labelBuffer = this.labelBuilder;
        WeatherPrefs settings = this.settings;
        // Decimal labels for total precipitation, pressure in unit 3 and wind in any unit but 8;
        // everything else gets integer labels.
        if (chartType == 3 || (chartType == 1 && settings.pressureUnit == 3)
                || (chartType == 4 && settings.windUnit != 8)) {
            // Use accurate format until last tick.
            Formatter formatter = getFormatter();
            StringBuilder buffer = formatBuffer;
            // Precision follows the tick spacing or a small positive minimum: range 2.5 over 5
            // ticks gives 0.5 and %.1f, range 0.04 over 4 ticks gives 0.01 and %.3f.
            float tickSpace = dataRange / tickCount;
            String tickFormat;
            if (tickSpace <= 0.001f || (minValue < 0.001f && minValue > 0)) {
                tickFormat = "%.4f";
            } else if (tickSpace <= 0.01f || (minValue < 0.01f && minValue > 0)) {
                tickFormat = "%.3f";
            } else if (tickSpace <= 0.1f || (minValue < 0.1f && minValue > 0)) {
                tickFormat = "%.2f";
            } else {
                tickFormat = "%.1f";
            }
            valueFormat = tickFormat;
            // Ticks stop half a step below the maximum and the maximum itself is added last at the
            // top, so float drift cannot drop or duplicate it; e.g. 1000 to 1010 over 5 ticks
            // labels 1000, 1002, 1004, 1006, 1008 and 1010.
            float maxThreshold = maxValue - tickSpace / 2;
            for (float value = minValue; value <= maxThreshold; value += tickSpace) {
                yPositions.add(yPos - (value - minValue) * valHeight);
                // Add vertical label.
                labelBuffer.setLength(0);
                // The formatter appends to formatBuffer, so it is cleared before each call to hold
                // only this value.
                buffer.setLength(0);
                labelBuffer.append(formatter.format(tickFormat, value));
                labels.add(labelBuffer.toString());
            }
            yPositions.add(yPos - dataRange * valHeight);
            // Add maximum value from the layout (precision may vary).
            labelBuffer.setLength(0);
            buffer.setLength(0);
            labels.add(labelBuffer.append(formatter.format(tickFormat, maxValue)).toString());
        } else {
            // Integer labels; the remainder of the range is spread over the first steps.
            valueFormat = "%.0f";
            // The range is truncated to int; a range smaller than tickCount steps by 1 per label,
            // otherwise the remainder tickStep is spread as one extra unit over the first steps.
            int range = (int) dataRange;
            int tickRate = range / tickCount;
            int tickStep;
            if (tickRate < 1) {
                tickRate = 1;
                tickStep = 0;
            } else {
                tickStep = range - tickCount * tickRate;
            }
            // Example: 0 to 10 with 4 ticks gives tickRate 2 and remainder 2, so labels fall at 0,
            // 3, 6, 8 and 10, covering the full range.
            for (int tickValue = (int) minValue; tickValue <= maxValue; tickValue += tickRate) {
                yPositions.add(yPos - (tickValue - minValue) * valHeight);
                // Add vertical label.
                labelBuffer.setLength(0);
                labelBuffer.append(tickValue);
                // Percent suffix for humidity and precipitation probability, a ring degree mark
                // for temperature, nothing for other types.
                if (chartType == 5 || chartType == 2) {
                    labelBuffer.append("%");
                } else if (chartType == 0) {
                    labelBuffer.append("\u02da");
                }
                labels.add(labelBuffer.toString());

                // Consumes one unit of the remainder by widening this step.
                if (tickStep > 0) {
                    tickValue++;
                    tickStep--;
                }
            }
        }
    }

    /**
     * Builds all paints, metrics, paddings and series from resources and preferences, then marks
     * everything dirty; the constructor calls it with the density-based stroke width and shadow
     * radius.
     */
    public final void initialize(Context context, float strokeWidth, float mitter) {
        final Resources resources = context.getResources();

        settings = WeatherPrefs.getInstance(context);

        // A UTC Time with no DST or offset shows the timestamp from setSamples, already shifted by
        // the sample's timeOffset, without any further zone change.
        time = new Time("UTC");
        time.isDst = 0;
        time.gmtoff = 0;

        int labelTextColor = resources.getColor(R.color.chart_label);
        int verticalLabelColor = resources.getColor(R.color.chart_vert_label);
        int shadowColor = resources.getColor(R.color.chart_path_shadow);
        int commonColor = resources.getColor(R.color.chart_temp);

        float labelSize = resources.getDimension(R.dimen.chart_label);
        // Radius 8 rounds the joints of the temperature polylines.
        CornerPathEffect pathEffect = new CornerPathEffect(8);

        fillPaint = new Paint();
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setTextSize(labelSize);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(labelTextColor);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // labelPaint draws the empty-series caption in the chart center, with its own text size.
        labelPaint.setTextSize(resources.getDimension(R.dimen.chart_empty));
        labelPaint.setShadowLayer(2.75f, 1, 1, shadowColor);

        curvePaint = new Paint();
        styleLine(curvePaint, commonColor, strokeWidth, mitter, shadowColor);
        curvePaint.setPathEffect(pathEffect);

        dashedCurvePaint = new Paint();
        styleLine(dashedCurvePaint, commonColor, strokeWidth, mitter, shadowColor);
        // Dashes of 4 on and 4 off applied after the corner rounding, for the feels-like line and
        // the comfort sample line.
        dashedCurvePaint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[]{4, 4}, 0), pathEffect));

        strokePaint = new Paint();
        // Bars and track fills are drawn without anti-aliasing but with dithering for their
        // gradients.
        strokePaint.setAntiAlias(false);
        strokePaint.setDither(true);

        leftLabelPaint = new Paint();
        leftLabelPaint.setAntiAlias(true);
        leftLabelPaint.setColor(verticalLabelColor);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        leftLabelPaint.setShadowLayer(2, 1, 1, shadowColor);
        leftLabelPaint.setTextSize(labelSize);
        // Metrics are taken after the text size is set, so they match the drawn labels.
        leftLabelMetrics = leftLabelPaint.getFontMetricsInt();

        centerLabelPaint = new Paint();
        centerLabelPaint.setAntiAlias(true);
        centerLabelPaint.setColor(labelTextColor);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);
        centerLabelPaint.setShadowLayer(2, 1, 1, shadowColor);
        centerLabelPaint.setTextSize(labelSize);
        centerLabelMetrics = centerLabelPaint.getFontMetricsInt();

        gridLinePaint = new Paint();
        gridLinePaint.setAntiAlias(false);
        gridLinePaint.setColor(resources.getColor(R.color.chart_border_line));

        verticalLabelOffset = resources.getDimensionPixelOffset(R.dimen.chart_vert_label_offest);
        verticalNickWidth = resources.getDimensionPixelOffset(R.dimen.chart_vert_nick);
        dividerWidth = resources.getDimensionPixelOffset(R.dimen.chart_divider);
        thinDividerWidth = resources.getDimensionPixelOffset(R.dimen.chart_thin_divider);
        minCellWidth = resources.getDimensionPixelOffset(R.dimen.chart_cell_width);

        leftPadding = 0;
        rightPadding = 0;
        // Top padding leaves room above the plot for the highest value label, whose text sits
        // above its tick line; bottom padding fits one line of bottom labels below chartBottom.
        topPadding = -leftLabelMetrics.top;
        bottomPadding = -centerLabelMetrics.top + centerLabelMetrics.bottom;

        use24HourClock = DateFormat.is24HourFormat(context);
        comfortLevelText = resources.getString(R.string.chart_comfort_level);
        // Caption width is measured once so drawBackground can right-align it against the plot
        // edge.
        comfortLevelWidth = (int) centerLabelPaint.measureText(comfortLevelText);
        comfortLineWidth = resources.getDimensionPixelOffset(R.dimen.chart_comfort_line_width);
        comfortLineOffset = resources.getDimensionPixelOffset(R.dimen.chart_comfort_line_offset);

        // temperatureSeries receives the precipitation caption since setChartType fills it with
        // total precipitation; pressure gets no caption text.
        String precipText = resources.getString(R.string.chart_empty_precipitation);

        trackSeries = new TrackSeries(context);
        humiditySeries = new IntSeries(humidityColors, resources.getString(R.string.chart_empty_humidity));
        precipitationSeries = new IntSeries(precipitationColors, precipText);
        temperatureSeries = new DoubleSeries(temperatureColors, precipText);
        pressureSeries = new DoubleSeries(pressureColors, "");
        windSeries = new DoubleSeries(windColors, resources.getString(R.string.chart_empty_wind));

        // Starts on the temperature chart with every rebuild flag raised, so the first draw
        // computes layout, labels and series.
        chartType = 0;
        rebuildLayout = true;
        layoutReady = false;
        rebuildData = true;
    }

    /**
     * Get sample index on X position of mouse cursor.
     *
     * @param x absolute X position on screen.
     * @return sample index or -1 if there is no sample there.
     */
    public int getIndexAt(float x) {
        // Needs a computed series: before the first draw points is null and the answer is -1.
        ChartSeries series = activeSeries;
        if (series != null && series.points != null) {
            float xPos = chartLeft;
            // x is clamped into the plot, so touches outside still map to the first or last
            // column.
            if (x <= xPos) {
                x = xPos;
            } else if (x > xPos + chartWidth) {
                x = xPos + chartWidth;
            }
            int result = (int) (x - xPos);
            if (chartType == 0) {
                // Temperature points are column boundaries, so the offset is rounded to the
                // nearest one; with a 100 px step, offset 149 gives index 1 and 160 gives 2.
                // Indexes at or past sampleCount give -1.
                int refine = (int) (result / (columnWidth + columnGap) + 0.5f);
                if (refine < sampleCount) {
                    return refine;
                }
            } else {
                float position = result;
                // Bar columns: the net result is floor(offset / step), so a touch in a divider
                // counts for the column on its left; e.g. 250 px with a 100 px step gives 2, and
                // an index at or past sampleCount gives -1.
                int refine = (int) (position / (columnGap + columnWidth));
                if (position - refine * (columnWidth + columnGap) >= 0) {
                    refine++;
                }
                if (refine <= sampleCount) {
                    refine--;
                    return refine;
                }
            }
        }
        return -1;
    }

    /**
     * Get X pixel position of the sample.
     *
     * @param index sample index. It's not verified.
     * @return X pixel position for the sample.
     */
    public int getSampleX(int index) {
        // Temperature points already sit on column boundaries; bar points mark a column's left
        // edge, so half a column is added to reach its center. The index must be valid in points.
        return (int) (chartType == 0 ? activeSeries.points[index].x : activeSeries.points[index].x + columnWidth / 2);
    }

    /**
     * Set chart bounds for drawing.
     *
     * @param left   The X coordinate of the left side of the rectangle
     * @param top    The Y coordinate of the top of the rectangle
     * @param right  The X coordinate of the right side of the rectangle
     * @param bottom The Y coordinate of the bottom of the rectangle
     */
    public void setBounds(int left, int top, int right, int bottom) {
        Rect bounds;
        // Replace the shared empty default before changing it.
        if ((bounds = this.bounds) == emptyRect) {
            this.bounds = bounds = new Rect();
        }
        // Check whether bounds had changed.
        if (bounds.left != left || bounds.top != top
                || bounds.right != right || bounds.bottom != bottom) {
            // Only a real change invalidates, so repeated layout passes with the same rectangle
            // keep the cached layout and shaders.
            bounds.set(left, top, right, bottom);
            invalidate();
        }
    }

    /**
     * Set new chart type for the data or invalidate the chart if its type was
     * changed.
     *
     * @param chartType new chart type.
     */
    public void setChartType(int chartType) {
        // Returns early only when this type is already active; a reset series (activeSeries null)
        // is rebuilt even for the same type.
        if (chartType == this.chartType && activeSeries != null) {
            // Already showing this type.
            return;
        }

        this.chartType = chartType;
        // Raised before the samples check so the next draw lays out the bottom labels again.
        rebuildData = true;
        WeatherContract.ForecastEntry[] samples = this.samples;
        if (samples == null) {
            // No samples to prepare yet.
            return;
        }

        // maxSamples holds the sample type: 2 means daily entries cast to ExpandedForecast, other
        // types are cast to DetailedForecast, so the casts rely on setSamples having received the
        // matching class.
        int maxSamples = lastChartType;
        int sampleCount = this.sampleCount;
        // Each case fills its series only while isEmpty, so values survive switching types until
        // resetSeries; unknown types fall into the temperature case and chartType becomes 0.
        switch (chartType) {
            case 0:
            default: {   // Temperature
                this.chartType = 0;
                TrackSeries series = trackSeries;
                if (series.isEmpty()) {
                    double[] lowValues = new double[sampleCount];
                    double[] highValues;
                    double[] midValues;
                    // Starting extremes are sentinels; minValid and maxValid skip missing
                    // readings, so if every reading is missing they stay unchanged and the axis
                    // bounds remain Integer.MIN_VALUE, which TrackSeries.recompute treats as
                    // nothing to plot.
                    double minTemp = Double.MAX_VALUE;
                    double maxTemp = -9.223372036854776E18;
                    if (maxSamples == 2) {
                        // High and low temperatures
                        midValues = new double[sampleCount];
                        for (int index = 0; index < sampleCount; index++) {
                            // Daily samples: the high temperature goes into lowValues, which
                            // carries the solid line and the marker points, and the low
                            // temperature into midValues; no dashed line is drawn.
                            double temp = ((WeatherContract.ExpandedForecast) samples[index]).highTemp;
                            double temp2 = ((WeatherContract.ExpandedForecast) samples[index]).lowTemp;
                            minTemp = minValid(temp2, minValid(temp, minTemp));
                            maxTemp = maxValid(temp, maxValid(temp2, maxTemp));
                            lowValues[index] = temp;
                            midValues[index] = temp2;
                        }
                        highValues = null;
                    } else {
                        // Temperature and feels-like temperature
                        highValues = new double[sampleCount];
                        for (int index = 0; index < sampleCount; index++) {
                            // Hourly samples: temperature goes into lowValues for the solid line
                            // and feels-like into highValues for the dashed line.
                            double temp = ((WeatherContract.DetailedForecast) samples[index]).feelsLike;
                            double temp2 = ((WeatherContract.DetailedForecast) samples[index]).temp;
                            minTemp = minValid(temp, minValid(temp2, minTemp));
                            maxTemp = maxValid(temp, maxValid(temp2, maxTemp));
                            lowValues[index] = temp2;
                            highValues[index] = temp;
                        }
                        midValues = null;
                    }
                    // Min max temperature for layout
                    int minimumTemp = Integer.MIN_VALUE;
                    int maximumTemp = Integer.MIN_VALUE;
                    if (minTemp != Double.MAX_VALUE && maxTemp != -9.223372036854776E18) {
                        // One degree of margin, truncated toward zero: max 23.4 gives 24 and min
                        // 5.2 gives 4.
                        maximumTemp = (int) (maxTemp + 1);
                        minimumTemp = (int) (minTemp - 1);
                    }

                    series.setTrackValues(lowValues, highValues, midValues,
                            minimumTemp, maximumTemp);
                }
                activeSeries = series;
            } break;
            case 1: {   // Barometric pressure
                DoubleSeries series = pressureSeries;
                // Daily samples carry no pressure, so for type 2 the series stays empty and its
                // recompute returns without points.
                if (series.isEmpty() && maxSamples != 2) {
                    double[] samplesData = new double[sampleCount];
                    double minPressure = Double.MAX_VALUE;
                    double maxPressure = -9.223372036854776E18;
                    boolean isZero = true;
                    for (int i = 0; i < sampleCount; i++) {
                        double pressure = ((WeatherContract.DetailedForecast) samples[i]).baroPressure;
                        minPressure = minValid(pressure, minPressure);
                        maxPressure = maxValid(pressure, maxPressure);
                        samplesData[i] = pressure;
                        // A series of only zeros and missing readings is stored as empty and shows
                        // its caption instead.
                        if (pressure != 0 && pressure != Double.MIN_VALUE) {
                            isZero = false;
                        }
                    }
                    // When no reading is valid isZero is still true, so these defaults go along
                    // with a null value array.
                    double minVal = Double.MIN_VALUE;
                    double maxVal = Double.MAX_VALUE;
                    if (minPressure != Double.MAX_VALUE && maxPressure != -9.223372036854776E18) {
                        double paddingHeight = (maxPressure - minPressure) * 0.1;
                        // Unit 3 gets a fractional range: 10 percent of the spread, at least 0.01,
                        // is taken off the minimum only and clipped at 0; e.g. 29.80 to 30.10
                        // becomes 29.77 to 30.10.
                        if (settings.pressureUnit == 3) {
                            if (paddingHeight < 0.01) {
                                paddingHeight = 0.01;
                            }
                            minPressure -= paddingHeight;   // min padding
                            if (minPressure < 0) {
                                minPressure = 0;
                            }
                            if (minPressure == maxPressure) {
                                // Extend maximum if minimal value was clipped
                                maxPressure += paddingHeight;
                            }
                            minVal = minPressure;
                            maxVal = maxPressure;
                        } else {
                            // Other units get whole-number bounds with one unit of margin,
                            // truncated toward zero: 1012.6 to 1018.3 becomes 1011 to 1019.
                            maxVal = (int) (maxPressure + 1);
                            minVal = (int) (minPressure - 1);
                        }
                    }

                    series.setDoubleValues(samplesData, minVal, maxVal, isZero);
                }
                activeSeries = series;
            } break;
            case 2: {   // Precipitation probability
                IntSeries series = precipitationSeries;
                if (series.isEmpty()) {
                    // Integer.MIN_VALUE marks a missing probability; it stays in the array and is
                    // drawn at the bottom line.
                    int[] precipitationValues = new int[sampleCount];
                    boolean isZero = true;
                    if (maxSamples == 2) {
                        for (int index = 0; index < sampleCount; index++) {
                            int probability = ((WeatherContract.ExpandedForecast) samples[index]).precipProb;
                            if (probability != 0 && probability != Integer.MIN_VALUE) {
                                isZero = false;
                            }
                            precipitationValues[index] = probability;
                        }
                    } else {
                        for (int index = 0; index < sampleCount; index++) {
                            int probability = ((WeatherContract.DetailedForecast) samples[index]).precipProb;
                            if (probability != 0 && probability != Integer.MIN_VALUE) {
                                isZero = false;
                            }
                            precipitationValues[index] = probability;
                        }
                    }
                    // Unlike the double series, the values are kept even when all are zero, so
                    // flat bars draw along with the caption.
                    series.setIntValues(precipitationValues, isZero);
                }
                activeSeries = series;
            } break;
            case 3: {   // Total precipitation
                // The temperatureSeries field holds total precipitation for this chart type.
                DoubleSeries series = temperatureSeries;
                if (series.isEmpty()) {
                    double[] rainValues = new double[sampleCount];
                    double minimumRain = Double.MAX_VALUE;
                    double maximumRain = -9.223372036854776E18;
                    boolean isZero = true;
                    if (maxSamples == 2) {
                        for (int index = 0; index < sampleCount; index++) {
                            double precipitation = ((WeatherContract.ExpandedForecast) samples[index]).precip;
                            minimumRain = minValid(precipitation, minimumRain);
                            maximumRain = maxValid(precipitation, maximumRain);
                            rainValues[index] = precipitation;
                            if (precipitation != 0 && precipitation != Double.MIN_VALUE) {
                                isZero = false;
                            }
                        }
                    } else {
                        for (int index = 0; index < sampleCount; index++) {
                            double precipitation = ((WeatherContract.DetailedForecast) samples[index]).precip;
                            minimumRain = minValid(precipitation, minimumRain);
                            maximumRain = maxValid(precipitation, maximumRain);
                            rainValues[index] = precipitation;
                            if (precipitation != 0 && precipitation != Double.MIN_VALUE) {
                                isZero = false;
                            }
                        }
                    }
                    double minimum = Double.MIN_VALUE;
                    double maximum = Double.MAX_VALUE;
                    if (minimumRain != Double.MAX_VALUE && maximumRain != -9.223372036854776E18) {
                        // A margin of 10 percent of the spread, at least 0.01, comes off the
                        // minimum only and is clipped at 0; e.g. 0.0 to 2.0 stays 0 to 2.0. The
                        // top gets the margin only when clipping made both bounds equal.
                        double paddingHeight = (maximumRain - minimumRain) * 0.1;
                        if (paddingHeight < 0.01) {
                            paddingHeight = 0.01;
                        }
                        minimum = minimumRain - paddingHeight;
                        if (minimum < 0) {
                            minimum = 0;
                        }
                        if (minimum == maximumRain) {
                            maximum = maximumRain + paddingHeight;
                        } else {
                            maximum = maximumRain;
                        }
                    }
                    series.setDoubleValues(rainValues, minimum, maximum, isZero);
                }
                activeSeries = series;
            } break;
            case 4: {   // Wind speed
                DoubleSeries series = windSeries;
                if (series.isEmpty()) {
                    double[] windValues = new double[sampleCount];
                    double minimumWind = Double.MAX_VALUE;
                    double maximumWind = -9.223372036854776E18;
                    boolean isZero = true;
                    for (int index = 0; index < sampleCount; index++) {
                        double windSpeed = samples[index].windSpeed;
                        minimumWind = minValid(windSpeed, minimumWind);
                        maximumWind = maxValid(windSpeed, maximumWind);
                        windValues[index] = windSpeed;
                        if (windSpeed != 0 && windSpeed != Double.MIN_VALUE) {
                            isZero = false;
                        }
                    }
                    double minimum = Double.MIN_VALUE;
                    double maximum = Double.MAX_VALUE;
                    if (minimumWind != Double.MAX_VALUE && maximumWind != -9.223372036854776E18) {
                        // Wind margin is at least 1 unit, the minimum is truncated and clipped at
                        // 0, and the maximum gets 1 unit and is truncated: 3.5 to 12.2 gives a pad
                        // of 1, so 2 to 13.
                        double paddingHeight = (maximumWind - minimumWind) * 0.1;
                        if (paddingHeight < 1) {
                            paddingHeight = 1;
                        }
                        minimum = minimumWind - paddingHeight;
                        if (minimum < 0) {
                            minimum = 0;
                        }
                        minimum = (int) minimum;
                        maximum = (int) (maximumWind + 1);
                    }

                    series.setDoubleValues(windValues, minimum, maximum, isZero);
                }
                activeSeries = series;
            } break;
            case 5: {   // Humidity
                IntSeries series = humiditySeries;
                // Daily samples carry no humidity, so for type 2 the series stays empty.
                if (series.isEmpty() && maxSamples != 2) {
                    int[] humidityValues = new int[sampleCount];
                    boolean isZero = true;
                    for (int index = 0; index < sampleCount; index++) {
                        // Integer.MIN_VALUE marks a missing reading and stays in the array.
                        int humidity = ((WeatherContract.DetailedForecast) samples[index]).humidity;
                        if (humidity != 0 && humidity != Integer.MIN_VALUE) {
                            isZero = false;
                        }
                        humidityValues[index] = humidity;
                    }

                    series.setIntValues(humidityValues, isZero);
                }
                activeSeries = series;
            } break;
        }
    }

    /**
     * Set samples to be displayed on chart.
     *
     * @param samples new samples for chart.
     * @param newType type of the sample data.
     */
    public void setSamples(WeatherContract.ForecastEntry[] samples, int newType) {
        // Configure columns and label steps for the sample type.
        if (newType != lastChartType) {
            // Column count, label step and span per sample type: 2 gives 7 columns labeled one day
            // apart, 4 gives 12 columns one hour apart, 64 gives 17 columns labeled every second
            // column 6 hours apart, 128 gives 8 columns 6 hours apart. An unknown type returns
            // before anything is stored, keeping the previous samples.
            switch (newType) {
                case 2:
                    maxColumns = 7;
                    hourStep = 1;
                    stepFactor = 1;
                    columnSpans[0] = 1;
                    break;
                case 4:
                    maxColumns = 12;
                    hourStep = 1;
                    stepFactor = 1;
                    columnSpans[0] = 1;
                    break;
                case 64:
                    maxColumns = 17;
                    hourStep = 3;
                    stepFactor = 2;
                    columnSpans[0] = 1;
                    break;
                case 128:
                    maxColumns = 8;
                    hourStep = 6;
                    stepFactor = 1;
                    columnSpans[0] = 1;
                    break;
                default:
                    return;
            }
            // The layout is reconfigured only when the type changes; same-type calls go straight
            // to storing the samples.
            lastChartType = newType;
        }
        this.samples = samples;
        sampleCount = 0;
        // All series drop their values and activeSeries becomes null, so the next draw calls
        // setChartType to rebuild the current type from the new samples.
        resetSeries();
        if (this.samples == null) {
            return;
        }
        // Setup count of samples
        sampleCount = Math.min(this.samples.length, maxColumns);
        // Set start time
        Time time = this.time;
        // The first entry sets the label start, so a non-null array needs at least one entry; its
        // time plus timeOffset is read in the UTC clock.
        time.set(samples[0].time + samples[0].timeOffset);
    }

    /**
     * Set chart area padding.
     *
     * @param left   padding in pixel on left side of the chart.
     * @param top    padding in pixel on top of the chart.
     * @param right  padding in pixel on right side of the chart.
     * @param bottom padding in pixel on bottom of the chart.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        Rect insets;
        if ((insets = this.insets) == null) {
            this.insets = insets = new Rect();
        }
        if (insets.left != left || insets.top != top
                || insets.right != right || insets.bottom != bottom) {
            // Only a change invalidates, as in setBounds.
            insets.set(left, top, right, bottom);
            invalidate();
        }
    }

    /**
     * Mark the comfort level as announced.
     *
     * @return <code>true</code> if it was not marked before.
     */
    public boolean takeComfortLevelAnnounce() {
        // Returns true only on the first call after a reset, letting the caller act once; the set
        // flag hides the comfort caption and the topmost value label.
        if (!comfortLevelAnnounced) {
            comfortLevelAnnounced = true;
            return true;
        }
        return false;
    }

    /**
     * Reset comfort level announce state.
     *
     * @return <code>true</code> if it was marked before.
     */
    public boolean resetComfortLevelAnnounce() {
        // Returns true only when the flag was set; clearing it brings the comfort caption and the
        // top value label back.
        if (comfortLevelAnnounced) {
            comfortLevelAnnounced = false;
            return true;
        }
        return false;
    }

    /**
     * Draw layout with grids and axis labels.
     */
    public final void drawBackground(Canvas canvas) {
        float chartWidth = this.chartWidth;
        float chartHeight = this.chartHeight;
        float chartLeft = this.chartLeft;
        float chartBottom = this.chartBottom;
        float columnWidth = this.columnWidth;
        // maxDayOfWeek here is the column count used for the dividers.
        int maxDayOfWeek = maxColumns;
        int columnGap = this.columnGap;
        float chartTop = chartBottom - chartHeight;
        float chartRight = chartLeft + chartWidth;

        Paint fillPaint = this.fillPaint;
        // Alpha is saved because fillAlpha is applied for the background and the paint is shared
        // with selection drawing.
        int alpha = fillPaint.getAlpha();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(fillAlpha);
        if (chartType == 0) {
            // Draw color layout
            float step = columnWidth * columnSpans[0];
            int maxColumns = (int) (chartWidth / step);
            if (chartWidth - maxColumns * step > columnWidth / 2) {
                maxColumns += 1;    // Last partial column is bigger than a half
            }
            if (barGradient == null) {
                barGradient = new LinearGradient(chartLeft, chartTop, chartLeft, chartBottom, barColors, null, Shader.TileMode.CLAMP);
            }
            if (barAltGradient == null) {
                barAltGradient = new LinearGradient(chartLeft, chartTop, chartLeft, chartBottom, barAltColors, null, Shader.TileMode.CLAMP);
            }
            Shader gradient1 = barGradient;
            Shader gradient2 = barAltGradient;
            float left = chartLeft;
            float right = left + step;
            for (int column = 0; column < maxColumns; column++) {
                // Bands alternate between the two gradients, starting with barGradient.
                fillPaint.setShader(column % 2 == 0 ? gradient1 : gradient2);
                canvas.drawRect(left, chartTop, right, chartBottom, fillPaint);
                left += step;
                // The band's right edge is clamped so it never passes the plot.
                if ((right += step) > chartRight) {
                    right = chartRight;
                }
            }

            if (showComfortLevel && !comfortLevelAnnounced) {
                // Caption right-aligned at the plot's right edge with its baseline one descent
                // above the plot top, and a dashed sample line ending comfortLineOffset to its
                // left at half the ascent height.
                float comfortRight = chartRight - comfortLevelWidth;
                float comfortTop = chartTop - leftLabelMetrics.descent;
                canvas.drawText(comfortLevelText, comfortRight, comfortTop, leftLabelPaint);
                float lineRight = comfortRight - comfortLineOffset;
                float lineTop = comfortTop + leftLabelMetrics.ascent / 2;
                canvas.drawLine(lineRight, lineTop, lineRight - comfortLineWidth, lineTop, dashedCurvePaint);
            }
        } else {
            if (fillGradient == null) {
                fillGradient = new LinearGradient(chartLeft, chartTop, chartLeft, chartBottom, fillColors, null, Shader.TileMode.CLAMP);
            }
            fillPaint.setShader(fillGradient);
            canvas.drawRect(chartLeft, chartTop, chartRight, chartBottom, fillPaint);
            // The shader is cleared so the solid divider color takes effect; setColor also resets
            // alpha, so fillAlpha is applied again.
            fillPaint.setShader(null);
            fillPaint.setColor(-15724528);
            fillPaint.setAlpha(fillAlpha);
            // Dividers fill the gaps between maxColumns columns, starting one column width right
            // of chartLeft, using columnWidth and columnGap from layoutLabels.
            float x = chartLeft + columnWidth;
            for (int column = 0; column < maxDayOfWeek - 1; column++) {
                canvas.drawRect(x, chartTop, x + columnGap, chartBottom, fillPaint);
                x += columnWidth + columnGap;
            }
        }
        // Restores the caller's alpha; shader and style stay as set here.
        fillPaint.setAlpha(alpha);
        // Draw bottom and left border lines
        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, gridLinePaint);
        // The left border is drawn 1 px left of chartLeft so it sits just outside the plot, and
        // runs 1 px below it to meet the bottom line.
        float left = chartLeft - 1;
        canvas.drawLine(left, chartTop, left, chartBottom + 1, gridLinePaint);
    }

    /**
     * Draw bar columns depending on data type.
     */
    public final void drawColumns(Canvas canvas, PointF[] values, Shader gradient) {
        // Null points mean nothing was computed, e.g. an all-zero double series.
        if (values == null) {
            return;
        }

        // Each bar spans one columnWidth from its point's x, from the point's y down to
        // chartBottom.
        float gap = columnWidth;
        float bottom = chartBottom;
        Paint strokePaint = this.strokePaint;
        strokePaint.setShader(gradient);
        boolean current;
        // A selection in range gets the full highlight; otherwise an in-range hover gets only the
        // frame, and anything else gets no highlight.
        int column = selectedIndex;
        // Get drawing column
        if (column > -1 && column < sampleCount) {
            current = true;
        } else {
            column = hoverIndex;
            if (column <= -1 || column >= sampleCount) {
                column = -1;
            }
            current = false;
        }
        // Built once for the current plot and cleared by invalidate.
        if (column != -1 && selectionGradient == null) {
            float x = chartLeft;
            float y = chartBottom;
            selectionGradient = new LinearGradient(x, y - chartHeight, x, y, selectionColors, null, Shader.TileMode.CLAMP);
        }
        for (int i = 0, j = values.length; i < j; i++) {
            // Full-height highlight behind the selected column, drawn before its bar so the bar
            // stays on top.
            if (i == column && current) {
                Paint fillPaint = this.fillPaint;
                // Shadow under the selection
                fillPaint.setShader(selectionGradient);
                fillPaint.setStyle(Paint.Style.FILL);
                float x = values[i].x;
                canvas.drawRect(x, bottom - chartHeight, x + gap, bottom, fillPaint);
            }
            // Draw track
            {
                float x = values[i].x;
                canvas.drawRect(x, values[i].y, x + gap, bottom, strokePaint);
                if (i == column) {
                    // The frame uses the column gap as its thickness: a top strip plus left and
                    // right strips inside the column; for column 0 the left strip is one pixel
                    // narrower.
                    int span = columnGap;
                    // Frame around the selected column
                    Paint fillPaint = this.fillPaint;
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setShader(selectionGradient);
                    float x1 = values[i].x;
                    float y = bottom - chartHeight;
                    canvas.drawRect(x1, y, x1 + gap, y + span, fillPaint);
                    float frameRight = values[i].x + span;
                    if (column == 0) {
                        frameRight -= 1;
                    }
                    canvas.drawRect(x1, y, frameRight, bottom, fillPaint);
                    float x2 = values[i].x;
                    canvas.drawRect(x2 + gap - span, y, x2 + gap, bottom, fillPaint);
                }
            }
        }
    }

    /**
     * Draw bottom axis labels.
     */
    public final void drawLabels(Canvas canvas) {
        String[] xAxis = this.xLabels;
        Float[] xPositions = this.xLabelPositions;
        if (xAxis == null || xPositions == null) {
            return;
        }
        Paint labelPaint = this.centerLabelPaint;
        // The baseline is one font top below chartBottom, so label tops touch the plot's bottom
        // line, inside bottomPadding.
        float baseline = chartBottom - centerLabelMetrics.top;
        for (int i = 0, j = xAxis.length; i < j; i++) {
            canvas.drawText(xAxis[i], xPositions[i], baseline, labelPaint);
        }
    }

    /**
     * Draw a drawable centered at the specified coordinate.
     */
    public final void drawDrawableCentered(Canvas canvas, Drawable drawable, float pivotX, float pivotY) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Intrinsic size with integer halving: a 15 x 15 drawable at (100, 50) gets bounds 93, 43
        // to 108, 58.
        int x = (int) (pivotX - width / 2);
        int y = (int) (pivotY - height / 2);
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }

    /**
     * Draw vertical axis labels and nicks.
     */
    public final void drawRowLabels(Canvas canvas, String[] yAxis, Float[] yPositions) {
        // yPositions must be at least as long as yAxis; both come from the same buildGridLabels
        // call.
        if (yAxis == null || yPositions == null) {
            return;
        }
        // Text sits above the nick by the font descent.
        int lowerLineOffset = leftLabelMetrics.descent;
        float lineLeft = chartLeft;
        float labelLeft = lineLeft + verticalLabelOffset;
        float lineRight = lineLeft + verticalNickWidth;
        Paint leftLabelPaint = this.leftLabelPaint;
        Paint lines = this.gridLinePaint;
        int labels = yAxis.length;
        boolean showLevel = comfortLevelAnnounced;
        for (int i = 0; i < labels; i++) {
            float lineY = yPositions[i];
            // Every tick gets its nick, even when its label is skipped.
            canvas.drawLine(lineLeft, lineY, lineRight, lineY, lines);
            if (i == labels - 1 && showLevel) {
                // Skip the top label while the comfort level is announced
                continue;
            }
            canvas.drawText(yAxis[i], labelLeft, lineY - lowerLineOffset, leftLabelPaint);
        }
    }

    /**
     * Compute chart positions and draw on the canvas.
     */
    public void draw(Canvas canvas) {
        // Check layout is built
        if (!updateLayout() || sampleCount == 0) {
            // Have no samples to draw or bad chart bounds
            return;
        }

        // setSamples leaves activeSeries null, so the current type is rebuilt here; this also
        // raises rebuildData.
        if (activeSeries == null) {
            setChartType(chartType);
        }

        // Runs after updateLayout and setChartType because layoutLabels needs chartWidth and sets
        // columnWidth and columnGap, which the series then use to place their points when they
        // recompute during their draw.
        if (rebuildData) {
            rebuildData = false;
            layoutLabels();
        }

        // Background first, then the bottom labels, then the series on top.
        drawBackground(canvas);
        drawLabels(canvas);

        activeSeries.draw(canvas);
    }

    /**
     * Calculate all dimensions for the graph.
     */
    public final boolean updateLayout() {
        // Recomputes only when rebuildLayout is set; the flag is cleared even when the area is too
        // small, so an undersized layout stays rejected until the next invalidate.
        if (rebuildLayout) {
            rebuildLayout = false;
            Rect bounds = this.bounds;
            Rect insets = this.insets;
            // Example: bounds 480 x 300 with 8 px insets, zero side paddings, top padding 12 and
            // bottom padding 16 give a 464 x 256 plot.
            int width = bounds.right - bounds.left - insets.left - insets.right;
            int height = bounds.bottom - bounds.top - insets.top - insets.bottom;
            float chartWidth = this.chartWidth = width - leftPadding - rightPadding;
            float chartHeight = height - topPadding - bottomPadding;
            this.chartHeight = chartHeight;
            // Both sides must exceed minCellWidth, otherwise draw skips everything.
            if (chartWidth > minCellWidth && chartHeight > minCellWidth) {
                chartLeft = bounds.left + insets.left + leftPadding;
                chartBottom = bounds.top + insets.top + topPadding + chartHeight;

                // One grid interval per minCellWidth of height, at least 2: 256 px with 40 px
                // cells gives 6.
                tickCount = (int) (chartHeight / minCellWidth);
                if (tickCount < 2) {
                    tickCount = 2;
                }

                layoutReady = true;
            } else {
                layoutReady = false;
            }
        }
        return layoutReady;
    }

    public final void resetSeries() {
        // Dropping every series' values makes each isEmpty true, so setChartType refills whichever
        // type is chosen next from the current samples.
        activeSeries = null;
        humiditySeries.reset();
        precipitationSeries.reset();
        temperatureSeries.reset();
        windSeries.reset();
        trackSeries.reset();
        pressureSeries.reset();
        rebuildData = true;
    }

    /**
     * Find a grid line count and a lower bound for an integer value range.
     *
     * @param output    receives the line count at [0] and the lower bound at [1].
     * @param tickCount desired count of grid lines.
     * @param valFrom   minimum value of the range.
     * @param valTo     maximum value of the range.
     */
    public static void computeAxisStep(final int[] output, int tickCount, int valFrom, int valTo) {
        // These defaults stand when the range is too small or no count from 2 up passes the check.
        output[0] = tickCount;
        output[1] = valFrom;
        for (int gridTickCount = tickCount; gridTickCount >= 2; gridTickCount--) {
            int gridValue = valTo - valFrom;
            int rateValue = gridValue / gridTickCount;
            if (rateValue == 0) {
                // Range is too small for this many lines.
                return;
            }
            int valTick = gridValue - rateValue * gridTickCount;
            int tickStep;
            if (valTick != 0) {
                // Lower the bound so the range divides evenly.
                tickStep = valFrom - (gridTickCount - valTick);
            } else {
                tickStep = valFrom;
            }
            // Example of rejection: 10 to 14 with 3 lines lowers the bound to 8 but the first line
            // is 10, not above 10, so 2 lines from 10 are chosen instead.
            if ((valTo - tickStep) / gridTickCount + tickStep > valFrom) {
                output[0] = gridTickCount;
                output[1] = tickStep;
                return;
            }
        }
    }

    /**
     * Compute filled line points with tracing values through gaps.
     * <p>
     * Value {@link Double#MIN_VALUE} is used as invalid value.
     *
     * @param values   source values array.
     * @param xLeft    start X axis position for the first value point.
     * @param yBottom  bottom Y axis position for the first value point.
     * @param xStep    distance in pixels between two adjacent values.
     * @param yStep    number of pixels per one measured unit.
     * @param valStart minimum value for the chart, corresponds to bottom of the chart.
     * @return valid points or <code>null</code> for empty series.
     * @see #toPoints(double[], float, float, float, float, double)
     */
    public static PointF[] toFilledPoints(double[] values, float xLeft, float yBottom,
                                          float xStep, float yStep, double valStart) {
        int valuesCount = values.length;
        ArrayList<PointF> points = new ArrayList<PointF>();
        // One point per value at xStep spacing, so indexes match the input; a value maps to
        // yBottom minus its distance above valStart times yStep, e.g. 40 with valStart 0, yStep 2
        // and bottom 300 gives y 220. Only an empty input returns null.
        for (int i = 0, j = valuesCount; i < j; i++) {
            if (values[i] != Double.MIN_VALUE) {
                points.add(new PointF(xLeft, yBottom - (float) (values[i] - valStart) * yStep));
            } else {
                // Missing values sit on the bottom line.
                points.add(new PointF(xLeft, yBottom));
            }
            // x advances for missing values too, keeping each point on its own column.
            xLeft += xStep;
        }
        int size = points.size();
        if (size > 0) {
            return points.toArray(new PointF[size]);
        }
        return null;

    }

    /**
     * Compute filled line points for integers.
     * <p>
     * Value {@link Integer#MIN_VALUE} is used as invalid value.
     *
     * @param values   source values array.
     * @param xLeft    start X axis position for the first value point.
     * @param yBottom  bottom Y axis position for the first value point.
     * @param xStep    distance in pixels between two adjacent values.
     * @param yStep    number of pixels per one measured unit.
     * @param valStart minimum value for the chart, corresponds to bottom of the chart.
     * @return valid points or <code>null</code> for empty series.
     * @see #toFilledPoints(double[], float, float, float, float, double)
     */
    public static PointF[] toFilledIntPoints(int[] values, float xLeft, float yBottom,
                                             float xStep, float yStep, int valStart) {
        int valuesCount = values.length;
        ArrayList<PointF> points = new ArrayList<PointF>();
        // Same mapping as toFilledPoints with Integer.MIN_VALUE as the missing marker; e.g. 75
        // percent with yStep 2 above bottom 300 gives y 150.
        for (int i = 0, j = valuesCount; i < j; i++) {
            if (values[i] != Integer.MIN_VALUE) {
                points.add(new PointF(xLeft, yBottom - ((float) values[i] - valStart) * yStep));
            } else {
                // Missing values sit on the bottom line.
                points.add(new PointF(xLeft, yBottom));
            }
            xLeft += xStep;
        }
        int size = points.size();
        if (size > 0) {
            return points.toArray(new PointF[size]);
        }
        return null;
    }

    /**
     * Compute line points from specified values.
     * <p>
     * Value {@link Double#MIN_VALUE} is used as invalid value. Invalid values
     * are skipped.
     *
     * @param values   source values array.
     * @param xLeft    start X axis position for the first value point.
     * @param yBottom  bottom Y axis position for the first value point.
     * @param xStep    distance in pixels between two adjacent values.
     * @param yStep    number of pixels per one measured unit.
     * @param valStart minimum value for the chart, corresponds to bottom of the chart.
     * @return valid points or <code>null</code> for empty series.
     */
    public static PointF[] toPoints(double[] values, float xLeft, float yBottom,
                                    float xStep, float yStep, double valStart) {
        int valuesCount = values.length;
        ArrayList<PointF> points = new ArrayList<PointF>();
        // Missing values are skipped but x still advances, leaving a gap; the array can then be
        // shorter than the input, and its indexes equal sample indexes only when nothing is
        // missing. All-missing or empty input returns null.
        for (int i = 0, j = valuesCount; i < j; i++) {
            if (values[i] != Double.MIN_VALUE) {
                points.add(new PointF(xLeft, yBottom - (float) (values[i] - valStart) * yStep));
            }
            xLeft += xStep;
        }
        int size = points.size();
        if (size > 0) {
            return points.toArray(new PointF[size]);
        }
        return null;
    }

    /**
     * Compute vertical bars from specified values.
     *
     * @param points   source value points.
     * @param spans    column sizes of drawing bars.
     * @param yBottom  bottom Y axis position for the first value point.
     * @return valid bar paths or <code>null</code> is nothing to draw.
     */
    public static Path[] toPaths(PointF[] points, int[] spans,
                                 float yBottom) {
        // Each path starts at the bottom under a point, rises to it, follows span further points
        // and drops back to the bottom; with spans {1} and three points this yields bars between
        // points 0 and 1, between 1 and 2, and a final path that collapses to a vertical line at
        // point 2. Paths are left open; a fill style closes them.
        int count = points.length;
        int spanBars = spans.length;
        ArrayList<Path> paths = new ArrayList<Path>();
        // i advances inside the span loop, so the outer loop has no increment and it restarts the
        // span list until the points run out; each new path starts at the point the previous one
        // ended on.
        for (int i = 0; i < count; ) {
            for (int j = 0; j < spanBars; j++) {
                int span = spans[j];
                Path path = new Path();
                paths.add(path);
                path.moveTo(points[i].x, yBottom);
                // Start the bar at the first point of the span.
                PointF point = points[i];
                path.lineTo(point.x, point.y);
                for (int i2 = 0; i2 < span; i2++) {
                    i++;
                    if (i == count) {
                        // Close the bar down to the bottom at the last point
                        path.lineTo(points[i - 1].x, yBottom);
                        break;
                    }
                    PointF point1 = points[i];
                    path.lineTo(point1.x, point1.y);
                }
                if (i == count) {
                    // No more points
                    break;
                }
                // Close the bar down to the bottom.
                path.lineTo(points[i].x, yBottom);
            }
        }
        int size = paths.size();
        if (size > 0) {
            return paths.toArray(new Path[size]);
        }
        return null;
    }

    /**
     * Trace a line through the points.
     */
    public static void buildPath(Path path, PointF[] points) {
        // Appends to the given path, so callers reset it first; needs at least one point. The
        // final lineTo repeats the last point.
        int end = points.length;
        PointF first = points[0];
        path.moveTo(first.x, first.y);
        for (int i = 1; i < end; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        PointF last = points[end - 1];
        path.lineTo(last.x, last.y);
    }

    /**
     * Draw alternating-color paths using specified paint.
     */
    public static void drawAlternatingPaths(Canvas canvas, Path[] paths, Paint paint,
                                            Shader gradientOdd, Shader gradientEven) {
        if (paths != null) {
            // Even indexes use gradientEven and odd ones gradientOdd; callers pass the shadow
            // shader as the even one, so the first span gets the shadow shade.
            for (int i = 0, j = paths.length; i < j; i++) {
                paint.setShader(i % 2 == 0 ? gradientEven : gradientOdd);
                canvas.drawPath(paths[i], paint);
            }
        }
    }

    /**
     * Find the smallest (highest) y value in 'points'
     */
    public static float minY(PointF[] points) {
        // Screen y grows downward, so the smallest y is the highest point; it anchors the top of
        // each series gradient. An empty array gives Float.MAX_VALUE.
        float lowestPoint = Float.MAX_VALUE;
        for (PointF p : points) {
            float v = p.y;
            if (v < lowestPoint) {
                lowestPoint = v;
            }
        }
        return lowestPoint;
    }

    public int getChartType() {
        return chartType;
    }

    /**
     * Stroke-style anti-aliased line paint; the buffer argument becomes the shadow blur radius,
     * with the shadow offset 1 px right and down.
     */
    public static void styleLine(Paint paint, int color, float strokeWidth, float buffer, int shadowColor) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(buffer, 1, 1, shadowColor);
    }

    /**
     * Compute layout bounds of the series graph in pixels.
     *
     * @param bounds output rectangle of the series layout.
     * @return <code>false</code> for if invalid series or no points to chart.
     */
    public boolean computeSeriesBounds(Rect bounds) {
        // Horizontal extent runs from the first to the last plotted point, widened by one column
        // for bar charts whose points mark left edges; vertically it covers the full plot. The
        // point helpers return null rather than an empty array, so the indexes hold.
        ChartSeries series = activeSeries;
        if (series != null && series.points != null) {
            PointF[] points = series.points;
            int pointCount = points.length;
            bounds.left = (int) points[0].x;
            bounds.right = (int) points[pointCount - 1].x;
            if (chartType != 0) {
                bounds.right = (int) (bounds.right + columnWidth);
            }
            bounds.bottom = (int) chartBottom;
            bounds.top = (int) (chartBottom - chartHeight);
            return true;
        }
        return false;
    }

    public String getValueFormat() {
        // Reflects whichever series last built labels; null until buildGridLabels first gets past
        // its zero-range check.
        return valueFormat;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Not range-checked here; drawing ignores indexes outside the plotted samples.
        this.selectedIndex = selectedIndex;
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        this.hoverEnabled = hoverEnabled;
        // Disabling clears the hover so no stale frame stays drawn.
        if (!hoverEnabled) {
            hoverIndex = -1;
        }
    }

    public void setHoverIndex(int index) {
        // Ignored while hover is disabled.
        if (hoverEnabled) {
            hoverIndex = index;
        }
    }

    /**
     * Base for the plotted series; as an inner class it reads the chart's geometry, paints and
     * selection state directly. Subclasses store values, rebuild points, gradient and value labels
     * lazily on the first draw after clearCache, and draw bars plus value labels, with a centered
     * caption when the series has nothing to show.
     */
    public abstract class ChartSeries {
        /**
         * Plotted points, null until recompute or after clearCache; getIndexAt, getSampleX and
         * computeSeriesBounds read them.
         */
        public PointF[] points;
        public String[] labels;
        public Float[] labelPositions;
        public Shader gradient;
        public boolean showCenterText;
        /**
         * Holds the two gradient color stops given to the constructor.
         */
        public int[] rawValues;
        public String centerText;
        /**
         * Set by clearCache; draw runs recompute once and clears it.
         */
        public boolean needsRecompute;

        public ChartSeries(int[] initColors, String centerText) {
            rawValues = initColors;
            this.centerText = centerText;
            needsRecompute = true;
        }

        public void reset() {
            // reset also hides the caption; subclasses additionally drop their values.
            clearCache();
            showCenterText = false;
        }

        public void clearCache() {
            // labels are not cleared, but with labelPositions null drawRowLabels draws nothing
            // until recompute sets both.
            points = null;
            labelPositions = null;
            needsRecompute = true;
        }

        public void draw(Canvas canvas) {
            if (needsRecompute) {
                needsRecompute = false;
                recompute();
            }
            // Bars first, then value labels over them, then the caption.
            drawColumns(canvas, points, gradient);
            drawRowLabels(canvas, labels, labelPositions);
            if (showCenterText) {
                // The caption is centered in the whole bounds rectangle, not the plot area, using
                // the center-aligned labelPaint.
                int x = bounds.left + (bounds.right - bounds.left) / 2;
                int y = bounds.top + (bounds.bottom - bounds.top) / 2;
                canvas.drawText(centerText, x, y, labelPaint);
            }
        }

        public abstract void recompute();

    }

    /**
     * Series of double readings with Double.MIN_VALUE as missing, plotted as bars over the range
     * setChartType computed.
     */
    public class DoubleSeries extends ChartSeries {
        public double[] values;
        public double rangeMin;
        public double rangeMax;

        public DoubleSeries(int[] initColors, String centerText) {
            super(initColors, centerText);
        }

        @Override
        public void reset() {
            super.reset();
            values = null;
        }

        @Override
        public void recompute() {
            if (values == null) {
                return;
            }

            float minimum;
            float maximum;
            int tickCount;
            // Wind unit 8 and pressure units 9, 10 and 1 get an integer axis whose bound and tick
            // count come from computeAxisStep; other units use the stored range as is.
            if ((chartType == 4 && settings.windUnit == 8)
                    || (chartType == 1 && (settings.pressureUnit == 9
                    || settings.pressureUnit == 10
                    || settings.pressureUnit == 1))) {
                int[] intRange = new int[2];
                computeAxisStep(intRange, WeatherChart.this.tickCount,
                        (int) rangeMin, (int) rangeMax);
                tickCount = intRange[0];
                minimum = intRange[1];
                maximum = (int) rangeMax;
            } else {
                tickCount = WeatherChart.this.tickCount;
                minimum = (float) rangeMin;
                maximum = (float) rangeMax;
            }
            float range = maximum - minimum;
            // Pixels per unit; e.g. a 200 px plot over a 20 unit range gives 10. A zero range
            // gives scale 0, which puts every point on the bottom and makes buildGridLabels add
            // nothing.
            float scale = range == 0 ? 0 : chartHeight / range;
            double[] values = this.values;
            // Points step by column plus gap, so each marks its column's left edge as drawColumns
            // expects.
            points = toFilledPoints(values, chartLeft,
                    chartBottom, columnWidth + columnGap, scale, minimum);
            if (points != null) {
                // The gradient runs from the tallest bar to the bottom, so its full color span
                // covers the bars.
                gradient = new LinearGradient(0, minY(points), 0, chartBottom, rawValues,
                        null, Shader.TileMode.CLAMP);
                ArrayList<String> labels = new ArrayList<String>();
                ArrayList<Float> yPositions = new ArrayList<Float>();
                buildGridLabels(labels, yPositions, minimum, maximum, scale, tickCount);
                int size = labels.size();
                // With no labels the old label texts stay, but labelPositions is still null after
                // clearCache, so none are drawn.
                if (size > 0) {
                    this.labels = labels.toArray(new String[size]);
                    this.labelPositions = yPositions.toArray(new Float[size]);
                }
            }
        }

        public boolean isEmpty() {
            return values == null;
        }

        public void setDoubleValues(double[] initValues, double vmin, double vmax, boolean zeroSeries) {
            clearCache();
            // An all-zero series stores null values, so isEmpty stays true, no points are computed
            // and only the caption shows; setChartType rebuilds it each time this type is chosen
            // again.
            values = zeroSeries ? null : initValues;
            rangeMin = vmin;
            rangeMax = vmax;
            showCenterText = zeroSeries;
        }

    }

    /**
     * Percentage series with Integer.MIN_VALUE as missing, plotted on a fixed 0 to 100 axis.
     */
    public class IntSeries extends ChartSeries {
        public int[] values;

        public IntSeries(int[] initColors, String emptyText) {
            super(initColors, emptyText);
        }

        @Override
        public void reset() {
            super.reset();
            values = null;
        }

        @Override
        public void recompute() {
            int[] values = this.values;
            if (values != null) {
                float startX = chartLeft;
                float startY = chartBottom;
                float columnWidth = WeatherChart.this.columnWidth;
                // chartHeight / 100 pixels per percent starting at 0, so 100 percent reaches the
                // plot top.
                points = toFilledIntPoints(values, startX,
                        startY, columnGap + columnWidth, chartHeight / 100, 0);
                if (points != null) {
                    gradient = new LinearGradient(0, minY(points), 0, chartBottom, rawValues,
                            null, Shader.TileMode.CLAMP);
                }
            }
            // Value labels are built even without values, from 0 to 100 with the chart's
            // tickCount.
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<Float> yPositions = new ArrayList<Float>();
            buildGridLabels(labels, yPositions, 0, 100, chartHeight / 100, tickCount);
            int size = labels.size();
            if (size > 0) {
                this.labels = labels.toArray(new String[size]);
                this.labelPositions = yPositions.toArray(new Float[size]);
            }
        }

        public boolean isEmpty() {
            return values == null;
        }

        public void setIntValues(int[] initValues, boolean zeroSeries) {
            clearCache();
            // Values are kept even when all zero; the caption flag is set alongside.
            values = initValues;
            showCenterText = zeroSeries;
        }

    }

    /**
     * Temperature series: up to three lines, each drawn as gradient-filled column paths plus a
     * polyline, with its own drawables for the selection marker. Which arrays are filled depends
     * on the sample type, as set in setChartType.
     */
    public class TrackSeries extends ChartSeries {
        public Shader midShader;
        public Shader midShadowShader;
        public double[] lowValues;
        public double[] midValues;
        public double[] highValues;
        public int axisMin;
        public int axisMax;
        public Path[] lowPaths;
        public Path[] highPaths;
        public Path[] midPaths;
        public PointF[] midPoints;
        public PointF[] highPoints;
        public Shader highShader;
        public Shader highShadowShader;
        public Shader lowShader;
        public Shader lowShadowShader;
        public Path lowLine = new Path();
        public Path midLine = new Path();
        public Path highLine = new Path();
        public Drawable trackDrawable;
        public Drawable trackBlueDrawable;
        public Drawable dotDrawable;
        public Drawable dotBlueDrawable;

        public TrackSeries(Context context) {
            // No gradient colors or caption text: the draw override uses its own shaders and never
            // shows the caption.
            super(null, null);
            Resources resources = context.getResources();
            trackDrawable = resources.getDrawable(R.drawable.track_bar);
            trackBlueDrawable = resources.getDrawable(R.drawable.track_bar_blue);
            dotDrawable = resources.getDrawable(R.drawable.track_dot);
            dotBlueDrawable = resources.getDrawable(R.drawable.track_dot_blue);
        }

        @Override
        public void reset() {
            super.reset();
            lowValues = null;
            midValues = null;
            highValues = null;
        }

        @Override
        public void clearCache() {
            // Also drops the extra point arrays, paths and shaders so recompute rebuilds them; the
            // three polylines are reset in recompute instead.
            super.clearCache();
            midPoints = null;
            highPoints = null;
            lowPaths = null;
            midPaths = null;
            highPaths = null;
            highShader = null;
            highShadowShader = null;
            lowShader = null;
            lowShadowShader = null;
            midShader = null;
            midShadowShader = null;
        }

        @Override
        public void recompute() {
            // buildPath appends, so the polylines are emptied before rebuilding.
            lowLine.reset();
            midLine.reset();
            highLine.reset();
            // Integer.MIN_VALUE bounds mean no valid temperature; with the caches already cleared,
            // nothing is drawn.
            if (axisMin == Integer.MIN_VALUE || axisMax == Integer.MIN_VALUE) {
                return;
            }
            int[] intRange = new int[2];
            // The grid bound may drop below axisMin so the range divides by the tick count; the
            // local tickCount shadows the chart's field from here on.
            computeAxisStep(intRange, tickCount, axisMin, axisMax);
            int tickCount = intRange[0];
            int minimum = intRange[1];
            int axisMax = this.axisMax;
            float startX = chartLeft;
            float startY = chartBottom;
            float columnWidth = WeatherChart.this.columnWidth;
            int range = axisMax - minimum;
            // Pixels per degree over the adjusted range; a zero range gives 0.
            float scale = range == 0 ? 0 : chartHeight / (float) range;
            if (highValues != null) {
                // Points step by columnWidth alone; the temperature layout has no gap, so they
                // fall on column boundaries.
                PointF[] highPoints = toPoints(highValues, startX, startY, columnWidth, scale, minimum);
                this.highPoints = highPoints;
                if (highPoints != null) {
                    float lowestPoint = minY(highPoints);
                    highShader = new LinearGradient(0, lowestPoint, 0, startY,
                            highColors, null, Shader.TileMode.CLAMP);
                    highShadowShader = new LinearGradient(0, lowestPoint, 0, startY,
                            highShadowColors, null, Shader.TileMode.CLAMP);
                    buildPath(highLine, this.highPoints);
                    highPaths = toPaths(this.highPoints, columnSpans, startY);
                }
            }
            if (lowValues != null) {
                PointF[] lowPoints = toPoints(lowValues, startX, startY, columnWidth, scale, minimum);
                // The low array becomes points, which the markers, getIndexAt and
                // computeSeriesBounds use.
                points = lowPoints;
                if (lowPoints != null) {
                    float lowestPoint = minY(lowPoints);
                    lowShader = new LinearGradient(0, lowestPoint, 0, startY,
                            lowColors, null, Shader.TileMode.CLAMP);
                    lowShadowShader = new LinearGradient(0, lowestPoint, 0, startY,
                            lowShadowColors, null, Shader.TileMode.CLAMP);
                    buildPath(lowLine, points);
                    lowPaths = toPaths(points, columnSpans, startY);
                }
            }
            if (midValues != null) {
                PointF[] midPoints = toPoints(midValues, startX, startY, columnWidth, scale, minimum);
                this.midPoints = midPoints;
                if (midPoints != null) {
                    float lowestPoint = minY(midPoints);
                    midShader = new LinearGradient(0, lowestPoint, 0, startY,
                            midColors, null, Shader.TileMode.CLAMP);
                    midShadowShader = new LinearGradient(0, lowestPoint, 0, startY,
                            midShadowColors, null, Shader.TileMode.CLAMP);
                    buildPath(midLine, this.midPoints);
                    midPaths = toPaths(this.midPoints, columnSpans, startY);
                }
            }

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<Float> yPositions = new ArrayList<Float>();
            // Labels run from the adjusted bound to axisMax with the tick count computeAxisStep
            // chose.
            buildGridLabels(labels, yPositions, minimum, axisMax, scale, tickCount);
            int size = labels.size();
            if (size > 0) {
                this.labels = labels.toArray(new String[size]);
                this.labelPositions = yPositions.toArray(new Float[size]);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Unlike the base draw, no bar columns or caption: track fills first, value labels
            // over them, then the selection marker on top.
            if (needsRecompute) {
                needsRecompute = false;
                recompute();
            }
            drawTrackBars(canvas);
            drawRowLabels(canvas, labels, labelPositions);
            drawTrackMarkers(canvas);
        }

        public final void drawTrackBars(Canvas canvas) {
            Paint strokePaint = WeatherChart.this.strokePaint;
            // midPoints present means daily data: the high paths and line are empty then, and the
            // mid fills and line are drawn last. Otherwise the high fills get the dashed line and
            // the low fills the solid line.
            if (midPoints != null) {
                drawAlternatingPaths(canvas, highPaths, strokePaint, highShader, highShadowShader);
                drawAlternatingPaths(canvas, lowPaths, strokePaint, lowShader, lowShadowShader);
                drawAlternatingPaths(canvas, midPaths, strokePaint, midShader, midShadowShader);
                canvas.drawPath(highLine, dashedCurvePaint);
                canvas.drawPath(lowLine, curvePaint);
                canvas.drawPath(midLine, curvePaint);
            } else {
                drawAlternatingPaths(canvas, highPaths, strokePaint, highShader, highShadowShader);
                drawAlternatingPaths(canvas, lowPaths, strokePaint, lowShader, lowShadowShader);
                canvas.drawPath(highLine, dashedCurvePaint);
                canvas.drawPath(lowLine, curvePaint);
            }
        }

        public final void drawTrackMarkers(Canvas canvas) {
            // Selection wins over hover, and hover counts only while enabled; either must index
            // into points.
            if (points == null) {
                return;
            }
            int column;
            // Get drawing column
            if (selectedIndex > -1 && selectedIndex < points.length) {
                column = selectedIndex;
            } else if (hoverEnabled && hoverIndex > -1 && hoverIndex < points.length) {
                column = hoverIndex;
            } else {
                return;
            }
            PointF[] points = this.points;
            PointF[] midPoints = this.midPoints;
            float x = points[column].x;
            float y = points[column].y;
            float layoutBottom = chartBottom;
            float layoutHeight = chartHeight;
            // Daily data: the regular track runs from the plot top down to the low-temperature
            // point and the blue track from there to the bottom, with a blue dot on that point.
            if (midPoints != null) {
                Drawable trackDrawable = this.trackDrawable;
                int width = trackDrawable.getIntrinsicWidth();
                int startX = (int) (x - width / 2);
                trackDrawable.setBounds(startX, (int) (layoutBottom - layoutHeight), startX + width, (int) midPoints[column].y);
                trackDrawable.draw(canvas);
                trackDrawable = this.trackBlueDrawable;
                width = trackDrawable.getIntrinsicWidth();
                startX = (int) (x - width / 2);
                trackDrawable.setBounds(startX, (int) midPoints[column].y, startX + width, (int) layoutBottom);
                trackDrawable.draw(canvas);
                drawDrawableCentered(canvas, dotBlueDrawable, midPoints[column].x, midPoints[column].y);
            } else {
                // Hourly data: one track spans the full plot height.
                Drawable trackDrawable = this.trackDrawable;
                int width = trackDrawable.getIntrinsicWidth();
                int startX = (int) (x - width / 2);
                trackDrawable.setBounds(startX, (int) (layoutBottom - layoutHeight), startX + width, (int) layoutBottom);
                trackDrawable.draw(canvas);
            }
            // The main dot marks the point from lowValues, drawn last so it sits above the tracks.
            drawDrawableCentered(canvas, dotDrawable, x, y);
        }

        public boolean isEmpty() {
            // Empty until setChartType stores temperatures; lowValues is filled for both sample
            // types.
            return lowValues == null;
        }

        public void setTrackValues(double[] lowValues, double[] highValues, double[] midValues,
                                   int axisMin, int axisMax) {
            // Cached geometry is cleared so the next draw recomputes with the new values and
            // current bounds.
            clearCache();
            this.lowValues = lowValues;
            this.midValues = midValues;
            this.highValues = highValues;
            this.axisMin = axisMin;
            this.axisMax = axisMax;
            showCenterText = false;
        }

    }

}
