/*
 * Shows one computed route on a map, with a bottom sheet giving its duration, distance, summary
 * and arrival time, and a button that opens external directions. The route and two mode flags
 * arrive as Intent extras built by createIntent. onCreate decodes the polyline, fills the sheet
 * views and requests the map asynchronously. onMapReady draws the line and both end markers; once
 * the map has loaded, showRouteSheet rebuilds the sheet and attaches the listener that refits the
 * camera as the sheet changes. While resumed, a per-minute receiver keeps the arrival clock
 * current.
 */
package com.ralnobex.public_transport.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.model.Route;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;

import java.util.List;

public class RouteResultActivity extends WorkspaceActivity implements OnMapReadyCallback  {

    Route route;
    boolean byVehicle;
    boolean fromMyLocation;
    /**
     * Filled in onCreate by decoding the route's encoded polyline and read in onMapReady, which
     * only runs after the asynchronous map request that onCreate starts last.
     */
    List<LatLng> routePoints;

    private LinearLayout headerView;
    private LinearLayout contentView;

    private TextView timeAndDistanceView;
    private ImageView vehicleIcon;
    private TextView routeSummaryView;
    private TextView arriveView;
    private Button navigateButton;

    /**
     * Reacts to bottom sheet state changes
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onStateChanged(int sheetId, int state) {
            // When sheet 101 or 104 is hidden, the route sheet is put back; the route sheet itself
            // is id 100, the id showRouteSheet passes to showContent.
            if (sheetId == 101) {
                if (state == BS_STATE_HIDDEN) {
                    showRouteSheet();
                }
            } else if (sheetId == 104) {
                if (state == BS_STATE_HIDDEN) {
                    showRouteSheet();
                }
            } else if (sheetId == 100) {
                // For the route sheet, a change in state alters how much of the screen it covers,
                // so the map padding and camera are recomputed; hiding it collapses it instead.
                if (state == BS_STATE_HIDDEN) {
                    collapseBottomSheet();
                } else if (state == BS_STATE_VISIBLE) {
                    updateSheetMaxHeight(true);
                    updateMapCamera();
                } else if (state == BS_STATE_FULLY_EXPANDED) {
                    updateMapCamera();
                }
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so the arrival time is only refreshed
     * while the screen is in the foreground.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            updateArrivalTime();
        }
    };

    /**
     * Arrival is the current time plus the route duration in seconds, e.g. at 14:05 a duration of
     * 1500 s gives 14:30. The formatted time is wrapped in a bold span covering its whole length
     * and appended after the label text and a space.
     */
    private void updateArrivalTime() {
        org.joda.time.DateTime arrivalDate= new org.joda.time.DateTime().plusSeconds(route.getDuration());
        String arrivalTime = TimeAndDistanceUtils.formatClockTime(this, arrivalDate, true, true);
        SpannableStringBuilder boldTime = new SpannableStringBuilder(arrivalTime);
        boldTime.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder label = new SpannableStringBuilder(getResources().getString(R.string.route_arrive) + " ");
        label.append(boldTime);
        arriveView.setText(label);
    }

    /**
     * Hides the current sheet, then after 200 ms rebuilds it as the non-collapsible route sheet
     * with the header and content views, expands it, and only then attaches the state listener.
     */
    private void showRouteSheet() {
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseBottomSheet();
                updateSheetMaxHeight(false);
                showContent(headerView, contentView, 100, null);
                setCollapsible(false);
                expandBottomSheet();
                scheduleBottomSheetListener(bottomSheetChangeListener);
            }
        }, 200L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_transport_result);

        addMapLayout(false);

        setRefreshColors(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);

        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport), R.color.colorAppBlack, -1,
                false, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {
            @Override
            public void onMyLocationClick() {
                moveToCurrentLocation(17.0F);
            }

            @Override
            public void onZoomOutClick() {
                updateMapCamera();
            }

            @Override
            public void onInfoClick() {

            }
        });


        //workspace content
        hideBottomSheet();
        // Keys must match those written by createIntent; byVehicle falls back to true and
        // fromMyLocation to false when absent.
        route = (Route) getIntent().getExtras().get("route");
        byVehicle = getIntent().getBooleanExtra("byVehicle", true);
        fromMyLocation = getIntent().getBooleanExtra("fromMyLocation", false);
        String encodedPolyline = route.getPolyline();

        // Decoded once here so onMapReady can add the points directly to the polyline.
        routePoints = com.google.maps.android.PolyUtil.decode(encodedPolyline);

        // information header
        headerView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_route_detail_workspace_header, null);

        // view content
        contentView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_route_detail_workspace_content, null);
        // updateMapCamera reads the header and content heights, which are zero until the views
        // have been laid out, so the first fit waits for the content's first global layout.
        ViewUtils.runOnceOnGlobalLayout(contentView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateMapCamera();
            }
        });

        timeAndDistanceView = contentView.findViewById(R.id.tv_time_and_distance);
        vehicleIcon = contentView.findViewById(R.id.iv_vehicle);
        routeSummaryView = contentView.findViewById(R.id.tv_route_summary);
        arriveView = contentView.findViewById(R.id.tv_arrive);
        navigateButton = contentView.findViewById(R.id.btn_navigate);

        // update workspace texts
        timeAndDistanceView.setText(getResources().getString(R.string.route_time_and_distance).replace("^s^",
                TimeAndDistanceUtils.formatDurationAndDistance(this, route.getDuration(), route.getLength())));
        // The icon follows the travel mode: a vehicle for driving, a walker otherwise.
        vehicleIcon.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, byVehicle ? R.drawable.ic_route_vehicle : R.drawable.ic_route_foot));
        routeSummaryView.setText(route.getSummary());
        // Sets the initial arrival text; later updates come from the minute receiver.
        updateArrivalTime();

        // setup navigation button
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start address is left out when the route starts from the user's location, so
                // only the destination is passed; dirflg is "d" for vehicle and "w" for walking.
                // With byVehicle true and fromMyLocation true the query becomes "?&daddr=<end
                // address>&dirflg=d".
                String navigateURL =
                        "http://maps.google.com/maps?"
                            + (fromMyLocation ? "" : "saddr=" + route.getStartAddress())
                            + "&daddr=" + route.getEndAddress()
                            + "&dirflg=" + (byVehicle ? "d" : "w");
                Utils.openUrl(RouteResultActivity.this, navigateURL);
            }
        });

        // The refresh indicator stays on until the map-loaded callback in onMapReady turns it off.
        getSwipeRefreshLayout().setRefreshing(true);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        minuteChangeReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        minuteChangeReceiver.register(this, true);
    }

    /**
     * Builds the Intent whose extras onCreate reads back under the same three keys.
     */
    public static Intent createIntent(Context c, Route route, boolean byVehicle, boolean fromMyLocation) {
        Intent intent = new Intent(c, RouteResultActivity.class);
        intent.putExtra("route", route);
        intent.putExtra("byVehicle", byVehicle);
        intent.putExtra("fromMyLocation", fromMyLocation);
        return intent;
    }

    public void updateMapCamera() {
        // Top padding is three quarters of toolbar plus status bar height, e.g. (168 + 72) * 0.75
        // = 180 px, which lets the route bounds sit slightly under the toolbar.
        int topPadding = (int) ((getToolbarLayout().getHeight() + getStatusBarHeight()) * 0.75);

        int bottomSheetHeight;
        // In the visible state only the header is shown above the map, so only its height is
        // reserved; in any other state the content height is added as well.
        if(getBottomSheetState() == BS_STATE_VISIBLE) {
            bottomSheetHeight = headerView.getHeight();
        } else {
            bottomSheetHeight = headerView.getHeight()  + contentView.getHeight();
        }

        getMap().setPadding(0, topPadding, 0, bottomSheetHeight);

        // The route bounds are fitted with a 40 px margin inside the padded map area; with no
        // bounds, only the padding changes.
        if (route != null && route.getBounds() != null) {
            CameraUpdate cameraUpdate;
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(route.getBounds(), 40);
            getMap().moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // A missing style resource is logged and the map keeps its default style.
        try {
            // apply the custom map style
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            timber.log.Timber.e(e);
        }

        // The route line is 4 dp wide, converted to pixels for the current screen density.
        final float widthPx = com.ralnobex.utils.ViewUtils.dpToPx(this, 4.0F);
        final PolylineOptions poly = new com.google.android.gms.maps.model.PolylineOptions();
        poly.width(widthPx);
        poly.color(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        poly.addAll(routePoints);

        getMap().addPolyline(poly);
        // Start and end markers are created from the route's endpoints, not from the first and
        // last decoded polyline points.
        getMap().addMarker(createRouteMarker(true, route.getStart()));
        getMap().addMarker(createRouteMarker(false, route.getEnd()));

        // stop refreshing, then lay out the bottom sheet and camera
        getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The sheet rebuild inside showRouteSheet is delayed, so this camera fit runs
                // before it. The sheet listener refits the camera again later.
                getSwipeRefreshLayout().setRefreshing(false);
                // showRouteSheet rebuilds the sheet after its delay, so the camera fit on the next
                // line runs first and the sheet listener refits once the sheet settles.
                showRouteSheet();
                updateMapCamera();
            }
        });
    }

    /**
     * Builds a pin marker for either end of the route: a start pin with a green label color or a
     * finish pin with a red one, both with white and bus-line colors and the shared oval side
     * padding.
     */
    private MarkerOptions createRouteMarker(boolean start, LatLng pos) {
        int labelColor;
        int pinID;

        if (start) {
            labelColor = R.color.colorAppBusLinesGreen;
            pinID = R.drawable.ic_searchconnections_map_routestart;
        } else {
            labelColor = R.color.colorAppBusLinesRed;
            pinID = R.drawable.ic_searchconnections_map_routefinish;
        }

        MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), pinID, null),
                null,
                pos,
                R.color.colorAppWhite,
                R.color.colorAppBusLines,
                R.color.colorAppWhite,
                labelColor,
                false,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                180);

        return createMarkerOptions(markerOptionsProperty, true);
    }
}
