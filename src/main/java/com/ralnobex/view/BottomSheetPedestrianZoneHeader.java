package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.trnava.R;

/**
 * Header of the pedestrian zone bottom sheet, showing the zone name and its open or closed state.
 */
public class BottomSheetPedestrianZoneHeader extends LinearLayout {
    private Context context;
    private IBottomSheetCallbacks callbacks;
    private TextView zoneName;
    private LinearLayout closeButton;
    private TextView stateText;

    /**
     * Callbacks from this view.
     */
    public interface IBottomSheetCallbacks {
        void onClose();
    }

    public BottomSheetPedestrianZoneHeader(Context context) {
        this(context, null);
    }

    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetPedestrianZoneHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        zoneName = (TextView) findViewById(R.id.tv_bts_header_pedestrian_name);
        closeButton = (LinearLayout) findViewById(R.id.ll_bts_header_pedestrian_close);
        stateText = (TextView) findViewById(R.id.tv_bts_header_pedestrian_state);
    }

    /**
     * Setup callbacks for this ui.
     *
     * @param callbacks callbacks of this view.
     */
    public void setupCallbacks(final IBottomSheetCallbacks callbacks) {
        // The field is stored even when null, but a listener is installed only for a non-null
        // value and removed for null.
        this.callbacks = callbacks;

        //set click listener on close button
        if (this.callbacks != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomSheetPedestrianZoneHeader.this.callbacks.onClose();
                }
            });
        } else {
            closeButton.setOnClickListener(null);
        }
    }

    /**
     * Fill full bottom sheet header data.
     *
     * @param pedestrianZone a pedestrian zone.
     */
    public void setupData(PedestrianZoneZone pedestrianZone) {
        if (pedestrianZone == null) {
            return;
        }

        //set all prepared text data
        zoneName.setText(pedestrianZone.getName());

        String state;

        // getOpened is a nullable Boolean: true shows opened, false shows closed and null shows
        // N/A. The null check comes first in each branch because unboxing null would throw.
        if (pedestrianZone.getOpened() != null && pedestrianZone.getOpened()) {
            state = context.getString(R.string.workspace_pedestrian_zone_opened);

        } else if (pedestrianZone.getOpened() != null && !pedestrianZone.getOpened()) {
            state = context.getString(R.string.workspace_pedestrian_zone_closed);

        } else {
            state = context.getString(R.string.string_na);
        }

        stateText.setText(state);
    }
}
