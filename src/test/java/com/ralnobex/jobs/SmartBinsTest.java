/*
 * Covers the smart-bins map, where each site in the JSON becomes a marker. Clicking a marker
 * selects it and lists its bins with level and volume in a fixed type order, draws a full bin's
 * bar in red, and charts the plastic bin's history with one axis label per day. Closing the sheet
 * drops the selection, and the location and zoom-out buttons move the camera off and back onto all
 * sites. The second test feeds SmartBin JSON straight to getSortedBins and
 * BottomSheetSmartBinsContent, so it checks order, threshold and labels without the map.
 */
package com.ralnobex.jobs;

import static com.ralnobex.jobs.EnvironmentTest.allShown;
import static com.ralnobex.jobs.EnvironmentTest.marker;
import static com.ralnobex.jobs.EnvironmentTest.selected;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonParser;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.SmartBinsWorkspaceActivity;
import com.ralnobex.model.Bin;
import com.ralnobex.model.SmartBin;
import com.ralnobex.trnava.R;
import com.ralnobex.view.BottomSheetSmartBinsContent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class SmartBinsTest extends AppHarness {
    /**
     * Site b1 is a point with four bins, one of which has no level. Site b2 has a polyline
     * position and a single Paper bin without a level, so it has nothing to list.
     */
    static final String BINS = "[{\"id\":\"b1\",\"name\":\"Market\",\"position\":{\"type\":\"Point\",\"coordinates\":[17.58,48.37]},\"bins\":["
            + "{\"type\":\"Cardboard\",\"level\":10,\"volume\":660},{\"type\":\"Glass\",\"volume\":1000},"
            + "{\"type\":\"Plastic\",\"level\":92,\"volume\":1100,\"history\":[{\"level\":50,\"timestamp\":\"2024-05-01T11:00:00Z\"},{\"level\":92,\"timestamp\":\"2024-05-02T11:00:00Z\"}]},"
            + "{\"type\":\"Residual\",\"level\":45,\"volume\":240}]},"
            + "{\"id\":\"b2\",\"name\":\"School\",\"position\":{\"type\":\"Polyline\",\"coordinates\":[[17.60,48.39],[17.61,48.40]]},"
            + "\"bins\":[{\"type\":\"Paper\"}]}]";

    @Test
    public void binsFromStart() throws Exception {
        write("MobileApps.SmartBins.List.json", BINS);
        SmartBinsWorkspaceActivity activity = start(SmartBinsWorkspaceActivity.class, SmartBinsWorkspaceActivity.createIntent(app));
        // One marker per site, whatever the position type.
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 2);
        GoogleMap map = activity.getMap();
        idle(1000);
        assertTrue(allShown(map));
        // b2's marker takes the polyline's first coordinate pair, read as longitude then latitude,
        // so its latitude is 48.39.
        assertEquals(48.39, marker(map, "b2").getPosition().latitude, 0);

        map.clickMarker(marker(map, "b1"));
        idle(1000);
        // A clicked site leaves the sheet in state 201; closing it below returns the state to 200.
        assertEquals(201, activity.getBottomSheetState());
        assertTrue(selected(marker(map, "b1")));
        // Glass has no level: no row; Cardboard, a type outside the order, comes last
        assertEquals("Market\nClose\nResidual\n45 %\n240 l\nPlastic\n92 %\n1100 l\nCardboard\n10 %\n660 l\nPlastic fill history\n",
                texts(activity.getBottomSheetLayout()));
        ViewGroup rows = activity.findViewById(R.id.ll_bts_content_smart_bin_volumes);
        // Row 1 is Plastic at 92 %, above the red threshold tested below.
        assertEquals(0xff0000, progressColor(rows.getChildAt(1)));
        LineChartView chart = activity.findViewById(R.id.lch_smart_bin_chart);
        // The two history readings fall on two different days, giving one day-and-month label
        // each.
        assertEquals("[1. 5., 2. 5.]", labels(chart.getLineChartData()).toString());

        map.clickMarker(marker(map, "b2"));
        idle(1000);
        // With no bin levels, the sheet shows only the name, Close and No information.
        assertEquals("School\nClose\nNo information\n", texts(activity.getBottomSheetLayout()));
        assertTrue(selected(marker(map, "b2")) && !selected(marker(map, "b1")));
        activity.findViewById(R.id.ll_bts_header_smart_bins_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());
        assertFalse(selected(marker(map, "b2")));

        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        idle(1000);
        // Zoom 17 around the location no longer shows both sites; zoom out fits them again.
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertFalse(allShown(map));
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        idle(1000);
        assertTrue(allShown(map));
    }

    @Test
    public void typeOrderThresholdAndDayLabels() {
        // The types are given out of order and include Cardboard, which the sort order does not
        // name. The named types must come out in their fixed order, with the unnamed one last.
        SmartBin site = new SmartBin(JsonParser.parseString("{\"bins\":[{\"type\":\"Organic\"},{\"type\":\"Other\"},{\"type\":\"Metal\"},"
                + "{\"type\":\"Electronic\"},{\"type\":\"WhiteGlass\"},{\"type\":\"Cardboard\"},{\"type\":\"ColorGlass\"},{\"type\":\"Glass\"},"
                + "{\"type\":\"Paper\"},{\"type\":\"Plastic\"},{\"type\":\"Residual\"}]}").getAsJsonObject());
        List<String> types = new ArrayList<>();
        for (Bin bin : site.getSortedBins()) {
            types.add(bin.getType());
        }
        assertEquals("[Residual, Plastic, Paper, Glass, ColorGlass, WhiteGlass, Electronic, Metal, Organic, Other, Cardboard]", types.toString());

        SmartBinsWorkspaceActivity activity = start(SmartBinsWorkspaceActivity.class, SmartBinsWorkspaceActivity.createIntent(app));
        // The content view is inflated without a parent and filled directly, so setupData is
        // checked apart from marker clicks.
        BottomSheetSmartBinsContent content = (BottomSheetSmartBinsContent) activity.getLayoutInflater().inflate(R.layout.layout_bts_smart_bins_content, null);
        content.setupData(new SmartBin(JsonParser.parseString("{\"bins\":[{\"type\":\"Residual\",\"level\":89,\"volume\":1},"
                + "{\"type\":\"Plastic\",\"level\":90,\"volume\":1,\"history\":[{\"level\":10,\"timestamp\":\"2024-12-31T11:00:00Z\"},"
                + "{\"level\":20,\"timestamp\":\"2024-12-31T12:00:00Z\"},{\"level\":70,\"timestamp\":\"2025-01-02T11:00:00Z\"},"
                + "{\"level\":30,\"timestamp\":\"2024-12-30T11:00:00Z\"}]}]}").getAsJsonObject()));
        ViewGroup rows = content.findViewById(R.id.ll_bts_content_smart_bin_volumes);
        // Levels 89 and 90 sit on either side of the red threshold: the first bar is not red, the
        // second is.
        assertEquals(0, progressColor(rows.getChildAt(0)));
        assertEquals(0xff0000, progressColor(rows.getChildAt(1)));
        LineChartData chart = ((LineChartView) content.findViewById(R.id.lch_smart_bin_chart)).getLineChartData();
        // one label a day with readings, in date order; readings spread over their day
        assertEquals("[30. 12., 31. 12., 2. 1.]", labels(chart).toString());
        // The readings are listed out of time order, yet each lands at its day's index; a second
        // reading on the same day sits half a unit later, and the last value, 70, also appears at
        // 2.5.
        List<String> points = new ArrayList<>();
        for (PointValue point : chart.getLines().get(0).getValues()) {
            points.add(point.getX() + ":" + (int) point.getY());
        }
        assertEquals("[0.0:30, 1.0:10, 1.5:20, 2.0:70, 2.5:70]", points.toString());
    }

    static List<String> labels(LineChartData chart) {
        List<String> labels = new ArrayList<>();
        for (AxisValue value : chart.getAxisXBottom().getValues()) {
            // getLabelAsChars gives a char array, turned into a String for the comparison.
            labels.add(new String(value.getLabelAsChars()));
        }
        return labels;
    }

    /** The colour (RGB) the bin row's progress bar is drawn in. */
    static int progressColor(View row) {
        // The drawable is drawn into a new 100 by 10 bitmap and the pixel two in from the left at
        // mid height is read, near where the fill starts; masking with 0xffffff drops the alpha
        // byte.
        Drawable drawable = ((ProgressBar) row.findViewById(R.id.pg_smart_bin)).getProgressDrawable();
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 100, 10);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 5) & 0xffffff;
    }
}
