/*
 * Shows a smart bin's name in a bottom-sheet header and forwards taps on its close area to a
 * callback. onFinishInflate finds the two child views, so setupCallbacks and setupData must be
 * called after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.SmartBin;
import com.ralnobex.trnava.R;

public class BottomSheetSmartBinsHeader extends LinearLayout {

    private TextView name;
    private LinearLayout close;

    private IBottomSheetCallbacks callbacks;

    public interface IBottomSheetCallbacks {
        void onClose();
    }

    public BottomSheetSmartBinsHeader(Context context) {
        this(context, null);
    }

    public BottomSheetSmartBinsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetSmartBinsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The generic findViewById returns the field's type, so no cast is written.
        close = findViewById(R.id.ll_bts_header_smart_bins_close);
        name = findViewById(R.id.tv_bts_header_smart_bins_name);
    }

    /**
     * Only a non-null callbacks object installs the listener; null removes it. The lambda reads
     * the field when clicked, not when installed.
     */
    public void setupCallbacks(IBottomSheetCallbacks callbacks) {

        this.callbacks = callbacks;
        if (this.callbacks != null) {
            close.setOnClickListener(v -> this.callbacks.onClose());
        } else {
            close.setOnClickListener(null);
        }
    }

    /**
     * A null smart bin leaves the previously shown name in place.
     */
    public void setupData(SmartBin smartBin) {

        if (smartBin != null) {
            name.setText(smartBin.getSmartBinName());
        }
    }
}
