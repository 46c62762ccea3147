/*
 * Lists a smart bin's compartments as fill-level rows and history line charts inside a
 * bottom-sheet panel. setupData empties both containers, then walks the bins from getSortedBins: a
 * valid bin adds a volume row, and a bin with history adds a chart. Afterwards it chooses which of
 * the volumes, charts and no-information views to show from how many children were added.
 * addVolumeView and addChart each inflate a row layout and append it to their container. addChart
 * also groups the history by day and plots the days side by side.
 */
package com.ralnobex.view;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Bin;
import com.ralnobex.model.BinHistory;
import com.ralnobex.model.SmartBin;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.FontCache;
import com.ralnobex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class BottomSheetSmartBinsContent extends LinearLayout {

    private Context context;

    private LayoutInflater inflater;

    private LinearLayout volumes;
    private LinearLayout charts;
    private TextView noInformation;

    public BottomSheetSmartBinsContent(Context context) {
        this(context, null);
    }

    public BottomSheetSmartBinsContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a BaseActivity, otherwise this cast throws ClassCastException. Its
     * inflater is kept for the rows added later.
     */
    public BottomSheetSmartBinsContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        BaseActivity activity = (BaseActivity) this.context;
        inflater = activity.getLayoutInflater();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        volumes = (LinearLayout) findViewById(R.id.ll_bts_content_smart_bin_volumes);
        charts = (LinearLayout) findViewById(R.id.ll_bts_content_smart_bin_charts);
        noInformation = (TextView) findViewById(R.id.tv_bts_content_smart_bin_no_information);
    }

    /**
     * Clearing both containers first makes repeated calls replace the rows instead of piling them
     * up.
     */
    public void setupData(SmartBin smartBin) {

        volumes.removeAllViews();
        charts.removeAllViews();

        // The unbraced if guards the whole loop. A null smart bin or a null bin list adds nothing,
        // which leaves both containers empty and shows the no-information text.
        if (smartBin != null && smartBin.getSortedBins() != null)
            for (Bin bin : smartBin.getSortedBins()) {
                // The two checks are independent, so one bin can give a row, a chart, both or
                // neither.
                if (bin.isValid())
                    addVolumeView(bin.getLevel(), bin.getVolume(), bin.getIconRes(), bin.getNameRes());
                if (bin.hasHistory())
                    addChart(bin.getHistory(), bin.getHistoryTitleRes(), bin.getColorRes());
            }

        // Visibility comes from the children just added, so the containers reflect only the
        // current smart bin.
        volumes.setVisibility(volumes.getChildCount() == 0 ? GONE : VISIBLE);
        charts.setVisibility(charts.getChildCount() == 0 ? GONE : VISIBLE);

        if (volumes.getVisibility() == GONE && charts.getVisibility() == GONE) {
            noInformation.setVisibility(VISIBLE);
        } else {
            noInformation.setVisibility(GONE);
        }
    }

    /**
     * Inflating with the container as parent but without attaching gives the row the container's
     * layout params. The addView at the end attaches it.
     */
    private void addVolumeView(int level, int volume, int icon, int type) {

        RelativeLayout volumeView = (RelativeLayout) inflater.inflate(R.layout.layout_smart_bin_volume, volumes, false);

        ImageView iconImage = (ImageView) volumeView.findViewById(R.id.iv_smart_bin_type);
        TextView typeText = (TextView) volumeView.findViewById(R.id.tv_smart_bin_type);
        TextView levelText = (TextView) volumeView.findViewById(R.id.tv_smart_bin_level);
        ProgressBar levelProgress = (ProgressBar) volumeView.findViewById(R.id.pg_smart_bin);
        TextView volumeText = (TextView) volumeView.findViewById(R.id.tv_smart_bin_volume);

        // Levels below 90 are drawn black and levels of 90 or more red. For example, 89 is black
        // and 90 is red.
        int progressColor = level < 90 ? Color.BLACK : Color.RED;
        setProgressColor(levelProgress, progressColor);

        iconImage.setImageDrawable(ContextCompat.getDrawable(context, icon));
        typeText.setText(context.getString(type));
        levelText.setText(context.getString(R.string.smart_bin_level_hint, level));
        levelProgress.setProgress(level);
        volumeText.setText(context.getString(R.string.smart_bin_volume_hint, volume));

        volumes.addView(volumeView);
    }

    /**
     * Builds one chart. The x axis runs over the days that have readings. The y axis has fixed
     * labels at 0, 50 and 100.
     */
    private void addChart(List<BinHistory> history, int title, int color) {

        LinearLayout chartView = (LinearLayout) inflater.inflate(R.layout.layout_smart_bin_chart, charts, false);

        TextView chartTitle = (TextView) chartView.findViewById(R.id.tv_smart_bin_chart_title);
        LineChartView chart = (LineChartView) chartView.findViewById(R.id.lch_smart_bin_chart);

        chartTitle.setText(context.getString(title));

        // Touch zoom and scrolling are switched off, so the viewport set at the end stays as
        // shown.
        chart.setInteractive(false);

        List<AxisValue> dayLabels = new ArrayList<>();
        List<AxisValue> fullnessValues = new ArrayList<>();
        List<PointValue> chartValues = new ArrayList<>();

        int labelColor = ContextCompat.getColor(context, R.color.colorAppManatee);

        Typeface typeface = FontCache.loadTypeface("fonts/ProximaNova-Regular.otf", context);

        // The TreeMap keeps the day keys in ascending order, so the day indices follow calendar
        // order.
        SortedMap<Long, List<Integer>> valuesMap = new TreeMap<>();

        AxisValue axisValue = new AxisValue(0);
        axisValue.setLabel("0 %");
        fullnessValues.add(axisValue);
        axisValue = new AxisValue(50);
        axisValue.setLabel("50 %");
        fullnessValues.add(axisValue);
        axisValue = new AxisValue(100);
        axisValue.setLabel("100 %");
        fullnessValues.add(axisValue);

        int dayIndex;
        // Readings whose level is Integer.MIN_VALUE or that lack a timestamp are skipped. The rest
        // are grouped by the millisecond start of their day, and within a day they keep their
        // order from the history list.
        for (BinHistory bh : history) {
            if (bh.getLevel() != Integer.MIN_VALUE && bh.getTimestamp() != null) {
                Long day = bh.getTimestamp().withTimeAtStartOfDay().getMillis();
                List<Integer> fullness = valuesMap.get(day);
                if (fullness == null) {
                    fullness = new ArrayList<>();
                }
                fullness.add(bh.getLevel());
                valuesMap.put(day, fullness);
            }
        }

        // Indices count only the days present, so a calendar gap between two days with readings
        // takes no room on the axis.
        dayIndex = 0;
        for (Long day : valuesMap.keySet()) {

            List<Integer> fullness = valuesMap.get(day);
            if (fullness != null) {

                AxisValue dayValue = new AxisValue(dayIndex);
                dayValue.setLabel(Utils.formatTime(new org.joda.time.DateTime(day), "d. M."));
                // Each key adds exactly one label, so dayIndex always equals the list size and
                // this insert is an append.
                dayLabels.add(dayIndex, dayValue);

                // A day's n readings are spread evenly across dayIndex to just below dayIndex + 1,
                // with reading i at dayIndex + i/n. For example, readings 10, 20, 30 and 40 on day
                // index 2 land at x 2.0, 2.25, 2.5 and 2.75.
                for (int i = 0; i < fullness.size(); i++) {
                    chartValues.add(new PointValue((float) i / fullness.size() + dayIndex, fullness.get(i)));
                }
                // a single value on the last day gets a second point so the line stays visible
                if (dayIndex == valuesMap.size() - 1 && fullness.size() == 1) {
                    chartValues.add(new PointValue(dayIndex + 0.5f, fullness.get(0)));
                }

                dayIndex++;
            }
        }

        // Points are hidden, and the area under the cubic line is filled in the bin's colour.
        Line line = new Line(chartValues);
        line.setColor(ContextCompat.getColor(context, color));
        line.setHasPoints(false);
        line.setCubic(true);
        line.setHasLabels(false);
        line.setFilled(true);

        List<Line> lines = new ArrayList<>();
        lines.add(line);

        LineChartData data = new LineChartData();
        data.setLines(lines);

        Axis axisX = new Axis();
        axisX.setValues(dayLabels);
        axisX.setTextColor(labelColor);
        axisX.setLineColor(ContextCompat.getColor(context, R.color.colorAppLightGrey));
        axisX.setTypeface(typeface);
        Axis axisY = new Axis();
        axisY.setValues(fullnessValues);
        axisY.setHasLines(false);
        axisY.setTextColor(labelColor);
        // Five characters fit the widest y label, "100 %".
        axisY.setMaxLabelChars(5);
        axisY.setTypeface(typeface);
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        chart.setLineChartData(data);
        // The viewport copies the computed maximum, keeping its x range, then fixes y from -5 to
        // 110. This keeps the 0 % and 100 % levels off the chart edges.
        Viewport vp = new Viewport(chart.getMaximumViewport());

        vp.bottom = -5;
        vp.top = 110;
        chart.setMaximumViewport(vp);
        chart.setCurrentViewport(vp);

        charts.addView(chartView);
    }

    /**
     * Tints the progress drawable with SRC_IN. A null bar or a null drawable is left alone.
     */
    private void setProgressColor(ProgressBar progressbar, int color) {
        if (progressbar != null && progressbar.getProgressDrawable() != null) {
            progressbar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
