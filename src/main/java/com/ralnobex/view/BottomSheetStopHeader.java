/*
 * Shows a stop's name and the short names of the routes serving it as oval badges in an
 * AutoGridLayout, and forwards taps on the close area to a callback. setupData rebuilds the badges
 * on each call. Without a stop it shows the string_na text and hides the grid.
 */
package com.ralnobex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Stop;
import com.ralnobex.model.VehicleRoute;
import com.ralnobex.trnava.R;

public class BottomSheetStopHeader extends LinearLayout {

    private Context context;

    private TextView name;
    private AutoGridLayout routeGrid;
    private LinearLayout close;

    private IBottomSheetCallbacks callbacks;

    public interface IBottomSheetCallbacks {

        void onClose();
    }

    public BottomSheetStopHeader(Context context) {
        this(context, null);
    }

    public BottomSheetStopHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetStopHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        BaseActivity activity = (BaseActivity) this.context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        name = (TextView) findViewById(R.id.tv_bts_header_stop_name);
        routeGrid = (AutoGridLayout) findViewById(R.id.gl_bts_header_stops);
        close = (LinearLayout) findViewById(R.id.ll_bts_header_stop_close);
    }

    /**
     * Non-null callbacks install a listener that reads the field when tapped, not when installed;
     * null removes the listener.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {

        this.callbacks = callbacks;
        if (this.callbacks != null) {
            close.setOnClickListener(v -> BottomSheetStopHeader.this.callbacks.onClose());
        } else {
            close.setOnClickListener(null);
        }
    }

    public void setupData(Stop stop) {

        if (stop != null) {
            name.setText(stop.getName());
            // The grid is made visible again because an earlier call with a null stop may have
            // hidden it.
            routeGrid.setVisibility(View.VISIBLE);
            // Clearing the grid first keeps badges from earlier stops from accumulating.
            routeGrid.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(routeGrid.getContext());
            // getRoutes is iterated directly, so it must not return null for a non-null stop.
            // Routes whose short name is null or empty get no badge.
            for (VehicleRoute route : stop.getRoutes()) {
                if (!TextUtils.isEmpty(route.getShortName())) {
                    LinearLayout routeNameLayout = (LinearLayout) inflater.inflate(R.layout.layout_vehicle_name_oval, routeGrid, false);
                    ((TextView) routeNameLayout.findViewById(R.id.tv_vehicle_name)).setText(route.getShortName());
                    routeGrid.addView(routeNameLayout);
                }
            }
        } else {
            name.setText(context.getString(R.string.string_na));
            routeGrid.setVisibility(View.GONE);
        }
    }
}
