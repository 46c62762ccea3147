/*
 * Fills the three count fields of the summary from three data objects. The text views are looked
 * up once after inflation, so setupData works only after the layout has been inflated. Each count
 * comes from one shared helper that tells a missing object apart from an empty one.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.model.TrafficInformationObject;
import com.ralnobex.trnava.R;

import java.util.List;

/**
 * Summary of the traffic-information screen: how many accidents, closures and roadworks there are.
 */
public class BottomSheetTrafficInformationWorkspaceContent extends LinearLayout {

    private TextView accidentsCount;
    private TextView closuresCount;
    private TextView roadworksCount;

    public BottomSheetTrafficInformationWorkspaceContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null for an id missing from the inflated layout, and setupData
        // would then fail on that field.
        accidentsCount = (TextView) findViewById(R.id.tv_bts_content_traffic_information_count);
        closuresCount = (TextView) findViewById(R.id.tv_bts_content_closures_count);
        roadworksCount = (TextView) findViewById(R.id.tv_bts_content_roadworks_count);
    }

    /**
     * A null object (not loaded yet) shows string_na for its count.
     */
    public void setupData(TrafficInformationObject trafficInformation, ClosuresObject closures, RoadworksObject roadworks) {
        accidentsCount.setText(count(trafficInformation != null ? trafficInformation.getTrafficInformations() : null, trafficInformation != null));
        closuresCount.setText(count(closures != null ? closures.getClosures() : null, closures != null));
        roadworksCount.setText(count(roadworks != null ? roadworks.getRoadworks() : null, roadworks != null));
    }

    /**
     * A loaded object with a null list counts as zero. Closures loaded with no list therefore show
     * "0", while closures not loaded at all (loaded false) show string_na.
     */
    private String count(List<?> items, boolean loaded) {
        return loaded ? String.valueOf(items != null ? items.size() : 0) : getContext().getString(R.string.string_na);
    }
}
