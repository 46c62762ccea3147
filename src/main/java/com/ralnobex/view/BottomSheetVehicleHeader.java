/*
 * Header of a vehicle's bottom sheet. After inflation it holds the line-name view and the close
 * row; setupCallbacks wires the close row to the host, and setupData fills the name from the
 * vehicle.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Vehicle;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;

/**
 * Bottom-sheet header with the vehicle's line (route short name) and a close button.
 */
public class BottomSheetVehicleHeader extends LinearLayout {

    private TextView name;
    private LinearLayout close;

    /**
     * Receives the tap on the close row once setupCallbacks has been given a non-null instance.
     */
    public interface IBottomSheetCallbacks {

        void onClose();
    }

    public BottomSheetVehicleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        name = (TextView) findViewById(R.id.tv_bts_header_vehicle_name);
        close = (LinearLayout) findViewById(R.id.ll_bts_header_vehicle_close);
    }

    public void setupCallbacks(final IBottomSheetCallbacks callbacks) {
        // With null callbacks no listener is set, and any listener set earlier stays. Both methods
        // need onFinishInflate to have run, since close and name are null before it.
        if (callbacks != null) {
            close.setOnClickListener(v -> callbacks.onClose());
        }
    }

    /**
     * A null vehicle or route, or an empty short name, shows string_na.
     */
    public void setupData(Vehicle vehicle) {
        name.setText(AppUtils.getOrNotAvailable(getContext(),
                vehicle != null && vehicle.getRoute() != null ? vehicle.getRoute().getShortName() : null));
    }
}
