/*
 * Shows one public-transport connection as a bottom sheet listing its trains, traffic
 * restrictions, agencies and fares, with the journey drawn on a map underneath. onCreate inflates
 * the sheet views, reads the intent extras and starts the journey-for-map task. onMapReady styles
 * the map and then requests the connection detail, so that request waits for the map. onResult
 * routes each task result: a connection result rebuilds the sheet, and a journey result redraws
 * the route markers and polylines. The sheet's dynamic rows are inserted before fixed anchor views
 * in rootContent. The markers held in markerRouteMap, together with the paddings the bottom-sheet
 * listener keeps updating, decide what fitMapToMarkers shows.
 */
package com.ralnobex.public_transport.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsConnectionTrainInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionParam;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionResult;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionTrainParam;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsPriceInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsSectionPriceInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsSubsectionPriceInfo;
import com.ralnobex.public_transport.crws.CrwsDelay.CrwsDelayQueryParam;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsRestrictions.CrwsRestriction;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsRemarkInfo;
import com.ralnobex.public_transport.crws.CrwsTrains.ICrwsGetJourneyForMapParam;
import com.ralnobex.public_transport.crws.CrwsTrains.ICrwsGetJourneyForMapResult;
import com.ralnobex.public_transport.crws.CrwsTrains.ICrwsTripForMap;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.public_transport.TrainDotLineView;
import com.ralnobex.view.public_transport.TrainNoteLayout;
import com.ralnobex.view.public_transport.TrainView;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Listens for map readiness and marker clicks, receives task results from the task fragment, and
 * inherits the map, toolbar and bottom-sheet handling from WorkspaceActivity.
 */
public class ConnectionActivity extends WorkspaceActivity implements OnMapReadyCallback, ITaskResultListener, ITaskFragmentActivity, GoogleMap.OnMarkerClickListener {

	/**
	 * Key under which the train view click listener puts a train index into a Bundle.
	 */
	private static final String BUNDLE_TRIP_IND = "BUNDLE_TRIP_IND";

	/*** PRIVATE FIELDS ***/
	private GlobalContext globalContext;
	private Context context;
	private BaseActivity baseActivity;
	/**
	 * Read from the "activityParam" extra in onCreate; onCreate dereferences it at once, so the
	 * intent must carry it, as createIntent does.
	 */
	private JourneyDetailActivityParam activityParam;


	private LinearLayout headerLayout;
	private RelativeLayout contentLayout;
	private TextView headerLeftText;
	private TextView headerRightText;
	private ScrollView scrollView;
	/**
	 * Holds the sheet's rows. The train, transfer, restriction and agency rows are inserted before
	 * the anchor dividers below, which stay in place across rebuilds.
	 */
	private ViewGroup rootContent;

	/**
	 * Anchor: every child before it is a dynamically added train, transfer or divider view, and
	 * populateConnection removes all of them.
	 */
	private View trafficRestrictionsDivider;
	private View trafficRestrictionsText;

	/**
	 * Anchor: addRestrictions removes and inserts restriction notes between
	 * trafficRestrictionsText and this divider, so the layout must keep that order.
	 */
	private View agenciesDivider;
	private TextView agenciesText;

	/**
	 * Anchor: agency notes go between agenciesText and this divider.
	 */
	private View fareDivider;
	private View fareText;
	private ViewGroup fareContainer;

	/*** DATA ***/
	private CrwsGetConnectionParam connectionParam;
	/**
	 * Stays null until a valid TASK_GET_CONNECTION result arrives; updateTimeHeader and the info
	 * icon in onResult check for null.
	 */
	private CrwsConnectionInfo connectionInfo;

	private CrwsTrains.ICrwsGetJourneyForMapResult journeyMapResult;

	private ImmutableList<WorkspaceActivity.TripWithPos> tripsWithPos;
	/**
	 * When its type is 0 it is a TripStopId, and drawMapRoute draws the stop it names in that
	 * trip's line color.
	 */
	private WorkspaceActivity.IMarkerId selectedMarkerId;

	private TaskFragment taskFragment;

	/**
	 * One view per train, in train order, rebuilt by addTrainViews; collectTripSelections reads it
	 * so the intermediate-stop state survives a refresh.
	 */
	private final ArrayList<TrainView> trainViews = new ArrayList<>();
	/**
	 * Every marker added by drawMapRoute, mapped to its trip, stop and type. It is cleared
	 * together with the map, and fitMapToMarkers builds its bounds from these marker positions
	 * only.
	 */
	private final HashMap<Marker, IMarkerId> markerRouteMap = new HashMap<>();

	/**
	 * Bottom map padding in pixels, changed by onMapReady and the bottom-sheet listener so fitted
	 * markers are not hidden under the sheet.
	 */
	int mapBottomPadding = 0;
	int mapTopPadding = 0;

	/**
	 * Redraws the relative departure time every minute; registered in onResume and unregistered in
	 * onPause, so it only runs while the activity is in the foreground.
	 */
	private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
		@Override
		public void onMinuteChange() {
			updateTimeHeader();
		}
	};

	/*** BUNDLE KEYS ***/

	private static final String TASK_GET_CONNECTION = "TASK_GET_CONNECTION";
	private static final String TASK_GET_JOURNEY = "TASK_GET_JOURNEY";
	/**
	 * Reacts to bottom-sheet state changes. When the sheets with ids 101 or 104 are hidden, the
	 * connection sheet comes back. For this activity's own sheet (id 100), the map's bottom
	 * padding follows the sheet, and the map is refitted when the sheet becomes visible or fully
	 * expanded.
	 */
	private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetListener = new IWorkspaceBottomSheetChangeListener() {

		@Override
		public void onStateChanged(int workspaceId, int bottomSheetState) {

			if (workspaceId == 101) {
				if (bottomSheetState == BS_STATE_HIDDEN) {
					showConnectionSheet();
				}
			} else if (workspaceId == 104) {
				if (bottomSheetState == BS_STATE_HIDDEN) {
					showConnectionSheet();
				}
			} else if (workspaceId == 100) {
				// 100 is the content id passed to showContent in showConnectionSheet.
				if (bottomSheetState == BS_STATE_HIDDEN) {
					collapseBottomSheet();
					mapBottomPadding = headerLayout.getHeight();
				} else if (bottomSheetState == BS_STATE_VISIBLE) {
					updateSheetMaxHeight(true);
					mapBottomPadding = headerLayout.getHeight();
					fitMapToMarkers();
				} else if (bottomSheetState == BS_STATE_FULLY_EXPANDED) {
					// A fully expanded sheet covers about the lower half, so half the screen
					// height is reserved; on an 1920 px screen that is 960 px.
					mapBottomPadding = Utils.getScreenHeight(baseActivity) / 2;
					fitMapToMarkers();
				} else if (bottomSheetState == -1) {
					if (getPreviousBottomState() == BS_STATE_FULLY_EXPANDED) {
						updateSheetMaxHeight(false);
					}

				}
			}

		}

	};

	/**
	 * Set false in onCreate; while true, drawMapRoute skips the automatic camera fit.
	 */
	private boolean autoZoomDisabled;
	/**
	 * Becomes true after rootContent's first global layout; drawMapRoute then fits the map at once
	 * instead of waiting for a layout pass.
	 */
	private boolean layoutReady;

	/**
	 * Raw "from" and "to" extras. When one starts with CrwsEnums.COORDINATES_PREFIX, drawMapRoute
	 * parses coordinates from it and adds a start or end marker linked to the route by a grey
	 * line.
	 */
	private String fromQuery;
	private String toQuery;

	/*** ACTIVITY INITIALIZATION ***/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_journey_detail);
		addMapLayout(false);
		setRefreshColors(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);

		// Toolbar callbacks: the location button centres on the user at zoom 17, and the zoom-out
		// button refits the map to the route markers.
		setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport), R.color.colorAppBlack, -1, false, R.drawable.ic_workspace_btn_center_black, true,
				R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {
					@Override
					public void onMyLocationClick() {
						moveToCurrentLocation(17.0F);
					}

					@Override
					public void onInfoClick() {

					}

					@Override
					public void onZoomOutClick() {
						fitMapToMarkers();
					}
				});

		context = this;
		baseActivity = this;
		globalContext = GlobalContext.getInstance();
		taskFragment = getTaskFragment();
		// Header and content are inflated without a parent because showConnectionSheet later hands
		// both to showContent.
		headerLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_header, null);
		contentLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_content, null);

		RelativeLayout journeyDetailLayout = contentLayout.findViewById(R.id.rl_activity_journey_detail);

		headerLeftText = contentLayout.findViewById(R.id.txt_header_left);
		headerRightText = contentLayout.findViewById(R.id.txt_header_right);
		scrollView = contentLayout.findViewById(R.id.scroll_view);
		rootContent = contentLayout.findViewById(R.id.root_content);

		trafficRestrictionsDivider = contentLayout.findViewById(R.id.divider_traffic_restrictions);
		trafficRestrictionsText = contentLayout.findViewById(R.id.txt_traffic_restrictions);

		agenciesDivider = contentLayout.findViewById(R.id.divider_agencies);
		agenciesText = contentLayout.findViewById(R.id.txt_agencies);

		fareDivider = contentLayout.findViewById(R.id.divider_fare);
		fareText = contentLayout.findViewById(R.id.txt_fare);
		fareContainer = contentLayout.findViewById(R.id.root_fare);

		// The sheet stays hidden until a connection result arrives; onResult then shows it.
		hideBottomSheet();

		activityParam = getIntent().getParcelableExtra("activityParam");
		fromQuery = getIntent().getStringExtra("from");
		toQuery = getIntent().getStringExtra("to");
		connectionParam = activityParam.connectionParam;
		connectionInfo = null;



		JourneyMapConnIdsList connections = activityParam.connIds;

		autoZoomDisabled = false;
		layoutReady = false;
		// Marks the layout as measured so a later route fit can run immediately.
		ViewUtils.runOnceOnGlobalLayout(rootContent, new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				layoutReady = true;
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		// onMapReady runs once the map is available and starts the connection request from there.
		mapFragment.getMapAsync(this);

		if (journeyMapResult == null) {
			// When the task fragment already holds a TASK_GET_JOURNEY task, no second one is
			// started; its result still arrives through onResult.
			if (!getTaskFragment().hasTask(TASK_GET_JOURNEY, null)) {
				getSwipeRefreshLayout().setRefreshing(true);
				getTaskFragment().executeTask(TASK_GET_JOURNEY, activityParam.mapParam, null, true, null);
			}

		}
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
	 * Returns null when no train views exist yet. Otherwise it returns one flag per view, in
	 * order, taken from hasIntermediateStops(false); addTrainViews uses these flags to decide
	 * whether to call toggleIntermediateStops on each rebuilt view.
	 */
	private ImmutableList<Boolean> collectTripSelections() {
		if (trainViews.size() == 0)
			return null;
		ImmutableList.Builder<Boolean> selection = ImmutableList.builder();

		for (TrainView view : trainViews) {
			selection.add(view.hasIntermediateStops(false));
		}

		return selection.build();
	}

	
	/**
	 * Shows the refresh spinner and starts TASK_GET_CONNECTION unless one is already running.
	 * Without a network it stops the spinner and shows an error dialog instead.
	 */
	private void requestConnection() {
		if (Utils.isNetworkAvailable(context)) {
			getSwipeRefreshLayout().setRefreshing(true);
			if (!getTaskFragment().hasTask(TASK_GET_CONNECTION, null)) {
				getTaskFragment().executeTask(TASK_GET_CONNECTION, activityParam.connectionParam, null, true, null);
			}
		} else {
			getSwipeRefreshLayout().setRefreshing(false);
			showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
		}
	}

	/**
	 * Formats the first train's start time relative to the window from activityParam.date to one
	 * day later. It needs at least one train in connectionInfo.
	 */
	private void updateTimeHeader() {
		if (connectionInfo != null) {
			Interval relativeInterval = new Interval(activityParam.date, activityParam.date.plusDays(1));
			headerLeftText.setText(CustomHtml.fromHtml(this, TimeAndDistanceUtils.formatRelativeTime(this, connectionInfo.getTrains().get(0).getStartDateTime(), false, relativeInterval)));
		}
	}


	/**
	 * Hides the sheet first, then after 200 ms collapses it, installs the header and content under
	 * content id 100, makes it non-collapsible, expands it and attaches bottomSheetListener; the
	 * delay lets the hide take effect before the new content is shown.
	 */
	private void showConnectionSheet() {
		hideBottomSheet();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseBottomSheet();
				updateSheetMaxHeight(true);
				showContent(headerLayout, contentLayout, 100, null);
				setCollapsible(false);
				expandBottomSheet();
				scheduleBottomSheetListener(bottomSheetListener);
			}
		}, 200);
	}


	/**
	 * Created lazily, because onCreate and the task calls may reach it before the field is set.
	 */
	public TaskFragment getTaskFragment() {
		if (taskFragment == null) {
			taskFragment = TaskFragment.findOrCreate(this);
		}
		return taskFragment;
	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		try {
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));

		} catch (Resources.NotFoundException e) {
			Timber.e(e);
		}

		getMap().setOnMarkerClickListener(this);
		mapBottomPadding = Utils.getScreenHeight(baseActivity)/2;
		requestConnection();

	}

	/**
	 * focuses map on polyline marker points with side paddings (left,top,right,bottom)
	 */
	public void fitMapToMarkers() {
		if(!markerRouteMap.isEmpty()){
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

			for (Map.Entry<Marker, IMarkerId> entry : markerRouteMap.entrySet()) {
				boundsBuilder.include(entry.getKey().getPosition());
			}

			LatLngBounds bounds = boundsBuilder.build();
			mapTopPadding = (int) ((getToolbarLayout().getHeight() + getStatusBarHeight())*0.75);
			if (getMap() != null && bounds != null) {
				getMap().setPadding(0, mapTopPadding, 0, mapBottomPadding);
				CameraUpdate cameraJourneyMap = CameraUpdateFactory.newLatLngBounds(bounds, 40);
				getMap().moveCamera(cameraJourneyMap);
			}
		}

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return marker.getTag() != null && marker.getTag().equals("NOT_CLICKABLE_MARKER_TAG");
	}

	@Override
	public void onResult(String taskId, ITaskResult taskResult, Bundle data) {
		ImmutableList<Boolean> selection = null;

		switch (taskId) {
		case TASK_GET_CONNECTION:

			if (taskResult.isValidResult()) {
				CrwsGetConnectionResult connectionResult = (CrwsGetConnectionResult) taskResult;
				this.connectionInfo = connectionResult.getConnection();

				// The previous intermediate-stop expansion is kept only when the train count is
				// unchanged. With 3 views and 3 trains the flags are reused; with 2 views and 3
				// trains the selection stays null.
				boolean hasSelection = (trainViews.size() == connectionResult.getConnection().getTrains().size());
				if (hasSelection) {
					selection = collectTripSelections();
				}

				populateConnection(selection);
				refreshLayout();

				// The sheet is shown only if it is not already visible, so a refresh does not
				// reopen it.
				if (getBottomSheetState() <= BS_STATE_HIDDEN) {
					showConnectionSheet();
				}

			} else {
				taskResult.getError().showToast(globalContext);
			}
			break;

		case TASK_GET_JOURNEY:
			if (taskResult.isValidResult()) {
				ICrwsGetJourneyForMapResult connResult = (ICrwsGetJourneyForMapResult) taskResult;

				// In fullscreen mode a non-final map result is rejected with a dialog and nothing
				// is drawn.
				if (isFullscreenMode() && !connResult.isFinal()) {
					showMessageDialog(getString(R.string.dialog_error), getString(R.string.trip_map_cant_show_trip), 89);
				} else {
					ImmutableList<ICrwsTripForMap> trips = connResult.getTrips();
					ArrayList<CrwsDelayQueryParam> delays = new ArrayList<>();
					ArrayList<Integer> delayInds = new ArrayList<>();

					for (int ind = 0; ind < trips.size(); ind++) {
						ICrwsTripForMap trip = trips.get(ind);
						if (!TextUtils.isEmpty(trip.getTripName())) {
							delays.add(new CrwsDelayQueryParam(trip.getTripName()));
							delayInds.add(ind);
						}
					}

					this.tripsWithPos = null;

					selectedMarkerId = WorkspaceActivity.createTripMarkerId(activityParam.arrivalFlag, tripsWithPos);

					journeyMapResult = connResult;
					drawMapRoute(true);
					refreshLayout();

					// drawMapRoute draws only final results, so for a non-final one the map stays
					// empty and this toast explains why.
					if (!journeyMapResult.isFinal()) {
						Toast.makeText(this, R.string.journey_map_cant_show_journey, Toast.LENGTH_SHORT).show();
					}
				}

			} else if (journeyMapResult != null) {
				taskResult.getError().showToast(globalContext);
			} else {
				taskResult.getError().showToast(globalContext);
			}
			break;
		}
		if (this.connectionInfo != null) {
			if (!this.connectionInfo.getLegend().isEmpty()) {
				setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
			}
		}
		getSwipeRefreshLayout().setRefreshing(false);
	}

	/**
	 * Clears the map and markerRouteMap, then draws only when journeyMapResult is final. For each
	 * trip it adds an optional start marker from fromQuery, a grey connector from the previous
	 * trip, station markers, the trip's polyline and, for the last trip, an optional end marker
	 * from toQuery. When move is true the camera is fitted afterwards.
	 */
	private void drawMapRoute(boolean move) {

		if (getMap() != null) {
			getMap().clear();
			markerRouteMap.clear();
			if (journeyMapResult != null && journeyMapResult.isFinal()) {
				ImmutableList<ICrwsTripForMap> trips = journeyMapResult.getTrips();
				MapPinCache pinCache = globalContext.getMapPinCache();
				LocPoint lastLoc = LocPoint.INVALID;

				LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

				float pathWidth = ViewUtils.dpToPx(this, 4);

				int resultTripIndex = -1;
				int resultStopIndex = -1;
				IMarkerId markerId = selectedMarkerId;
				if (markerId != null && markerId.getType() == 0) {
					TripStopId stopId = (TripStopId) selectedMarkerId;
					resultTripIndex = stopId.tripId;
					resultStopIndex = stopId.stopId;
				}

				for (int tripIndex = 0; tripIndex < trips.size(); tripIndex++) {
					ICrwsTripForMap trip = trips.get(tripIndex);
					// First station of this trip's part of the route, at getTripIndex in the
					// train's route list.
					LocPoint startPoint = trip.getTrainData().getRoutes().get(trip.getTripIndex()).getStation().getCoords();

					if (fromQuery != null && tripIndex == 0 && fromQuery.startsWith(CrwsEnums.COORDINATES_PREFIX)) {
						// The code takes token 0 as the prefix. After the prefix, text such as
						// "48,1; 17,2" becomes "48.1 17.2", so tokens 1 and 2 give latitude 48.1
						// and longitude 17.2. Fewer tokens throw an
						// ArrayIndexOutOfBoundsException, and non-numbers throw a
						// NumberFormatException.
						String[] fromQueryParams = fromQuery.replace(";", "").replace(",", ".").split("\\s");
						LocPoint myPositionPoint = new LocPoint(Double.valueOf(fromQueryParams[1]), Double.valueOf(fromQueryParams[2]));

						// 8888 marks the start position taken from the query
						Marker myPosMarker = getMap().addMarker(
								pinCache.getMarkerOptions(0, markerId != null && markerId.getType() == 0 && ((TripStopId) markerId).stopId == 8888 ? trip
										.getTrainData().getInfo().getColor() : 0, 0)
										.position(toLatLng(myPositionPoint))
										.title(getResources().getString(R.string.journey_map_my_location)));

						markerRouteMap.put(myPosMarker, new TripStopId(tripIndex, 8888, 0));

						boundsBuilder.include(new LatLng(myPositionPoint.getLatitude(), myPositionPoint.getLongitude()));
						PolylineOptions fromPolyLine = new PolylineOptions();
						fromPolyLine.add(toLatLng(myPositionPoint)).add(toLatLng(startPoint));
						fromPolyLine.color(getResources().getColor(R.color.colorAppGrey));
						fromPolyLine.width(pathWidth);
						getMap().addPolyline(fromPolyLine);
					}

					// Trips whose first route entry has no path coordinates get no stations and no
					// polyline.
					if (trip.getTrainData().getRoutes().get(trip.getTripIndex()).getCoords().size() > 0) {

						// extra zigzag line - view to previous view
						if (lastLoc.isValid() && startPoint.isValid() && !lastLoc.equals(startPoint)) {
							PolylineOptions polylineOptions = new PolylineOptions();
							polylineOptions.add(toLatLng(lastLoc)).add(toLatLng(startPoint));
							polylineOptions.color(getResources().getColor(R.color.colorAppGrey)).width(pathWidth);
							getMap().addPolyline(polylineOptions);
						}

						PolylineOptions polylineOptions = new PolylineOptions();
						polylineOptions.width(pathWidth);
						polylineOptions.color(android.support.v4.content.ContextCompat.getColor(context, R.color.colorAppPublicTransport));

						// extra polyline line
						for (int stopIndex = trip.getTripIndex(); stopIndex <= trip.getToIndex(); stopIndex++) {

							LocPoint point = trip.getTrainData().getRoutes().get(stopIndex).getStation().getCoords();

							// Skips stops with invalid coordinates and a stop equal to the last
							// drawn one. The first stop of a following trip usually equals the
							// previous trip's last stop, so it is not drawn twice.
							if (point.isValid() && !EqualsUtils.equalsNullSafe(lastLoc, point)) {

								// 1 = route start, 3 = transfer, 2 = route finish
								int type = 0;
								// Later checks override earlier ones. Inside the loop tripIndex is
								// always below trips.size(), so every trip's last stop becomes 3,
								// and the last trip's last stop then becomes 2. With two trips,
								// trip 0 gets 1 at its first stop and 3 at its last, and trip 1
								// gets 2 at its last stop.
								if (tripIndex == 0 && stopIndex == trip.getTripIndex()) {
									type = 1;
								}
								if (tripIndex < trips.size() && stopIndex == trip.getToIndex()) {
									type = 3;
								}
								if (tripIndex + 1 == trips.size() && stopIndex == trip.getToIndex()) {
									type = 2;
								}

								Marker stationMarker = getMap().addMarker(
										pinCache.getMarkerOptions(
												0,
												resultTripIndex == tripIndex && resultStopIndex == stopIndex ? trip.getTrainData().getInfo().getColor() : 0, 0).position(toLatLng(point))
												.title(trip.getTrainData().getRoutes().get(stopIndex).getStation().getName()));

								//station, cannot be clicked on, tagged for onMarkerClick
								if (type != 0) {
									stationMarker.setTag("NOT_CLICKABLE_MARKER_TAG");
								}
								markerRouteMap.put(stationMarker, new TripStopId(tripIndex, stopIndex, type));

								// Start, transfer and finish stops also get a symbol marker on top
								// of the station pin.
								if (type != 0) {
									Marker symbolMarker = getMap().addMarker(
											createStopMarkerOptions(type, false, point).title(trip.getTrainData().getRoutes().get(stopIndex).getStation().getName()));
									markerRouteMap.put(symbolMarker, new TripStopId(tripIndex, stopIndex, type));
								}
								lastLoc = point;
							}

							// Path coordinates are taken from every stop from getTripIndex() up to,
							// but not including, getToIndex().
							if (stopIndex < trip.getToIndex()) {
								// Each route entry's coordinates are the path from that stop to
								// the next, and each point also widens boundsBuilder.
								for (LocPoint polyPoint : trip.getTrainData().getRoutes().get(stopIndex).getCoords()) {
									LatLng latLng = toLatLng(polyPoint);
									polylineOptions.add(latLng);
									boundsBuilder.include(latLng);
								}
							}
						}

						getMap().addPolyline(polylineOptions);
					}

					// The end marker needs a valid last stop to connect to, so it is skipped if no
					// stop was drawn.
					if (toQuery != null && tripIndex == trips.size()-1
							&& toQuery.startsWith(CrwsEnums.COORDINATES_PREFIX) && lastLoc.isValid()) {
						String[] toQueryParams = toQuery.replace(";", "").replace(",", ".").split("\\s");
						LocPoint myPositionPoint = new LocPoint(Double.valueOf(toQueryParams[1]), Double.valueOf(toQueryParams[2]));

						// 9999 marks the target position taken from the query
						Marker myPosMarker = getMap().addMarker(
								pinCache.getMarkerOptions(0, markerId != null && markerId.getType() == 0 && ((TripStopId) markerId).stopId == 9999 ? trip
										.getTrainData().getInfo().getColor() : 0, 0)
										.position(toLatLng(myPositionPoint))
										.title(getResources().getString(R.string.journey_map_my_location)));

						markerRouteMap.put(myPosMarker, new TripStopId(tripIndex, 9999, 0));

						boundsBuilder.include(new LatLng(myPositionPoint.getLatitude(), myPositionPoint.getLongitude()));
						PolylineOptions toPolyLine = new PolylineOptions();
						toPolyLine.add(toLatLng(lastLoc)).add(toLatLng(myPositionPoint));
						toPolyLine.color(getResources().getColor(R.color.colorAppGrey));
						toPolyLine.width(pathWidth);
						getMap().addPolyline(toPolyLine);
					}
				}

				if (move) {
					boundsBuilder.build();
					ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							fitMapToMarkers();
						}
					};

					// Fits the map now if rootContent is already laid out; otherwise it waits for
					// the next layout, so the toolbar and sheet heights used for padding are
					// known.
					if (!autoZoomDisabled) {
						if (layoutReady) {
							listener.onGlobalLayout();
						} else {
							ViewUtils.runOnceOnGlobalLayout(rootContent, listener);
						}
					}
				}
			}
		}
	}

	/**
	 * Types 1, 2 and 3 use the route start, finish and transfer icons with different accent
	 * colors; any other type falls back to the default pin at the point.
	 */
	private MarkerOptions createStopMarkerOptions(int type, boolean clickable, LocPoint point) {

		switch (type) {
		case 1:
			return createMarkerOptions(new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_searchconnections_map_routestart, null), null, new LatLng(point.getLatitude(), point.getLongitude()),
					R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, R.color.colorAppBusLinesGreen, clickable, getResources().getDimension(R.dimen.marker_oval_side_padding), 180), true);
		case 2:
			return createMarkerOptions(new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_searchconnections_map_routefinish, null), null, new LatLng(point.getLatitude(), point.getLongitude()),
					R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, R.color.colorAppBusLinesRed, clickable, getResources().getDimension(R.dimen.marker_oval_side_padding), 180), true);
		case 3:
			return createMarkerOptions(new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_searchconnections_map_routetransfer, null), null, new LatLng(point.getLatitude(), point.getLongitude()),
					R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, R.color.colorAppPublicTransport, clickable, getResources().getDimension(R.dimen.marker_oval_side_padding),
					180), true);
		default:
			return globalContext.getMapPinCache().getMarkerOptions(0, 0, 0).position(toLatLng(point));
		}
	}

	private void populateConnection(ImmutableList<Boolean> selection) {

		// Removes every child before trafficRestrictionsDivider. If the anchor is missing,
		// indexOfChild gives -1, and Math.max turns that into a count of 0, so nothing is removed.
		rootContent.removeViews(0, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
		trainViews.clear();

		if (connectionInfo == null) {
			scrollView.setVisibility(View.GONE);

			headerLeftText.setText("");
			headerRightText.setText("");
		} else {
			scrollView.setVisibility(View.VISIBLE);
			CrwsConnectionInfo connection = connectionInfo;
			updateTimeHeader();

			// Joins duration and distance: "45 min" and "30 km" give "45 min, 30 km", while an
			// empty duration gives just "30 km".
			StringBuilder summary = new StringBuilder(connection.getTimeLength());
			if (connection.getDistance().length() > 0) {
				if (connection.getTimeLength().length() > 0) {
					summary.append(", ");
				}
				summary.append(connection.getDistance());
			}
			headerRightText.setText(summary);

			addTrainViews(connection, selection);
			addRestrictions(connection);
			addAgencies(connection);
			addPrices(connection);
		}
	}

	/**
	 * Each view is inserted at the current index of trafficRestrictionsDivider, so successive
	 * inserts keep train order. A divider goes between trains, and a transfer row precedes a train
	 * with a positive link distance.
	 */
	private void addTrainViews(CrwsConnectionInfo connection, ImmutableList<Boolean> selection) {

		for (int trainIndex = 0; trainIndex < connection.getTrains().size(); trainIndex++) {
			CrwsConnectionTrainInfo train = this.connectionInfo.getTrains().get(trainIndex);

			if (trainIndex > 0) {
				addDivider(true, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
			}

			if (train.getLinkDist() > 0) {
				View transferLayout = getLayoutInflater().inflate(R.layout.detail_transfer, rootContent, false);
				((TextView) transferLayout.findViewById(R.id.txt_transfer_icon)).setText(CustomHtml.fromHtml(this, CustomHtml.getTransferIcon()));
				((TextView) transferLayout.findViewById(R.id.txt_transfer)).setText(getString(R.string.transfer_cca).replace("^d^",
						String.valueOf(train.getLinkDist())));

				((TrainDotLineView) transferLayout.findViewById(R.id.dot_line_view)).setBottomOverdraw(ViewUtils.dpToPx(this, 14));

				rootContent.addView(transferLayout, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
				addDivider(true, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
			}

			TrainView trainView = (TrainView) getLayoutInflater().inflate(R.layout.detail_trip, rootContent, false);
			// The second argument is true only for the last train.
			trainView.bind(train, trainIndex + 1 >= connection.getTrains().size());

			if (selection != null) {
				if (selection.get(trainIndex)) {
					trainView.toggleIntermediateStops(true, false);
				}
			}

			final int index = trainIndex;

			trainView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (!openTrainDetail(index)) {
						Bundle out = new Bundle();
						out.putInt(BUNDLE_TRIP_IND, index);
					}
				}
			});

			rootContent.addView(trainView, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
			trainViews.add(trainView);
		}
	}


	/**
	 * Opens TrainActivity for one train of this connection, built from the connection id, part
	 * index, train index and trip name. It returns false when the connection data is missing or
	 * the index is out of range.
	 */
	private boolean openTrainDetail(int trainIndex) {
		if (connectionParam != null && connectionInfo != null && trainIndex < connectionInfo.getTrains().size()) {
			startActivity(TrainActivity.createIntent(this, new TrainActivity.TripDetailActivityParam(new CrwsGetConnectionTrainParam(connectionParam.getConnId(), connectionParam.getPartIndex(), trainIndex,
					connectionInfo.getTrains().get(trainIndex).getTripName(), false)
					.withDetails(true), false)));
			return true;
		}

		return false;
	}


	private void addAgencies(CrwsConnectionInfo connection) {

		ArrayList<String> agencies = new ArrayList<String>();
		for (CrwsRemarkInfo remark : connection.getRemarks().getRemarks()) {
			// Only remarks with bit value 2 in their type are agency remarks. Their text may list
			// several agencies separated by '|', so "A|B" adds two agencies and switches the
			// heading to the plural.
			if ((remark.getType() & 2) != 0) {
				Collections.addAll(agencies, remark.getText().split("\\|"));
			}
		}

		if (agencies.size() > 0) {
			agenciesText.setVisibility(View.VISIBLE);
			agenciesDivider.setVisibility(View.VISIBLE);

			int index = rootContent.indexOfChild(agenciesText);
			// Clears the agency notes left from the previous population before adding new ones.
			rootContent.removeViews(index + 1, rootContent.indexOfChild(fareDivider) - index - 1);

			agenciesText.setText(agencies.size() > 1 ? R.string.agencies : R.string.agency);

			for (int i = 0; i < agencies.size(); i++) {
				String agency = agencies.get(i);

				if (i > 0) {
					addDivider(true, rootContent.indexOfChild(fareDivider));
				}

				addNote(R.drawable.ic_publictransport_dot, CustomHtml.fromHtml(this, agency), rootContent.indexOfChild(fareDivider));
			}
		} else {
			agenciesText.setVisibility(View.GONE);
			agenciesDivider.setVisibility(View.GONE);
		}
	}

	private void addRestrictions(CrwsConnectionInfo connection) {

		if (connection.getRestrictions().size() > 0) {
			trafficRestrictionsText.setVisibility(View.VISIBLE);
			// The divider above the restrictions is shown only when the connection's state code is
			// non-zero.
			trafficRestrictionsDivider.setVisibility(connection.getStateCode() != 0 ? View.VISIBLE : View.GONE);

			int index = rootContent.indexOfChild(trafficRestrictionsText);
			rootContent.removeViews(index + 1, rootContent.indexOfChild(agenciesDivider) - index - 1);

			for (int i = 0; i < connection.getRestrictions().size(); i++) {

				CrwsRestriction restriction = connection.getRestrictions().get(i);

				if (i > 0) {
					addDivider(true, rootContent.indexOfChild(agenciesDivider));
				}

				final String url = restriction.getUrl(globalContext);

				if (TextUtils.isEmpty(url)) {
					addNote(R.drawable.ic_publictransport_dot_red, CustomHtml.fromHtml(this, restriction.getDescription(globalContext)), rootContent.indexOfChild(agenciesDivider));
				} else {
					// Restrictions with a URL become clickable link notes. If starting the browser
					// intent throws, for example because no app can open the link, a toast is
					// shown instead.
					TrainNoteLayout note = addNote(R.drawable.ic_publictransport_dot_red, CustomHtml.fromHtml(this, CustomHtml.formatLink(restriction.getDescription(globalContext))), rootContent.indexOfChild(agenciesDivider));
					note.setClickable(true);
					note.setFocusable(true);
					ViewUtils.setBackground(note, R.drawable.list_selector_holo_light);
					note.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								Intent openBrowser = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(openBrowser);
							} catch (Exception e) {
								Toast.makeText(ConnectionActivity.this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		} else {
			trafficRestrictionsText.setVisibility(View.GONE);
			trafficRestrictionsDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows come from the first price list's sections. For each subsection, values that differ in
	 * the other price lists at the same section and subsection are appended after a slash.
	 */
	private void addPrices(CrwsConnectionInfo connection) {

		fareContainer.removeAllViews();

		if (connection.getPrices().size() > 0) {
			fareText.setVisibility(View.VISIBLE);
			fareContainer.setVisibility(View.VISIBLE);
			fareDivider.setVisibility(View.VISIBLE);

			for (int i = 0; i < connection.getPrices().get(0).getSections().size(); i++) {

				CrwsSectionPriceInfo priceInfo = connection.getPrices().get(0).getSections().get(i);

				addPriceRow(true, R.string.price_section, priceInfo.getStation1() + " - " + priceInfo.getStation2());

				for (int j = 0; j < priceInfo.getPrices().size(); j++) {
					CrwsSubsectionPriceInfo subsectionInfo = priceInfo.getPrices().get(j);

					StringBuilder price = new StringBuilder();
					StringBuilder title = new StringBuilder();

					collectPriceDifferences(connection.getPrices(), i, j, subsectionInfo.getPrice(), subsectionInfo.getPriceDest(), price, title);

					String discount = "";
					if (!TextUtils.isEmpty(subsectionInfo.getPriceInfo())) {
						discount = " (" + subsectionInfo.getPriceInfo() + ")";
					}

					addPriceRow(false, R.string.price_tariff, subsectionInfo.getPriceDest() + title.toString());
					addPriceRow(false, R.string.price_price, subsectionInfo.getPrice() + price.toString() + discount);
				}
			}
		} else {
			fareText.setVisibility(View.GONE);
			fareContainer.setVisibility(View.GONE);
			fareDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * The cast relies on inflate with rootContent as parent, which gives the divider margin layout
	 * params; an indented divider starts after the wide first column.
	 */
	private void addDivider(boolean indent, int pos) {
		View divider = getLayoutInflater().inflate(R.layout.divider_hor_thin, rootContent, false);
		if (indent) {
			((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin = getResources()
					.getDimensionPixelOffset(R.dimen.column_width_large);
		}
		rootContent.addView(divider, pos);
	}

	/**
	 * Returns the note so callers can make it clickable.
	 */
	private TrainNoteLayout addNote(int icon, CharSequence text, int pos) {
		TrainNoteLayout note = (TrainNoteLayout) getLayoutInflater().inflate(R.layout.detail_note, rootContent, false);
		note.setIcon(icon);
		note.setText(text);
		rootContent.addView(note, pos);
		return note;
	}

	/**
	 * Heading rows get extra top padding and a dot icon, which sets each section apart from its
	 * tariff and price rows.
	 */
	private void addPriceRow(boolean heading, int label, String value) {
		View priceRow = getLayoutInflater().inflate(R.layout.detail_price_row, fareContainer, false);
		if (heading) {
			priceRow.setPadding(priceRow.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.margin_vert_normal_large), priceRow.getPaddingRight(), priceRow.getPaddingBottom());

			((ImageView) priceRow.findViewById(R.id.icon)).setImageResource(R.drawable.ic_publictransport_dot);
		}
		((TextView) priceRow.findViewById(R.id.txt_caption)).setText(label);
		((TextView) priceRow.findViewById(R.id.txt_value)).setText(value);
		fareContainer.addView(priceRow);
	}

	/**
	 * Starts at list 1 because list 0 supplies the primary values, and skips lists lacking the
	 * section or subsection. Each differing value is compared only with the primary one: primary
	 * "2.00" with alternates "1.00" and "1.00" gives " / 1.00 / 1.00".
	 */
	private static void collectPriceDifferences(ImmutableList<CrwsPriceInfo> prices, int heading, int index, String price, String title, StringBuilder outPrice, StringBuilder outTitle) {
		for (int i = 1; i < prices.size(); i++) {
			if (prices.get(i).getSections().size() > heading) {

				CrwsSectionPriceInfo priceInfo = prices.get(i).getSections().get(heading);
				if (priceInfo.getPrices().size() > index) {

					CrwsSubsectionPriceInfo subsectionInfo = priceInfo.getPrices().get(index);

					if (!TextUtils.equals(price, subsectionInfo.getPrice())) {
						outPrice.append(" / ");
						outPrice.append(subsectionInfo.getPrice());
					}
					if (!TextUtils.equals(title, subsectionInfo.getPriceDest())) {
						outTitle.append(" / ");
						outTitle.append(subsectionInfo.getPriceDest());
					}
				}
			}
		}
	}

	/**
	 * The extra keys here must match the ones onCreate reads.
	 */
	public static Intent createIntent(Context context, JourneyDetailActivityParam param, String fromQuery, String toQuery) {
		return new Intent(context, ConnectionActivity.class).putExtra("activityParam", param).putExtra("from", fromQuery).putExtra("to", toQuery);
	}

	/**
	 * Carries the connection request, the map request, the date for relative times, the arrival
	 * flag and the connection id list through the intent. save and the ApiDataInput constructor
	 * must read and write fields in the same order.
	 */
	public static class JourneyDetailActivityParam extends ApiParcelable {

		public final CrwsGetConnectionParam connectionParam;
		public final boolean autoSelect;
		public final boolean arrivalFlag;
		public final DateTime date;
		public final ICrwsGetJourneyForMapParam mapParam;
		public final JourneyMapConnIdsList connIds;

		public JourneyDetailActivityParam(CrwsGetConnectionParam connectionParam, boolean autoSelect, DateTime date, ICrwsGetJourneyForMapParam mapParam, boolean isArrivalFlag, JourneyMapConnIdsList connIds) {
			super();
			this.connectionParam = connectionParam;
			this.autoSelect = autoSelect;
			this.date = date;
			this.mapParam = mapParam;
			this.arrivalFlag = isArrivalFlag;
			this.connIds = connIds;
		}

		/*** PARCELABLE ***/

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeObject(connectionParam, flags);
			out.writeBoolean(autoSelect);
			out.writeDateTime(date);
			out.writeObject(mapParam, flags);
			out.writeBoolean(arrivalFlag);
			out.writeObject(connIds, flags);
		}

		public static final ApiCreator<JourneyDetailActivityParam> CREATOR = new ApiCreator<JourneyDetailActivityParam>() {

			@Override
			public JourneyDetailActivityParam create(ApiDataInput in) {
				return new JourneyDetailActivityParam(in);
			}

			@Override
			public JourneyDetailActivityParam[] newArray(int size) {
				return new JourneyDetailActivityParam[size];
			}
		};

		public JourneyDetailActivityParam(ApiDataInput in) {
			this.connectionParam = in.readObject(CrwsGetConnectionParam.CREATOR);
			this.autoSelect = in.readBoolean();
			this.date = in.readDateTime();
			this.mapParam = (ICrwsGetJourneyForMapParam) in.readObject();
			this.arrivalFlag = in.readBoolean();
			this.connIds = in.readObject(JourneyMapConnIdsList.CREATOR);
		}
	}

	/**
	 * Connection ids plus the index of the selected one, written as an integer list followed by an
	 * int and read back in that order.
	 */
	public static class JourneyMapConnIdsList extends ApiParcelable {

		public final ImmutableList<Integer> connIds;
		public final int selectedIndex;

		public JourneyMapConnIdsList(ImmutableList<Integer> connIds, int selectedInd) {
			super();
			this.connIds = connIds;
			this.selectedIndex = selectedInd;
		}

		/*** PARCELABLE ***/

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.writeIntegerList(connIds);
			out.writeInt(selectedIndex);
		}

		// this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
		public static final ApiCreator<JourneyMapConnIdsList> CREATOR = new ApiCreator<JourneyMapConnIdsList>() {
			@Override
			public JourneyMapConnIdsList create(ApiDataInput in) {
				return new JourneyMapConnIdsList(in);
			}

			@Override
			public JourneyMapConnIdsList[] newArray(int size) {
				return new JourneyMapConnIdsList[size];
			}
		};

		public JourneyMapConnIdsList(ApiDataInput in) {

			this.connIds = in.readIntegerList();
			this.selectedIndex = in.readInt();
		}
	}
}
