/*
 * Fills the content area of a pedestrian-zone bottom sheet. onFinishInflate binds the
 * opening-hours day views and the entry containers, and setupData then shows the weekly hours and
 * builds one row per entrance. Rows with a valid location open it through a geo URI. Rows are
 * inflated with the hosting BaseActivity's inflater, and the exits block is hidden on every call.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Entrance;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;

public class BottomSheetPedestrianZoneContent extends LinearLayout {
    /**
     * Set by casting the context; used only for its inflater when building the entrance rows.
     */
    private BaseActivity activity;
    private Context context;
    private LinearLayout openingHoursLayout;
    private TextView mondayValue;
    private TextView tuesdayValue;
    private TextView wednesdayValue;
    private TextView thursdayValue;
    private TextView fridayValue;
    private TextView saturdayValue;
    private TextView sundayValue;
    private LinearLayout entryList;
    private LinearLayout exitsLayout;
    private LinearLayout entriesLayout;

    public BottomSheetPedestrianZoneContent(Context context) {
        this(context, null);
    }

    public BottomSheetPedestrianZoneContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The cast means this view must be created with a BaseActivity context, otherwise it throws
     * ClassCastException.
     */
    public BottomSheetPedestrianZoneContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        activity = (BaseActivity) this.context;
    }

    @Override
    protected void onFinishInflate() {
        // The fields stay null until this runs, so setupData must only be called on an inflated
        // instance.
        super.onFinishInflate();

        openingHoursLayout = (LinearLayout) findViewById(R.id.ll_bts_content_opening_hours);
        mondayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_monday_value);
        tuesdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_tuesday_value);
        wednesdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_wednesday_value);
        thursdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_thursday_value);
        fridayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_friday_value);
        saturdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_saturday_value);
        sundayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_sunday_value);
        entryList = (LinearLayout) findViewById(R.id.ll_entries);
        exitsLayout = (LinearLayout) findViewById(R.id.ll_bts_content_exits);
        entriesLayout = (LinearLayout) findViewById(R.id.ll_bts_content_entries);
    }

    /**
     * A null zone returns early; otherwise each section sets its visibility in both branches, so a
     * reused view does not keep stale sections.
     */
    public void setupData(final PedestrianZoneZone pedestrianZone) {
        if (pedestrianZone == null) {
            return;
        }

        //opening hours
        if (pedestrianZone.getOpeningHours() != null) {
            openingHoursLayout.setVisibility(VISIBLE);

            // Each day's value is turned into a string with String.valueOf and passed to
            // AppUtils.getOrNotAvailable, which returns the text that is shown.
            mondayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getMonday())));
            tuesdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getTuesday())));
            wednesdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getWednesday())));
            thursdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getThursday())));
            fridayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getFriday())));
            saturdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getSaturday())));
            sundayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(pedestrianZone.getOpeningHours().getSunday())));

        } else {
            openingHoursLayout.setVisibility(GONE);
        }

        //entrances
        if (pedestrianZone.getEntrances() != null && pedestrianZone.getEntrances().size() > 0) {
            entriesLayout.setVisibility(VISIBLE);

            // Clears the rows from an earlier call so repeated setupData calls do not stack
            // duplicates.
            entryList.removeAllViews();

            for (final Entrance entrance : pedestrianZone.getEntrances()) {
                // The row is inflated without a parent and attached by addView at the end of the
                // loop.
                LinearLayout itemView =
                        (LinearLayout) activity.getInflater().inflate(
                                R.layout.layout_bts_pedestrian_zone_polygon_content_entrance_exit_line, null);

                ((TextView) itemView.findViewById(R.id.tv_pin_name)).setText(entrance.getName());

                // Entrances without a valid location still get a row showing their name, but the
                // row has no click listener.
                if (Utils.isValidLocation(entrance.getLatitude(), entrance.getLongitude())) {
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entrance name is the label. For example, latitude 1.5, longitude
                            // 2.5 and the name "North" give geo:0,0?q=1.5,2.5 (North).
                            String geoUri = "geo:0,0?q=" + entrance.getLatitude() +
                                    "," + entrance.getLongitude() + " (" + entrance.getName() + ")";

                            Utils.openUrl(context, geoUri);
                        }
                    });
                }

                entryList.addView(itemView);
            }

        } else {
            entriesLayout.setVisibility(GONE);
        }

        // The exits block is hidden whatever the zone data holds.
        exitsLayout.setVisibility(GONE);
    }
}
