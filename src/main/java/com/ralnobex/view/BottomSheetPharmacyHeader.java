/*
 * Shows a pharmacy's name and open state in a bottom-sheet header and forwards taps on the close
 * area to a callback supplied by the caller. onFinishInflate finds the three child views, so
 * setupCallbacks and setupData must be called after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Pharmacy;
import com.ralnobex.trnava.R;

public class BottomSheetPharmacyHeader extends LinearLayout {

    private Context context;

    private TextView pharmacyName;
    private LinearLayout close;
    private TextView state;

    private IBottomSheetCallbacks callbacks;

    /**
     * The owner of the sheet implements this to react when the close area is tapped.
     */
    public interface IBottomSheetCallbacks {

        public void onClose();
    }

    public BottomSheetPharmacyHeader(Context context) {
        this(context, null);
    }

    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is kept for the status string lookups in setupData.
     */
    public BottomSheetPharmacyHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pharmacyName = (TextView) findViewById(R.id.tv_bts_header_pharmacy_name);
        close = (LinearLayout) findViewById(R.id.ll_bts_header_pharmacy_close);
        state = (TextView) findViewById(R.id.tv_bts_header_pharmacy_state);
    }

    /**
     * Only a non-null callbacks object installs the close listener; null removes it. The listener
     * reads the field when clicked, not when installed.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {

        this.callbacks = callbacks;
        if (this.callbacks != null) {
            close.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    BottomSheetPharmacyHeader.this.callbacks.onClose();
                }
            });
        } else {
            close.setOnClickListener(null);
        }
    }

    /**
     * A null pharmacy leaves the header as it was; otherwise both the name and the state text are
     * replaced.
     */
    public void setupData(final Pharmacy pharmacy) {

        if (pharmacy != null) {
            pharmacyName.setText(pharmacy.getName());
            String stateText;
            // Status matching is exact and case-sensitive. Only "Opened", "Closing" and "Closed"
            // map to their own strings. Null, "opened" or any other value shows the string_na
            // text.
            if (pharmacy.getStatus() != null && pharmacy.getStatus().equals("Opened")) {
                stateText = context.getString(R.string.workspace_pharmacy_opened);
            } else if (pharmacy.getStatus() != null && pharmacy.getStatus().equals("Closing")) {
                stateText = context.getString(R.string.workspace_pharmacy_closing);
            } else if (pharmacy.getStatus() != null && pharmacy.getStatus().equals("Closed")) {
                stateText = context.getString(R.string.workspace_pharmacy_closed);
            } else {
                stateText = context.getString(R.string.string_na);
            }
            state.setText(stateText);
        }
    }
}
