/*
 * Fills the parking-lot bottom sheet's content area from one ParkingLot. The constructor prepares
 * the weekday labels and the graph bar drawable, onFinishInflate binds every child view and styles
 * the occupancy graph, and setupData then fills each section. Each section is shown or hidden
 * depending on whether the lot has data for it, so the same view can be refilled for another lot.
 * The navigation row either opens the lot's location through a geo URI or first offers a popup of
 * its valid entrances. Seven daily statistics feed GraphView in Monday-to-Sunday order, matching
 * the weekday labels.
 */
package com.ralnobex.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Entrance;
import com.ralnobex.model.ParkingLot;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BottomSheetParkingContent extends LinearLayout {
    private Context context;
    private ImageView photo;
    private ImageView parkingTypeIcon;
    private ImageView cashIcon;
    private TextView typeText;
    private TextView addressText;
    private LinearLayout navigationLayout;
    private TextView navigationText;
    private LinearLayout openingHoursLayout;
    private TextView mondayValue;
    private TextView tuesdayValue;
    private TextView wednesdayValue;
    private TextView thursdayValue;
    private TextView fridayValue;
    private TextView saturdayValue;
    private TextView sundayValue;
    private LinearLayout rateLayout;
    private TextView rateText;
    private LinearLayout paymentLayout;
    private TextView paymentText;
    private LinearLayout providerLayout;
    private TextView providerText;
    private TextView accessibilityText;
    private LinearLayout poiLayout;
    private ImageView metroIcon;
    private ImageView busIcon;
    private ImageView tramIcon;
    private ImageView trainIcon;
    private LinearLayout graphContainer;
    private GraphView graphView;
    /**
     * Resource IDs handed to GraphView as bar backgrounds; built in the constructor so they
     * already exist when onFinishInflate passes them on.
     */
    private Integer[] graphBarDrawables;
    /**
     * Seven short day labels with Monday first; their order must match the order in which values
     * are added to graphValues so each bar gets the right label.
     */
    private List<String> weekdayNames;
    /**
     * Reused across setupData calls: it is cleared and refilled with exactly seven values whenever
     * a lot has statistics.
     */
    private List<Float> graphValues;

    public BottomSheetParkingContent(Context context) {
        this(context, null);
    }

    public BottomSheetParkingContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here. The context is cast to BaseActivity, so creating this view
     * with any other kind of context throws ClassCastException.
     */
    public BottomSheetParkingContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        BaseActivity activity = (BaseActivity) context;

        // Inflation runs the constructor before onFinishInflate, so these fields are ready when
        // the graph is styled there.
        graphBarDrawables = getGraphBarDrawables();
        weekdayNames = getWeekdayShortNames(context);

        graphValues = new ArrayList<>();
    }

    @Override
    protected void onFinishInflate() {
        // Every view field below stays null until this runs, so setupData must only be called on
        // an inflated instance.
        super.onFinishInflate();

        photo = (ImageView) findViewById(R.id.iv_bts_content_photo);
        parkingTypeIcon = (ImageView) findViewById(R.id.iv_bts_content_parking_type);
        cashIcon = (ImageView) findViewById(R.id.iv_bts_content_cash);
        typeText = (TextView) findViewById(R.id.tv_bts_content_type);
        addressText = (TextView) findViewById(R.id.tv_bts_content_address);
        navigationLayout = (LinearLayout) findViewById(R.id.ll_bts_content_navigation);
        navigationText = (TextView) findViewById(R.id.tv_bts_content_navigation);
        openingHoursLayout = (LinearLayout) findViewById(R.id.ll_bts_content_opening_hours);
        // The day value views are looked up inside the opening-hours block, which limits each
        // search to that subtree.
        mondayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_monday_value);
        tuesdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_tuesday_value);
        wednesdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_wednesday_value);
        thursdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_thursday_value);
        fridayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_friday_value);
        saturdayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_saturday_value);
        sundayValue = (TextView) openingHoursLayout.findViewById(R.id.tv_opening_hours_sunday_value);
        rateLayout = (LinearLayout) findViewById(R.id.ll_bts_content_rate);
        rateText = (TextView) findViewById(R.id.tv_bts_content_rate);
        paymentLayout = (LinearLayout) findViewById(R.id.ll_bts_content_payment);
        paymentText = (TextView) findViewById(R.id.tv_bts_content_payment);
        providerLayout = (LinearLayout) findViewById(R.id.ll_bts_content_provider);
        providerText = (TextView) findViewById(R.id.tv_bts_content_provider);
        accessibilityText = (TextView) findViewById(R.id.tv_bts_content_accessories_accessibility);
        poiLayout = (LinearLayout) findViewById(R.id.ll_bts_content_poi);
        metroIcon = (ImageView) findViewById(R.id.iv_bts_content_metro);
        busIcon = (ImageView) findViewById(R.id.iv_bts_content_bus);
        tramIcon = (ImageView) findViewById(R.id.iv_bts_content_tram);
        trainIcon = (ImageView) findViewById(R.id.iv_bts_content_train);
        graphContainer = (LinearLayout) findViewById(R.id.ll_container_parking_graph);
        graphView = (GraphView) findViewById(R.id.graph_parking);

        // Graph styling is applied once per inflation; setupData only supplies the data.
        graphView.setGraphBarsBackgroundDrawable(graphBarDrawables);
        graphView.setGraphBarsTitlesColor(ContextCompat.getColor(context, R.color.colorAppGreyLess));
    }

    /**
     * Fill bottom sheet data.
     *
     * @param parkingLot a parking lot.
     */
    public void setupData(final ParkingLot parkingLot) {
        // A null lot leaves whatever an earlier call displayed untouched.
        if (parkingLot == null) {
            return;
        }

        //photo
        if (parkingLot.getPhoto() != null && parkingLot.getPhoto().length() > 0) {
            photo.setVisibility(VISIBLE);

            try {
                // The relative path starts with a slash, so URL resolution keeps only the scheme,
                // host and port of the server URL and drops any path it carries.
                URL parkingPhotoUrl = new URL(BackendApi.getServerUrl());
                final String photoRelativePath = "/v1" +
                        parkingLot.getPhoto();
                URL fullPhotoPath = new URL(parkingPhotoUrl, photoRelativePath);

                Picasso
                        .with(context)
                        .load(fullPhotoPath.toString())
                        .into(photo);

            } catch (MalformedURLException e) {
                // On a malformed URL the error is only logged; the photo view has already been
                // made visible and receives no new image.
                timber.log.Timber.e(e);
            }
        } else {
            photo.setVisibility(GONE);
        }

        //parking type (paid/free, on/off street parking)
        String text = context.getString(!parkingLot.isFree() ?
                R.string.parking_bts_paid : R.string.parking_bts_free) + " ";

        // Only the exact, case-sensitive values "OnStreet" and "OffStreet" select an icon; any
        // other value or null hides it.
        if (parkingLot.getParkingType() != null && parkingLot.getParkingType().equals("OnStreet")) {
            parkingTypeIcon.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.legend_icon_onstreetparking));
            parkingTypeIcon.setVisibility(VISIBLE);
            text += context.getString(R.string.parking_on_street_parking);

        } else if (parkingLot.getParkingType() != null && parkingLot.getParkingType().equals("OffStreet")) {
            parkingTypeIcon.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.legend_icon_offstreetparking));
            parkingTypeIcon.setVisibility(VISIBLE);
            text += context.getString(R.string.parking_off_street_parking);

        } else {
            parkingTypeIcon.setVisibility(GONE);
        }

        //paid parking
        cashIcon.setVisibility(!parkingLot.isFree() ? VISIBLE : GONE);

        //set all prepared text data
        typeText.setText(text);

        //address
        if (parkingLot.getAddress() == null || parkingLot.getAddress().equals("")) {
            addressText.setVisibility(GONE);
        } else {
            addressText.setVisibility(VISIBLE);
            addressText.setText(parkingLot.getAddress());
        }

        //way point
        navigationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With at least one entrance a popup lists them; otherwise the lot's own
                // coordinates and name are opened directly.
                if (parkingLot.getEntrances() != null && parkingLot.getEntrances().size() > 0) {
                    PopupMenu popup = new PopupMenu(context, navigationText);
                    popup.getMenuInflater().inflate(R.menu.menu_parking_entrances,
                            popup.getMenu());

                    //add items into menu, the item id is the entrance index
                    for (int i = 0; i < parkingLot.getEntrances().size(); i++) {
                        Entrance entrance = parkingLot.getEntrances().get(i);

                        if (entrance != null && Utils.isValidLocation(entrance.getLatitude(), entrance.getLongitude())) {
                            // The generic entry label is used when the name is null or empty.
                            popup.getMenu().add(Menu.NONE, i, i, (entrance.getName() != null
                                    && entrance.getName().length() > 0) ?
                                    entrance.getName() : context.getString(R.string.parking_entry));
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            //determine which entrance is selected
                            int index = item.getItemId();
                            // Checks the id against the list size at click time before indexing
                            // into it.
                            if (index >= 0 && index < parkingLot.getEntrances().size()) {
                                Entrance entrance = parkingLot.getEntrances().get(index);
                                if (entrance != null) {
                                    // Builds a geo URI of the form geo:0,0?q=lat,lng (label) and
                                    // uses the menu title as the label, so the fallback title
                                    // reaches the map as well. For example, 1.5, 2.5 and "Gate"
                                    // give geo:0,0?q=1.5,2.5 (Gate).
                                    String uriText = "geo:0,0?q=" + entrance.getLatitude() + "," +
                                            entrance.getLongitude() + " (" + item.getTitle() + ")";

                                    Utils.openUrl(context, uriText);
                                }
                            }

                            // Returning true marks the item click as handled.
                            return true;
                        }
                    });

                    popup.show();

                } else {
                    // Without entrances the lot's own coordinates are used, labelled with the lot
                    // name.
                    String geoUri = "geo:0,0?q=" + parkingLot.getLat() + "," +
                            parkingLot.getLng() + " (" + parkingLot.getName() + ")";

                    Utils.openUrl(context, geoUri);
                }
            }
        });

        //opening hours
        if (parkingLot.getOpeningHours() != null) {
            openingHoursLayout.setVisibility(VISIBLE);

            // Each day's value is turned into a string with String.valueOf and passed to
            // AppUtils.getOrNotAvailable, which returns the text that is shown.
            mondayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getMonday())));
            tuesdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getTuesday())));
            wednesdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getWednesday())));
            thursdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getThursday())));
            fridayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getFriday())));
            saturdayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getSaturday())));
            sundayValue.setText(AppUtils.getOrNotAvailable(context,
                    String.valueOf(parkingLot.getOpeningHours().getSunday())));

        } else {
            openingHoursLayout.setVisibility(GONE);
        }

        //rate
        if (parkingLot.getRate() != null && parkingLot.getRate().length() > 0) {
            rateLayout.setVisibility(VISIBLE);

            rateText.setText(parkingLot.getRate());

        } else {
            rateLayout.setVisibility(GONE);
        }

        //payment
        if (parkingLot.getPayment() != null && (parkingLot.getPayment().isCardAccepted()
                || parkingLot.getPayment().isCashAccepted() || parkingLot.getPayment().isAppAccepted())) {
            // This branch runs only when at least one method is accepted, so the joined text is
            // never empty. Methods are listed as cash, app, then card, whatever order the
            // condition uses; cash plus card gives the two labels separated by ", ".
            paymentLayout.setVisibility(VISIBLE);

            List<String> payments = new ArrayList<>();
            if (parkingLot.getPayment().isCashAccepted()) {
                payments.add(context.getString(R.string.parking_payment_cash));
            }
            if (parkingLot.getPayment().isAppAccepted()) {
                payments.add(context.getString(R.string.parking_payment_sms));
            }
            if (parkingLot.getPayment().isCardAccepted()) {
                payments.add(context.getString(R.string.parking_payment_credit_card));
            }

            paymentText.setText(TextUtils.join(", ", payments));

        } else {
            paymentLayout.setVisibility(GONE);
        }

        //provider
        if (parkingLot.getProvider() != null && parkingLot.getProvider().length() > 0) {
            providerLayout.setVisibility(VISIBLE);

            providerText.setText(parkingLot.getProvider());

        } else {
            providerLayout.setVisibility(GONE);
        }

        //other info (accessories + accessibility)
        boolean showMainAccessoryInfo = parkingLot.getAccessories() != null &&
                (parkingLot.getAccessories().isCctv() || parkingLot.getAccessories().isCovered());
        // A false isLpg() on its own makes this true, because that case adds its own item below.
        boolean showMainAccessibilityInfo = parkingLot.getAccessibility() != null &&
                (parkingLot.getAccessibility().isWheelchairAccessible() || !parkingLot.getAccessibility().isLpg()
                        || parkingLot.getAccessibility().getMaxHeight() > 0
                        || parkingLot.getAccessibility().getMaxWidth() > 0
                        || parkingLot.getAccessibility().getMaxLength() > 0);

        //compose all other info list
        List<String> otherInfoList = new ArrayList<>();

        // The 24h item depends only on isOpen24h, not on the two flags above.
        if (parkingLot.isOpen24h()) { //non-stop parking
            otherInfoList.add(context.getString(R.string.parking_non_stop));
        }

        if (showMainAccessoryInfo) {
            if (parkingLot.getAccessories().isCctv()) { //cctv
                otherInfoList.add(context.getString(R.string.parking_cctv));
            }

            if (parkingLot.getAccessories().isCovered()) { //covered
                otherInfoList.add(context.getString(R.string.parking_covered));
            }
        }

        if (showMainAccessibilityInfo) {
            if (!parkingLot.getAccessibility().isLpg()) { //lpg
                otherInfoList.add(context.getString(R.string.parking_no_lpg));
            }

            //disabled
            if (parkingLot.getAccessibility().isWheelchairAccessible()) {
                otherInfoList.add(context.getString(R.string.parking_disabled));
            }

            //max height
            if (parkingLot.getAccessibility().getMaxHeight() > 0) {
                // The dimension is divided by 100 and formatted to one decimal in the device
                // locale. For example, 250 becomes 2.5 and is shown as "2.5", or "2,5" where the
                // locale uses a decimal comma. Zero or negative values are skipped.
                String maxHeightStr = String.format(Locale.getDefault(), "%.1f",
                        parkingLot.getAccessibility().getMaxHeight() / 100f);

                // The formatted number replaces the marker sequence in the resource text through a
                // plain String.replace; width and length use the same marker.
                otherInfoList.add(context.getString(R.string.parking_max_height).
                        replace("\u02c6d\u02c6", maxHeightStr));
            }

            //max width
            if (parkingLot.getAccessibility().getMaxWidth() > 0) {
                String maxWidthStr = String.format(Locale.getDefault(), "%.1f",
                        parkingLot.getAccessibility().getMaxWidth() / 100f);

                otherInfoList.add(context.getString(R.string.parking_max_width).
                        replace("\u02c6d\u02c6", maxWidthStr));
            }

            //max length
            if (parkingLot.getAccessibility().getMaxLength() > 0) {
                String maxLengthStr = String.format(Locale.getDefault(), "%.1f",
                        parkingLot.getAccessibility().getMaxLength() / 100f);

                otherInfoList.add(context.getString(R.string.parking_max_length).
                        replace("\u02c6d\u02c6", maxLengthStr));
            }
        }

        //show other info list
        accessibilityText.setVisibility(otherInfoList.size() > 0 ? VISIBLE : GONE);
        // When the list is empty the view is hidden and its text is set to an empty string.
        accessibilityText.setText(TextUtils.join(", ", otherInfoList));

        //point of interest
        if (parkingLot.getPoi() != null && (parkingLot.getPoi().isMetro() || parkingLot.getPoi().isBus()
                || parkingLot.getPoi().isTram() || parkingLot.getPoi().isTrain())) {
            // The block appears when at least one transit flag is set; each icon then follows its
            // own flag.
            poiLayout.setVisibility(VISIBLE);

            metroIcon.setVisibility(parkingLot.getPoi().isMetro() ? VISIBLE : GONE);
            busIcon.setVisibility(parkingLot.getPoi().isBus() ? VISIBLE : GONE);
            tramIcon.setVisibility(parkingLot.getPoi().isTram() ? VISIBLE : GONE);
            trainIcon.setVisibility(parkingLot.getPoi().isTrain() ? VISIBLE : GONE);

        } else {
            poiLayout.setVisibility(GONE);
        }

        //occupancy graph
        if (parkingLot.getStatistics() == null) {
            // Without statistics the whole graph is hidden.
            graphContainer.setVisibility(GONE);

        } else {
            graphContainer.setVisibility(VISIBLE);

            //get graph values (from Monday to Sunday)
            graphValues.clear();
            // Each daily statistic is divided by 10 as a float, so 75 becomes 7.5. Values are
            // added Monday to Sunday to line up with weekdayNames.
            graphValues.add(parkingLot.getStatistics().getMonday() / 10f);
            graphValues.add(parkingLot.getStatistics().getTuesday() / 10f);
            graphValues.add(parkingLot.getStatistics().getWednesday() / 10f);
            graphValues.add(parkingLot.getStatistics().getThursday() / 10f);
            graphValues.add(parkingLot.getStatistics().getFriday() / 10f);
            graphValues.add(parkingLot.getStatistics().getSaturday() / 10f);
            graphValues.add(parkingLot.getStatistics().getSunday() / 10f);

            //show/hide graph
            if (graphView.hasValues(graphValues)) {
                graphContainer.setVisibility(VISIBLE);

                graphView.setData(weekdayNames, graphValues, false);

            } else {
                graphContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * Get sorted weekday short names.
     *
     * @param context a context.
     * @return the list of weekday names from Monday to Sunday.
     */
    private List<String> getWeekdayShortNames(Context context) {
        // A new list is built on each call, with index 0 for Monday and index 6 for Sunday,
        // matching graphValues.
        List<String> weekdayNames = new ArrayList<>();

        weekdayNames.add(context.getString(R.string.monday_short));
        weekdayNames.add(context.getString(R.string.tuesday_short));
        weekdayNames.add(context.getString(R.string.wednesday_short));
        weekdayNames.add(context.getString(R.string.thursday_short));
        weekdayNames.add(context.getString(R.string.friday_short));
        weekdayNames.add(context.getString(R.string.saturday_short));
        weekdayNames.add(context.getString(R.string.sunday_short));

        return weekdayNames;
    }

    /**
     * Get graph bar drawables for occupancy graph.
     *
     * @return the resource ID array of graph bar drawables for occupancy graph.
     */
    private Integer[] getGraphBarDrawables() {
        // A single drawable, passed to GraphView as an array of resource IDs.
        return new Integer[] { R.drawable.parking_graph_bar_bg };
    }
}
