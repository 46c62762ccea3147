/*
 * Drives the DAI workspace screen through its dataset file and through direct calls to its data
 * callback, checking the index text, the circle's colour band, the trend triangles, the graph's
 * series tabs, the 30 s poll and the info bottom sheet. The DAI template is filled with
 * String.format and written before the activity starts. tint reads the colour from a rendered
 * pixel rather than from a view property. load skips the file and the poll and calls the
 * activity's private onDataLoaded with a Gson-parsed object, so one activity can be fed many
 * states in a row.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.DAIWorkspaceActivity;
import com.ralnobex.model.DAIObject;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

public class DaiTest extends AppHarness {
    /**
     * The placeholders are, in order, the current index (%d), the trend word and the
     * comma-separated yearly values. Weekly holds only two days, yet the week graph is expected to
     * carry seven titles. Monthly is empty, which is what makes the month tab show the empty-data
     * text.
     */
    static final String DAI = "{\"current\":{\"index\":%d,\"date\":\"2024-05-02T12:00:00Z\",\"trend\":\"%s\"},"
            + "\"weekly\":{\"monday\":5.8,\"sunday\":3},\"monthly\":{},\"yearly\":{\"labels\":[\"2023\",\"2024\"],\"values\":[%s]}}";

    /** The colour the mark's drawable is drawn in. */
    static int tint(View mark) {
        // The drawable is painted into an 8x8 bitmap and the centre pixel (4,4) is taken as its
        // colour, so the tinted shape must cover the centre. A view that is not an ImageView fails
        // with ClassCastException.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Drawable drawable = ((ImageView) mark).getDrawable();
        // Without bounds the drawable would draw into an empty rectangle and leave the sampled
        // pixel transparent.
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    @Test
    public void daiFromStart() throws Exception {
        write("MobileApps.DAI.List.json", String.format(DAI, 7, "Decreasing", "5.5,6.1"));
        DAIWorkspaceActivity activity = start(DAIWorkspaceActivity.class, DAIWorkspaceActivity.createIntent(app));
        View root = activity.getWindow().getDecorView();
        // Waits for the index followed by the formatted day from the date field, so the later
        // checks run only after the first load has been bound.
        waitFor(() -> texts(root).startsWith("7\n2. 5. 2024\n"));
        assertEquals(ContextCompat.getColor(app, R.color.colorAppDAI_7), tint(activity.findViewById(R.id.iv_dai_circle)));
        // The hidden triangle is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_dai_triangle_increasing).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dai_triangle_decreasing).getVisibility());
        View graph = activity.findViewById(R.id.graph_dai);
        View empty = activity.findViewById(R.id.tv_dai_graph_empty);
        // The graph's private titles list is read by reflection. The weekly series is the one
        // shown first.
        assertEquals(7, ((List<?>) ReflectionHelpers.getField(graph, "titles")).size());
        assertTrue(graph.isShown() && !empty.isShown());
        // The empty monthly object swaps the graph for the empty-data text. The year tab then
        // brings back the two labelled values, parsed to floats.
        activity.findViewById(R.id.tv_dai_graph_button_month).performClick();
        assertTrue(!graph.isShown() && empty.isShown());
        activity.findViewById(R.id.tv_dai_graph_button_year).performClick();
        assertTrue(graph.isShown() && !empty.isShown());
        assertEquals(Arrays.asList("2023", "2024"), ReflectionHelpers.getField(graph, "titles"));
        assertEquals(Arrays.asList(5.5f, 6.1f), ReflectionHelpers.getField(graph, "values"));

        // the poll redraws the selected series (now without values)
        write("MobileApps.DAI.List.json", String.format(DAI, 3, "Increasing", "0,0"));
        // Advancing 30 s lets the poll reload. The year tab stays selected, and its all-zero
        // values now count as empty.
        idle(30000);
        waitFor(() -> texts(root).startsWith("3\n"));
        assertTrue(!graph.isShown() && empty.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dai_triangle_increasing).getVisibility());

        activity.findViewById(R.id.iv_workspace_info).performClick();
        idle(500);
        // The info button opens the bottom sheet (state 201), and the header's close button
        // returns it to 200. Each step waits half a second before the state is read.
        assertEquals(201, activity.getBottomSheetState());
        activity.findViewById(R.id.ll_bts_header_dai_close).performClick();
        idle(500);
        assertEquals(200, activity.getBottomSheetState());
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        // No dataset is written before the start, so the no-data message is expected.
        dialogFinishes(start(DAIWorkspaceActivity.class, DAIWorkspaceActivity.createIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

    @Test
    public void tintBandsAndTrend() throws Exception {
        write("MobileApps.DAI.List.json", String.format(DAI, 7, "Decreasing", "5.5,6.1"));
        DAIWorkspaceActivity activity = start(DAIWorkspaceActivity.class, DAIWorkspaceActivity.createIntent(app));
        TextView index = activity.findViewById(R.id.tv_dai_index);
        // A non-empty index shows the first load is bound. Every later state comes from load,
        // which runs synchronously.
        waitFor(() -> index.getText().length() > 0);
        View circle = activity.findViewById(R.id.iv_dai_circle);
        View increasing = activity.findViewById(R.id.iv_dai_triangle_increasing);
        View decreasing = activity.findViewById(R.id.iv_dai_triangle_decreasing);
        String[] trends = {"Increasing", "Decreasing", "increasing"};
        for (int i = -1; i <= 11; i++) {
            // (i + 3) % 3 cycles Increasing, Decreasing, increasing from i = 0, and gives 2, the
            // lower-case spelling, at i = -1. That spelling must show neither triangle, so trend
            // matching is case-sensitive.
            String trend = trends[(i + 3) % 3];
            load(activity, "{\"current\":{\"index\":" + i + ",\"trend\":\"" + trend + "\"}}");
            // Only 1 to 10 have a band colour, found by resource name. -1, 0 and 11 expect
            // colorAppGrey, while N/A appears only for i ≤ 0, so 11 is printed as 11 on grey.
            int color = i >= 1 && i <= 10 ? app.getResources().getIdentifier("colorAppDAI_" + i, "color", app.getPackageName()) : R.color.colorAppGrey;
            assertEquals("index " + i, ContextCompat.getColor(app, color), tint(circle));
            assertEquals(i > 0 ? String.valueOf(i) : "N/A", index.getText().toString());
            assertEquals(trend, trend.equals("Increasing") ? View.VISIBLE : View.INVISIBLE, increasing.getVisibility());
            assertEquals(trend, trend.equals("Decreasing") ? View.VISIBLE : View.INVISIBLE, decreasing.getVisibility());
        }
        // Showing Increasing first makes the null-trend step prove that a missing trend hides a
        // triangle that was visible.
        load(activity, "{\"current\":{\"index\":3,\"trend\":\"Increasing\"}}");
        load(activity, "{\"current\":{\"index\":3,\"trend\":null}}"); // no trend
        assertTrue(increasing.getVisibility() == View.INVISIBLE && decreasing.getVisibility() == View.INVISIBLE);
        // With no current object at all, both triangles are still expected to be hidden.
        load(activity, "{}");
        assertTrue(increasing.getVisibility() == View.INVISIBLE && decreasing.getVisibility() == View.INVISIBLE);
    }

    /**
     * Passes true as the second argument. Fields absent from the JSON stay null in the DAIObject,
     * which is how the partial states are built.
     */
    static void load(DAIWorkspaceActivity activity, String json) {
        ReflectionHelpers.callInstanceMethod(activity, "onDataLoaded",
                ClassParameter.from(DAIObject.class, new Gson().fromJson(json, DAIObject.class)), ClassParameter.from(boolean.class, true));
    }
}
