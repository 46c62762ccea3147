/*
 * Shows one vehicle's route and delay in the bottom sheet. The two views are found once after
 * inflation, and setupData fills both from a vehicle or from null.
 */
package com.ralnobex.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Vehicle;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;

/**
 * Bottom-sheet body with the vehicle's route (long name) and its delay, coloured as its marker.
 */
public class BottomSheetVehicleContent extends LinearLayout {

    private TextView route;
    private TextView delay;

    public BottomSheetVehicleContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        route = (TextView) findViewById(R.id.tv_bts_content_vehicle_route);
        delay = (TextView) findViewById(R.id.tv_bts_content_vehicle_delay);
    }

    /**
     * A missing route name or deviation (Integer.MIN_VALUE) shows string_na. The delay is in whole
     * minutes, as on the stop sheet.
     */
    public void setupData(Vehicle vehicle) {
        Context context = getContext();
        route.setText(AppUtils.getOrNotAvailable(context,
                vehicle != null && vehicle.getRoute() != null ? vehicle.getRoute().getLongName() : null));
        if (vehicle != null && vehicle.getDeviation() != Integer.MIN_VALUE) {
            // Integer division by 60 truncates toward zero: a deviation of 125 gives 2 and -75
            // gives -1.
            delay.setText(context.getString(R.string.stop_bts_delay_hint, vehicle.getDeviation() / 60));
            // The colour is chosen from the full deviation, not the truncated minutes, and
            // getDelayColor's result is used as a colour resource id.
            delay.setTextColor(ContextCompat.getColor(context, AppUtils.getDelayColor(vehicle.getDeviation())));
        } else {
            delay.setText(context.getString(R.string.string_na));
        }
    }
}
