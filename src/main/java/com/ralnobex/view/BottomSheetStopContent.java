/*
 * Lists a stop's departures in a bottom-sheet panel, with one inflated row per departure showing
 * route, direction, scheduled time and an optional deviation. setupData shows either the departure
 * list or the no-information text, never both, and rebuilds the rows on each call that has
 * departures.
 */
package com.ralnobex.view;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Departure;
import com.ralnobex.model.Stop;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;

public class BottomSheetStopContent extends LinearLayout {

    private Context context;

    private LayoutInflater inflater;

    private LinearLayout informationLayout;
    private TextView noInformation;

    public BottomSheetStopContent(Context context) {
        this(context, null);
    }

    public BottomSheetStopContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a BaseActivity, otherwise this cast throws ClassCastException. Its
     * inflater is kept for the departure rows.
     */
    public BottomSheetStopContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        BaseActivity activity = (BaseActivity) this.context;
        inflater = activity.getLayoutInflater();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        informationLayout = findViewById(R.id.ll_stop_information);
        noInformation = findViewById(R.id.tv_no_stop_information);
    }

    public void setupData(Stop stop) {
        // A null stop, null departures and an empty list all count as no information.
        boolean infoAvailable = stop != null && stop.getDepartures() != null && !stop.getDepartures().isEmpty();
        if (infoAvailable) {
            informationLayout.setVisibility(VISIBLE);
            noInformation.setVisibility(GONE);
        } else {
            informationLayout.setVisibility(GONE);
            noInformation.setVisibility(VISIBLE);
            // The early return skips the rebuild, so the hidden list keeps its previous rows until
            // a call with departures clears it.
            return;
        }

        // Rows are rebuilt from scratch, one per departure, in list order.
        informationLayout.removeAllViews();
        for (Departure departure : stop.getDepartures()) {
            RelativeLayout vehicleLayout = (RelativeLayout) inflater.inflate(R.layout.layout_bts_stop_detail_departure, informationLayout, false);
            TextView vehicleName = vehicleLayout.findViewById(R.id.tv_departure_name);
            TextView vehicleDirection = vehicleLayout.findViewById(R.id.tv_departure_direction);
            TextView vehicleTime = vehicleLayout.findViewById(R.id.tv_departure_time);
            TextView vehicleDeviation = vehicleLayout.findViewById(R.id.tv_departure_deviation);

            vehicleName.setText(departure.getRouteShortName());
            vehicleDirection.setText(departure.getDirection());
            vehicleTime.setText(Utils.formatTime(departure.getScheduleTime(), "HH:mm"));
            // Integer.MIN_VALUE marks a departure without a deviation, and its label is hidden.
            if (departure.getDeviation() != Integer.MIN_VALUE) {
                vehicleDeviation.setTextColor(ContextCompat.getColor(context, AppUtils.getDelayColor(departure.getDeviation())));
                // The colour comes from the raw deviation, and the text from deviation / 60. Java
                // integer division truncates toward zero, so 150 shows 2, -90 shows -1 and 59
                // shows 0.
                vehicleDeviation.setText(context.getString(R.string.stop_bts_delay_hint, departure.getDeviation() / 60));
                vehicleDeviation.setVisibility(VISIBLE);
            } else {
                vehicleDeviation.setVisibility(GONE);
            }
            informationLayout.addView(vehicleLayout);

        }
    }
}
