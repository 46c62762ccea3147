/*
 * Shows the description of a closure or roadwork entry in a bottom-sheet panel, falling back to
 * the string_na text when there is no description.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.trnava.R;

public class BottomSheetTrafficInformationContent extends LinearLayout {

    private BaseActivity activity;

    private TextView description;

    public BottomSheetTrafficInformationContent(Context context) {
        this(context, null);
    }

    public BottomSheetTrafficInformationContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a BaseActivity, otherwise this cast throws ClassCastException. The
     * activity is kept for the fallback string lookup.
     */
    public BottomSheetTrafficInformationContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (BaseActivity) context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        description = (TextView) findViewById(R.id.tv_bts_content_description);
    }

    public void setupData(ClosureRoadworkTrafficInfo trafficInfo) {

        // A null entry leaves the previous text in place, while null and empty descriptions both
        // show the fallback.
        if (trafficInfo != null) {

            if (trafficInfo.getDescription() != null && trafficInfo.getDescription().length() > 0) {
                description.setText(trafficInfo.getDescription());
            } else {
                description.setText(activity.getString(R.string.string_na));
            }
        }
    }
}
