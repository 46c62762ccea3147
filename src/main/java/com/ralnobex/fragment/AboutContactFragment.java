/*
 * Builds the about-contact screen and wires each entry to dialing, email or a browser. It pads the
 * content below the host's toolbar, hides the contact-center block, and hides the second phone and
 * second web entry when their text is empty. Phone and email actions use the text shown in the
 * view, while web and social links open URLs from string resources.
 */
package com.ralnobex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.AboutActivity;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

public class AboutContactFragment extends Fragment {

    public AboutContactFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_contact, container, false);
        TextView tvPhoneFirst = (TextView) view.findViewById(R.id.tv_phone_first);
        TextView tvPhoneSecond = (TextView) view.findViewById(R.id.tv_phone_second);
        TextView tvPhone2 = (TextView) view.findViewById(R.id.tv_phone2);
        TextView tvFax = (TextView) view.findViewById(R.id.tv_fax);
        TextView tvEmail1 = (TextView) view.findViewById(R.id.tv_email1);
        TextView tvWebFirst = (TextView) view.findViewById(R.id.tv_web_first);
        TextView tvWebSecond = (TextView) view.findViewById(R.id.tv_web_second);
        TextView tvPhone3 = (TextView) view.findViewById(R.id.tv_phone3);
        TextView tvEmail2 = (TextView) view.findViewById(R.id.tv_email2);
        ImageView ivTwitter = (ImageView) view.findViewById(R.id.iv_twitter);
        ImageView ivInstagram = (ImageView) view.findViewById(R.id.iv_instagram);
        ImageView ivFacebook = (ImageView) view.findViewById(R.id.iv_facebook);
        LinearLayout llTopPaddedFrame =
                (LinearLayout) view.findViewById(R.id.ll_top_padded_frame);
        LinearLayout llContactCenter =
                (LinearLayout) view.findViewById(R.id.ll_contact_center);

        // Requires an AboutActivity host, since the cast throws otherwise; a toolbar not yet laid
        // out gives a top padding of 0.
        llTopPaddedFrame.setPadding(
                llTopPaddedFrame.getPaddingStart(),
                ((AboutActivity) getActivity()).getToolbar().getHeight(),
                llTopPaddedFrame.getPaddingEnd(),
                llTopPaddedFrame.getPaddingBottom()
        );

        llContactCenter.setVisibility(View.GONE);
        // Visibility follows the text the layout gave these views, so giving them text in the
        // layout is enough to show them.
        tvPhoneSecond.setVisibility(!TextUtils.isEmpty(tvPhoneSecond.getText()) ? View.VISIBLE : View.GONE);
        tvWebSecond.setVisibility(!TextUtils.isEmpty(tvWebSecond.getText()) ? View.VISIBLE : View.GONE);

        tvPhoneFirst.setOnClickListener(v -> Utils.dialPhone(getActivity(), tvPhoneFirst.getText().toString()));
        tvPhoneSecond.setOnClickListener(v -> Utils.dialPhone(getActivity(), tvPhoneSecond.getText().toString()));
        tvPhone2.setOnClickListener(v -> Utils.dialPhone(getActivity(), tvPhone2.getText().toString()));
        // The fax number is handled exactly like the phone numbers, through dialPhone.
        tvFax.setOnClickListener(v -> Utils.dialPhone(getActivity(), tvFax.getText().toString()));
        // Only the recipient is passed; the three null arguments leave the remaining email fields
        // to sendEmail's own handling.
        tvEmail1.setOnClickListener(v -> Utils.sendEmail(getActivity(), tvEmail1.getText().toString(), null, null, null));
        // The link comes from a string resource rather than the shown text, so the label and the
        // opened address can differ.
        tvWebFirst.setOnClickListener(v -> Utils.openUrl(getActivity(), getString(R.string.about_contact_web_first)));
        tvWebSecond.setOnClickListener(v -> Utils.openUrl(getActivity(), getString(R.string.about_contact_web_second)));
        tvPhone3.setOnClickListener(v -> Utils.dialPhone(getActivity(), tvPhone3.getText().toString()));
        tvEmail2.setOnClickListener(v -> Utils.sendEmail(getActivity(), tvEmail2.getText().toString(), null, null, null));
        // The three icons carry no text, so each link comes from its own string resource.
        ivTwitter.setOnClickListener(v -> Utils.openUrl(getActivity(), getString(R.string.about_contact_twitter)));
        ivInstagram.setOnClickListener(v -> Utils.openUrl(getActivity(), getString(R.string.about_contact_instagram)));
        ivFacebook.setOnClickListener(v -> Utils.openUrl(getActivity(), getString(R.string.about_contact_facebook)));

        return view;
    }
}
