/*
 * Fills a bottom-sheet panel with one pharmacy's details: photo, address, navigation link, phone,
 * weekly opening hours and public-transport icons. onFinishInflate looks up every child view once,
 * and setupData uses those fields, so it must be called only after inflation has finished.
 * setupData decides each section on its own, filling and showing it when the pharmacy has the data
 * and hiding it otherwise. Because every section is set both ways, a view reused for another
 * pharmacy keeps nothing from the earlier call. Taps on the navigation and phone rows hand the
 * pharmacy's data to Utils helpers.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Pharmacy;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import java.net.MalformedURLException;
import java.net.URL;

public class BottomSheetPharmacyContent extends LinearLayout {

    private Context context;

    private ImageView photo;

    private TextView address;

    private LinearLayout navigation;

    private LinearLayout phone;
    private TextView phoneText;

    private LinearLayout openingHours;
    private TextView mondayHours;
    private TextView tuesdayHours;
    private TextView wednesdayHours;
    private TextView thursdayHours;
    private TextView fridayHours;
    private TextView saturdayHours;
    private TextView sundayHours;

    private LinearLayout poi;
    private ImageView metro;
    private ImageView bus;
    private ImageView tram;
    private ImageView train;
    private View dividerAbovePois;

    public BottomSheetPharmacyContent(Context context) {
        this(context, null);
    }

    public BottomSheetPharmacyContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is kept for Picasso, the string lookups and the tap handlers that setupData
     * installs.
     */
    public BottomSheetPharmacyContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        BaseActivity activity = (BaseActivity) this.context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        photo = (ImageView) findViewById(R.id.iv_bts_content_photo);
        address = (TextView) findViewById(R.id.tv_bts_content_address);
        navigation = (LinearLayout) findViewById(R.id.ll_bts_content_navigation);
        phone = (LinearLayout) findViewById(R.id.ll_bts_content_phone);
        phoneText = (TextView) findViewById(R.id.tv_bts_content_phone);
        openingHours = (LinearLayout) findViewById(R.id.ll_bts_content_opening_hours);
        mondayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_monday_value);
        tuesdayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_tuesday_value);
        wednesdayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_wednesday_value);
        thursdayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_thursday_value);
        fridayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_friday_value);
        saturdayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_saturday_value);
        sundayHours = (TextView) openingHours.findViewById(R.id.tv_opening_hours_sunday_value);
        poi = (LinearLayout) findViewById(R.id.ll_bts_content_poi);
        metro = (ImageView) findViewById(R.id.iv_bts_content_metro);
        bus = (ImageView) findViewById(R.id.iv_bts_content_bus);
        tram = (ImageView) findViewById(R.id.iv_bts_content_tram);
        train = (ImageView) findViewById(R.id.iv_bts_content_train);
        dividerAbovePois = findViewById(R.id.divider_above_pois);
    }

    /**
     * A null pharmacy returns without touching any view, so the panel keeps whatever the previous
     * call showed.
     */
    public void setupData(final Pharmacy pharmacy) {

        if (pharmacy != null) {

            // A null photo path and an empty one both hide the image.
            if (pharmacy.getPhoto() != null && pharmacy.getPhoto().length() > 0) {
                photo.setVisibility(View.VISIBLE);
                try {
                    URL serverUrl = new URL(BackendApi.getServerUrl());
                    String photoPath = "/v1".concat(pharmacy.getPhoto());
                    // The relative path always starts with "/", so URL resolution keeps only the
                    // scheme, host and port of the server URL. It replaces the server URL's whole
                    // path with "/v1" followed by the photo path.
                    URL photoUrl = new URL(serverUrl, photoPath);

                    // Picasso fetches the image asynchronously and places it into the view when it
                    // arrives.
                    Picasso.with(context)
                            .load(photoUrl.toString())
                            .into(photo);
                } catch (MalformedURLException e) {
                    // A malformed URL is only logged. The image view has already been made
                    // visible, so it stays shown without a new image being loaded.
                    Timber.e(e);
                }
            } else {
                photo.setVisibility(View.GONE);
            }

            // An empty address counts as missing, the same as null.
            if (pharmacy.getAddress() != null && !pharmacy.getAddress().equals("")) {
                address.setVisibility(View.VISIBLE);
                address.setText(pharmacy.getAddress());
            } else {
                address.setVisibility(View.GONE);
            }

            // The row is shown only for coordinates that Utils.isValidLocation accepts. The
            // pharmacy name becomes the label in the map query.
            if (Utils.isValidLocation(pharmacy.getLat(), pharmacy.getLng())) {
                navigation.setVisibility(View.VISIBLE);
                navigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads the pharmacy when tapped, not when set up. Latitude
                        // 48.37, longitude 17.58 and name "P1" give "geo:0,0?q=48.37,17.58 (P1)".
                        String geoIntentUri = String.format("geo:0,0?q=%s,%s (%s)", pharmacy.getLat(), pharmacy.getLng(), pharmacy.getName());
                        Utils.openUrl(context, geoIntentUri);
                    }
                });
            } else {
                navigation.setVisibility(View.GONE);
            }

            // The same value is shown and passed to Utils.dialPhone on tap; null or empty hides the
            // whole row.
            if (pharmacy.getPhone() != null && pharmacy.getPhone().length() > 0) {
                phone.setVisibility(View.VISIBLE);
                phoneText.setText(pharmacy.getPhone());
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.dialPhone(context, pharmacy.getPhone());
                    }
                });
            } else {
                phone.setVisibility(View.GONE);
            }

            // The presence of the opening-hours object alone shows all seven rows. Each day's
            // value is turned into text with String.valueOf and passed through
            // AppUtils.getOrNotAvailable before it is displayed.
            if (pharmacy.getOpeningHours() != null) {
                openingHours.setVisibility(View.VISIBLE);
                mondayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getMonday())));
                tuesdayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getTuesday())));
                wednesdayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getWednesday())));
                thursdayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getThursday())));
                fridayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getFriday())));
                saturdayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getSaturday())));
                sundayHours.setText(AppUtils.getOrNotAvailable(context, String.valueOf(pharmacy.getOpeningHours().getSunday())));
            } else {
                openingHours.setVisibility(View.GONE);
            }

            // The transport block and the divider above it appear only when at least one of the
            // four flags is set. With a null poi, or with all flags false, both are hidden, so no
            // divider sits above an empty block.
            if (pharmacy.getPoi() != null && (pharmacy.getPoi().isMetro() || pharmacy.getPoi().isBus() || pharmacy.getPoi().isTram() || pharmacy.getPoi().isTrain())) {
                poi.setVisibility(View.VISIBLE);
                dividerAbovePois.setVisibility(View.VISIBLE);
                // Each icon follows its own flag. For example, bus and tram set with metro and
                // train unset shows just the bus and tram icons.
                metro.setVisibility(pharmacy.getPoi().isMetro() ? View.VISIBLE : View.GONE);
                bus.setVisibility(pharmacy.getPoi().isBus() ? View.VISIBLE : View.GONE);
                tram.setVisibility(pharmacy.getPoi().isTram() ? View.VISIBLE : View.GONE);
                train.setVisibility(pharmacy.getPoi().isTrain() ? View.VISIBLE : View.GONE);
            } else {
                poi.setVisibility(View.GONE);
                dividerAbovePois.setVisibility(View.GONE);
            }
        }
    }
}
