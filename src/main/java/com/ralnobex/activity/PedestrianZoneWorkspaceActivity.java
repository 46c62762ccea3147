/*
 * Draws pedestrian zones as coloured, clickable polygons on a Google map and refreshes them by
 * polling. The first load starts once the map is ready, and polling runs while the activity is
 * started. The shared state is polygonZones, which maps each drawn Polygon to its zone. Selecting
 * a zone redraws it with a black stroke, moves its entry to the new Polygon key and fills the
 * bottom sheet header and content with that zone. Each poll removes every drawn polygon, redraws
 * all zones and finds the selected one again by comparing points. Workspace id 100 marks the info
 * header sheet and id 101 marks the polygon sheet.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Area;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.BottomSheetPedestrianZoneContent;
import com.ralnobex.view.BottomSheetPedestrianZoneHeader;

import timber.log.Timber;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Receives the map-ready callback, polygon taps and poll ticks from WorkspaceActivity, and routes
 * each of them into the same zone-loading and selection logic.
 */
public class PedestrianZoneWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnPolygonClickListener, WorkspaceActivity.IPollingListener {
    private Context context;
    private PedestrianZoneWorkspaceActivity activity;
    private Handler handler;
    private DataManager dataManager;

    //data
    private PedestrianZoneObject zoneData;
    /**
     * The polygon currently drawn with the selected style. When it has a zone, it is also a key in
     * polygonZones.
     */
    private Polygon selectedPolygon;
    /**
     * A Polygon's style is never changed in place; it is removed and a new one is added. So every
     * restyle must move the zone from the old key to the new key, or the zone is lost for later
     * taps.
     */
    private HashMap<Polygon, PedestrianZoneZone> polygonZones;

    //header
    private RelativeLayout workspaceHeader;
    private BottomSheetPedestrianZoneHeader polygonHeader;
    private BottomSheetPedestrianZoneContent polygonContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predestrian_zone_workspace);
        addMapLayout(true);
        setRefreshColors(R.color.colorAppPedestrianZones, R.color.colorAppPedestrianZones);

        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();
        this.polygonZones = new HashMap<>();

        // Both sheet views are inflated here with no parent. selectZone inflates them again only
        // if they are null, so the same instances are reused for every selected zone.
        polygonHeader = (BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
        polygonContent = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);

        //setup toolbar
        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_pedestrianzones, getString(R.string.title_pedestrian_zones),
                R.color.colorAppBlack, R.drawable.ic_dashboard_icon_info_black, true, R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {
                        // Clears the selection first so the highlighted zone and its sheet are not
                        // left behind when the camera moves away.
                        deselectZone();
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onInfoClick() {
                        // The info header is inflated once, on first use, and then reused.
                        if (workspaceHeader == null) {
                            workspaceHeader = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_workspace_header, null);
                        }

                        // If id 100 is already shown, the info sheet is toggled. Otherwise
                        // whatever sheet is open is replaced by the info header.
                        if (getWorkspaceId() == 100) {
                            toggleBottomSheet();
                        } else {
                            showWorkspaceHeader();
                        }
                    }

                    @Override
                    public void onZoomOutClick() {
                        deselectZone();
                        // Nothing happens until getMap() returns non-null, and
                        // zoneData must be loaded.
                        if (getMap() != null) {
                            if (zoneData != null && zoneData.getZones() != null) {
                                if (zoneData.getZones().size() > 0) {
                                    // Covers every valid area point of every zone with padding 20.
                                    // It falls back to a centre zoom of 11 when no point is valid
                                    // or the list is empty.
                                    LatLngBounds bounds = getZonesBounds(zoneData.getZones());
                                    if (bounds != null) {
                                        zoomToBounds(bounds, 20);
                                    } else {
                                        zoomToCenter(11.0F);
                                    }
                                } else {
                                    zoomToCenter(11.0F);
                                }
                            }
                        }
                    }
                });

        //setup context map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady is where the first zone load starts, so nothing is drawn before the map
        // exists.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancels the pending pedestrian zone request, so its callback is not run for a
            // destroyed activity.
            dataManager.cancelPedestrianZone();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling is restarted here only when dataManager reports the pedestrian zone load as
        // running. The first startPolling call comes from showZones after the initial load.
        if (dataManager != null && dataManager.isPedestrianZoneRunning()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so no polls run while the activity is not visible.
        stopPolling();
    }

    //region BottomSheet handling
    private void showPolygonSheet() {
        // Hides the current sheet and waits 200 ms before showing the polygon sheet as id 101. The
        // change listener is registered again each time the content is swapped.
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showContent(polygonHeader, polygonContent, 101, null);
                                    resetBottomSheet();
                                    scheduleBottomSheetListener(bottomSheetChangeListener);
                                }
                            }, 200L
        );
    }

    private void showWorkspaceHeader() {
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears any highlighted polygon, because the info header does
                                    // not describe a zone.
                                    deselectZone();

                                    showContent(workspaceHeader, null, 100, null);
                                    resetBottomSheet();
                                    scheduleBottomSheetListener(bottomSheetChangeListener);
                                }
                            }, 200L
        );
    }

    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onStateChanged(int workspaceId, int newState) {
            // Closing the polygon sheet (id 101, hidden state), for example by swiping it away,
            // also clears the map highlight.
            if (workspaceId == 101 && newState == BS_STATE_HIDDEN) {
                deselectZone();
            }
        }
    };
    //endregion

    //region BottomSheet callbacks

    BottomSheetPedestrianZoneHeader.IBottomSheetCallbacks headerCallbacks = new BottomSheetPedestrianZoneHeader.IBottomSheetCallbacks() {
        @Override
        public void onClose() {
            hideBottomSheet();
        }
    };

    /**
     * Redraws the selected zone in its normal style under a new key, then removes the highlighted
     * polygon. A selected polygon with no zone entry is only removed. It does nothing until the
     * map exists.
     */
    private void deselectZone() {
        if (selectedPolygon != null && getMap() != null) {
            if (hasZone(selectedPolygon, polygonZones)) {
                PolygonOptions options = buildPolygonOptions(polygonZones.get(selectedPolygon), false);
                if (options != null) {
                    Polygon unselectedPolygon = getMap().addPolygon(options);
                    // remove() on the old key returns the zone, so the entry moves to the new
                    // polygon in one step.
                    polygonZones.put(unselectedPolygon, polygonZones.remove(selectedPolygon));
                }
            }
            selectedPolygon.remove();
            selectedPolygon = null;
        }
    }

    //endregion

    //region Activity creation
    public static Intent createIntent(Context context) {
        return new Intent(context, PedestrianZoneWorkspaceActivity.class);
    }
    //endregion

    //region Map interfaces

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // If the raw style resource is missing, the error is logged and the map keeps its default
        // style.
        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.ped_zones));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // The click listener is set before the first load, so polygons can be tapped as soon as
        // they are drawn. loadZones(false) also shows the refresh spinner.
        getMap().setOnPolygonClickListener(this);
        loadZones(false);
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        selectZone(polygon);
    }

    /**
     * Tapping the selected polygon again skips the redraw and only zooms to it again. A different
     * polygon is highlighted, and the previous selection goes back to its normal style.
     */
    public void selectZone(Polygon polygon) {
        if (polygon != null) {
            if (!polygon.equals(selectedPolygon)) {
                if (selectedPolygon != null) {
                    if (!hasZone(selectedPolygon, polygonZones)) {
                        // a polygon left from before a poll is only removed; the tapped zone is
                        // still selected below
                        selectedPolygon.remove();
                    } else {
                        PolygonOptions options = buildPolygonOptions(polygonZones.get(selectedPolygon), false);
                        if (options != null) {
                            Polygon unselectedPolygon = getMap().addPolygon(options);
                            polygonZones.put(unselectedPolygon, polygonZones.remove(selectedPolygon));
                        }
                        selectedPolygon.remove();
                    }
                }

                // The tapped zone is redrawn with the selected stroke, and its entry moves to the
                // new polygon. The tapped polygon is removed afterwards, because its replacement
                // now covers it.
                PolygonOptions options = buildPolygonOptions(polygonZones.get(polygon), true);
                if (options != null) {
                    selectedPolygon = getMap().addPolygon(options);
                    polygonZones.put(selectedPolygon, polygonZones.remove(polygon));
                }
                polygon.remove();

                if (polygonHeader == null) {
                    polygonHeader = (BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
                }
                if (polygonContent == null) {
                    polygonContent = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);
                }

                // Header and content read the zone through the new selectedPolygon key, which is
                // why they are filled only after the key swap.
                polygonHeader.setupData(polygonZones.get(selectedPolygon));
                polygonHeader.setupCallbacks(headerCallbacks);

                polygonContent.setupData(polygonZones.get(selectedPolygon));

                // If the polygon sheet is not showing, it is opened after the delayed swap. If it
                // is already open, only the peek height is recomputed for the new header's size.
                if (getWorkspaceId() != 101) {
                    showPolygonSheet();
                } else {
                    evaluatePeekHeight(polygonHeader);
                    resetBottomSheet();
                }
            }

            // Runs for both a new selection and a repeated tap. It zooms to the selected zone
            // alone with padding 25.
            LatLngBounds bounds = getZonesBounds(Collections.singletonList(polygonZones.get(selectedPolygon)));
            if (bounds != null) {
                zoomToBounds(bounds, 25);
            }
        }
    }

    /**
     * Returns null when no area passes Utils.isValidLocation, because LatLngBounds.Builder.build
     * throws when nothing was included. Callers treat null as "fall back or skip zoom".
     */
    private LatLngBounds getZonesBounds(List<PedestrianZoneZone> zones) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean withPoints = false;

        if (zones != null && zones.size() > 0) {
            for (PedestrianZoneZone zone : zones) {
                for (Area area : zone.getAreas()) {
                    if (Utils.isValidLocation(area.getLatitude(), area.getLongitude())) {
                        withPoints = true;
                        bounds.include(new LatLng(area.getLatitude(), area.getLongitude()));
                    }
                }
            }
        }

        if (withPoints) {
            return bounds.build();
        } else {
            return null;
        }
    }

    /**
     * A polygon counts as a zone only if it is a key in the map with a non-null value. Polygons
     * left over after a poll clear fail this check.
     */
    private boolean hasZone(Polygon polygon, HashMap<Polygon, PedestrianZoneZone> zones) {
        return polygon != null && zones != null && zones.get(polygon) != null;
    }

    //endregion

    //region Zones handling

    private void loadZones(boolean isPoll) {
        // Without network, the first load stops the spinner and shows an error dialog. A poll is
        // skipped without any message.
        if (Utils.isNetworkAvailable(context)) {
            if (!isPoll) {
                getSwipeRefreshLayout().setRefreshing(true);
            }

            // The result is dropped once the activity is finishing, so no map or dialog work runs
            // on a closing screen.
            dataManager.loadPedestrianZone(isPoll, (zones, polled, cached) -> {
                if (!isFinishing()) {
                    showZones(zones, polled);
                }
            });
        } else if (!isPoll) {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
        }
    }

    /**
     * A null result on a poll is ignored and the current polygons stay on the map. A null result
     * on the first load shows the no-data dialog.
     */
    private void showZones(PedestrianZoneObject zoneList, boolean isPoll) {
        if (zoneList != null || !isPoll) {
            if (zoneList == null) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            } else {
                if (isPoll) {
                    for (Polygon polygon : polygonZones.keySet()) {
                        polygon.remove();
                    }
                    polygonZones.clear();
                } else {
                    // Only a successful first load registers this activity as the polling listener
                    // and starts polling. Later results come in with isPoll true.
                    setPollingListener(activity);
                    startPolling();
                }

                this.zoneData = zoneList;
                for (PedestrianZoneZone zone : zoneData.getZones()) {
                    Polygon polygon = null;
                    // The old Polygon objects are gone after the clear, so the selection is found
                    // again by comparing the selected polygon's points with each zone's areas.
                    if (selectedPolygon != null && polygonMatchesArea(selectedPolygon.getPoints(), zone.getAreas())) {
                        PolygonOptions options = buildPolygonOptions(zone, true);
                        if (options != null) {
                            polygon = getMap().addPolygon(options);
                            selectedPolygon = polygon;
                        }
                    } else {
                        PolygonOptions options = buildPolygonOptions(zone, false);
                        if (options != null) {
                            polygon = getMap().addPolygon(options);
                        }
                    }

                    if (polygon != null) {
                        polygonZones.put(polygon, zone);
                    }
                }

                // Refreshes the open sheet with the zone's newly polled data, for example a
                // changed opened state.
                if (selectedPolygon != null && hasZone(selectedPolygon, polygonZones)) {
                    polygonHeader.setupData(polygonZones.get(selectedPolygon));
                    polygonContent.setupData(polygonZones.get(selectedPolygon));
                }
            }
        }

        // Runs after every first load, even one that failed. After 400 ms it stops the spinner and
        // moves to the current location at zoom 17.
        if (!isPoll) {
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);
                moveToCurrentLocation(17.0F);
            }, 400L);
        }
    }

    /**
     * Expects one more point than areas. For example, 4 areas match 5 points when points 0 to 3
     * equal areas 0 to 3 in order, with exact double equality. The last, closing point is not
     * compared.
     */
    private boolean polygonMatchesArea(List<LatLng> points, List<Area> areas) {
        if (points != null && areas != null) {
            if (points.size() - 1 != areas.size()) {
                //polygon has equal first and last point to force close the shape
                return false;
            } else {
                for (int i = 0; i < areas.size(); i++) {
                    LatLng point = points.get(i);
                    Area area = areas.get(i);

                    if (point.latitude != area.getLatitude() || point.longitude != area.getLongitude()) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns null for a missing zone or one with fewer than three areas, so such a zone is never
     * drawn. Callers must check for null before adding it to the map.
     */
    private PolygonOptions buildPolygonOptions(PedestrianZoneZone zone, boolean isSelected) {
        PolygonOptions options = null;
        if (zone != null && zone.getAreas() != null && zone.getAreas().size() > 2) {
            options = new PolygonOptions();
            for (Area area : zone.getAreas()) {
                options.add(new LatLng(area.getLatitude(), area.getLongitude()));
            }
            // Halves the default stroke width.
            options.strokeWidth(options.getStrokeWidth() / 2);
            // clickable is needed, or onPolygonClick never fires for the polygon.
            options.clickable(true);

            // getOpened has three states. Null is yellow, true is green and false is red. Fill uses
            // 50% alpha and stroke uses 75% alpha.
            if (zone.getOpened() == null) {
                options.fillColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesYellow), 0.5F));
                options.strokeColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesYellow), 0.75F));
            } else if (zone.getOpened()) {
                options.fillColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesGreen), 0.5F));
                options.strokeColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesGreen), 0.75F));
            } else {
                options.fillColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesRed), 0.5F));
                options.strokeColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesRed), 0.75F));
            }

            // Selection only replaces the stroke with opaque black. The fill keeps its status
            // colour, so the zone's state stays visible while it is selected.
            if (isSelected) {
                options.strokeColor(ContextCompat.getColor(context, R.color.colorAppBlack));
            }
        }
        return options;
    }

    @Override
    public void onPoll() {
        // Each poll tick reloads with isPoll true: no spinner, no network error dialog, and the
        // existing polygons are replaced.
        loadZones(true);
    }

    //endregion
}
