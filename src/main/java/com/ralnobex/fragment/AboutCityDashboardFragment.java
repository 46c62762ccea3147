/*
 * Builds the about screen for the city dashboard: it pads the top frame below the host's toolbar,
 * fills in the version line from the app's version name and code, and hides the EU fund logo.
 */
package com.ralnobex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.activity.AboutActivity;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

public class AboutCityDashboardFragment extends Fragment {

    public AboutCityDashboardFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_dashboard_city, container, false);
        RelativeLayout rlTopPaddedFrame =
                (RelativeLayout) view.findViewById(R.id.rl_top_padded_frame);
        TextView tvVersion = (TextView) view.findViewById(R.id.tv_version);
        ImageView ivEUFundLogo = (ImageView) view.findViewById(R.id.iv_eu_fund_logo);

        // The host must be an AboutActivity or the cast throws; if the toolbar has not been laid
        // out yet, its height is 0 and no extra top padding results.
        rlTopPaddedFrame.setPadding(
                rlTopPaddedFrame.getPaddingStart(),
                ((AboutActivity) getActivity()).getToolbar().getHeight(),
                rlTopPaddedFrame.getPaddingEnd(),
                rlTopPaddedFrame.getPaddingBottom()
        );

        // /. Compose version
        String sAppVersionName = Utils.getAppVersionName(getActivity());
        String sAppVersionCode = String.valueOf(Utils.getAppVersionCode(getActivity()));
        String sVersion = getString(R.string.about_city_dashboard_text_version);
        // Each placeholder is replaced everywhere it occurs: with name 1.4 and code 14, a template
        // ^d^ (^s^) becomes 1.4 (14).
        sVersion = sVersion.replace("^d^", sAppVersionName);
        sVersion = sVersion.replace("^s^", sAppVersionCode);
        tvVersion.setText(sVersion);

        ivEUFundLogo.setVisibility(View.GONE);

        return view;
    }

}
