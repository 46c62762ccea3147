package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.ParkingLot;
import com.ralnobex.trnava.R;

/**
 * Header of the parking bottom sheet. It shows the lot name, the free count, the total capacity
 * and the free handicapped count.
 */
public class BottomSheetParkingHeader extends LinearLayout {
    private Context context;
    private IBottomSheetCallbacks callbacks;
    private TextView parkingName;
    private LinearLayout closeButton;
    private TextView freeSpacesText;
    private TextView outOfText;
    private ImageView disabledIcon;
    private TextView handicapCountText;

    /**
     * Callbacks from this view.
     */
    public interface IBottomSheetCallbacks {
        void onClose();
    }

    public BottomSheetParkingHeader(Context context) {
        this(context, null);
    }

    public BottomSheetParkingHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetParkingHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        parkingName = (TextView) findViewById(R.id.tv_bts_header_parking_name);
        closeButton = (LinearLayout) findViewById(R.id.ll_bts_header_parking_close);
        freeSpacesText = (TextView) findViewById(R.id.tv_bts_header_parking_free_spaces);
        outOfText = (TextView) findViewById(R.id.tv_bts_header_parking_free_out_of);
        disabledIcon = (ImageView) findViewById(R.id.iv_bts_header_parking_disabled);
        handicapCountText = (TextView) findViewById(R.id.tv_bts_header_parking_handicap_count);
    }

    /**
     * Setup callbacks for this ui.
     *
     * @param callbacks callbacks of this view.
     */
    public void setupCallbacks(final IBottomSheetCallbacks callbacks) {
        // The field is stored even when null, but a listener is installed only for a non-null
        // value and removed for null. The listener reads the field at click time.
        this.callbacks = callbacks;

        //set click listener on close button
        if (this.callbacks != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    BottomSheetParkingHeader.this.callbacks.onClose();
                }
            });
        } else {
            closeButton.setOnClickListener(null);
        }
    }

    /**
     * Fill full bottom sheet header data.
     *
     * @param parkingLot a parking lot.
     */
    public void setupData(ParkingLot parkingLot) {
        if (parkingLot == null) {
            return;
        }

        //set all prepared text data
        parkingName.setText(parkingLot.getName());

        // Missing spaces data or a negative free count shows N/A instead of a number.
        freeSpacesText.setText(parkingLot.getOccupancy() != null && parkingLot.getOccupancy().getTotal() != null
                && parkingLot.getOccupancy().getTotal().getFree() >= 0 ?
                String.valueOf(parkingLot.getOccupancy().getTotal().getFree()) : context.getString(R.string.string_na));

        // The total is free plus occupied, so 12 free and 38 occupied give the out-of label
        // followed by 50. Missing data or a negative count in either field gives N/A as the total.
        outOfText.setText(parkingLot.getOccupancy() != null && parkingLot.getOccupancy().getTotal() != null
                && parkingLot.getOccupancy().getTotal().getFree() >= 0
                && parkingLot.getOccupancy().getTotal().getOccupied() >= 0 ? context.getString(
                R.string.parking_bts_out_of) + " " + String.valueOf(parkingLot.getOccupancy().getTotal().getFree()
                + parkingLot.getOccupancy().getTotal().getOccupied()) :
                context.getString(R.string.parking_bts_out_of) + " " +
                        context.getString(R.string.string_na));

        //show/hide handicap info
        if (parkingLot.getOccupancy() == null || parkingLot.getOccupancy().getDisabled() == null
                || parkingLot.getOccupancy().getDisabled().getFree() < 0) {
            // Missing handicapped data or a negative free count hides both the count and the icon.
            // Otherwise the count is set and both are shown.
            handicapCountText.setVisibility(GONE);
            disabledIcon.setVisibility(GONE);

        } else {
            handicapCountText.setText(String.valueOf(parkingLot.getOccupancy().getDisabled().getFree()));
            handicapCountText.setVisibility(VISIBLE);
            disabledIcon.setVisibility(VISIBLE);
        }
    }
}
