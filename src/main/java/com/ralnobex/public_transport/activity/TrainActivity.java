/*
 * Shows one train trip as a map of the journey plus a bottom sheet holding a vehicle header, a
 * stop list with times, a moving position circle, the delay, the last reported station, traffic
 * restrictions and notes. onCreate inflates the sheet views and starts the journey request;
 * onMapReady styles the map and starts the train request. onResult sends each task result by tag
 * to either drawJourneyOnMap or updateContent. The shared fields tripDetailResult, delayResult and
 * markerStopMap are what the map fitting, the minute receiver and the content builders read. The
 * minute receiver is registered only between onResume and onPause, and it moves the position
 * circle once a minute.
 */
package com.ralnobex.public_transport.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.ralnobex.public_transport.crws.CrwsDelay;
import com.ralnobex.public_transport.crws.CrwsRestrictions;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.public_transport.TrainNoteLayout;
import com.ralnobex.view.public_transport.TrainPathSegmentView;
import com.ralnobex.view.public_transport.TrainPositionCircleView;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Besides the workspace map screen, this class listens for background task results, hosts the task
 * fragment and decides which map marker clicks are consumed.
 */
public class TrainActivity extends WorkspaceActivity implements TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity, GoogleMap.OnMarkerClickListener {

	/**
	 * Launch parameter that travels in the intent extra "activityParam". It carries the trip query
	 * and a flag that is later passed to createTripMarkerId.
	 */
	public static class TripDetailActivityParam extends ApiBase.ApiParcelable {
		public final boolean hasStop;
		public final CrwsTrains.ICrwsGetTripDetailParam tripDetailParam;

		public TripDetailActivityParam(CrwsTrains.ICrwsGetTripDetailParam tripDetailParam, boolean hasStop) {
			this.tripDetailParam = tripDetailParam;
			this.hasStop = hasStop;
		}

		/**
		 * Rebuilds the parameter through the stream constructor below, which parcel reading needs.
		 */
		public static final ApiBase.ApiCreator<TripDetailActivityParam> CREATOR = new ApiBase.ApiCreator<TripDetailActivityParam>() {

			@Override
			public TripDetailActivityParam create(ApiDataIO.ApiDataInput inp) {
				return new TripDetailActivityParam(inp);
			}

			@Override
			public TripDetailActivityParam[] newArray(int size) {
				return new TripDetailActivityParam[size];
			}
		};

		/**
		 * The write order here (query object, then the flag) must match the read order in the
		 * stream constructor.
		 */
		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.writeObject(this.tripDetailParam, flags);
			out.writeBoolean(this.hasStop);
		}

		/**
		 * Reads the fields in the same order that save wrote them; changing one side alone
		 * corrupts the other field.
		 */
		public TripDetailActivityParam(ApiDataIO.ApiDataInput inp) {
			this.tripDetailParam = (CrwsTrains.ICrwsGetTripDetailParam) inp.readObject();
			this.hasStop = inp.readBoolean();
		}
	}
	private GlobalContext globalContext;
	private BaseActivity baseActivity;
	/**
	 * Read in drawJourneyOnMap: when its type is 0 it is cast to TripStopId, and that stop's pin
	 * is drawn in the train colour.
	 */
	private WorkspaceActivity.IMarkerId selectedMarkerId;
	private Context context;
	/**
	 * Cleared to null before it is passed to createTripMarkerId in the journey result branch.
	 */
	private ImmutableList<WorkspaceActivity.TripWithPos> tripList;
	private TripDetailActivityParam activityParam;
	private TaskFragment taskFragment;
	private CrwsTrains.ICrwsGetJourneyForMapResult journeyResult;
	/**
	 * Maps each marker drawn by drawJourneyOnMap to its trip and stop indices. fitMapBounds uses
	 * the keys, and the map is cleared together with the map itself.
	 */
	private final HashMap<Marker, WorkspaceActivity.IMarkerId> markerStopMap = new HashMap<>();
	/**
	 * When true, drawJourneyOnMap skips fitting the camera.
	 */
	private boolean boundsFitted;
	/**
	 * Chooses whether camera fitting runs at once or waits for the next global layout of
	 * rootContent.
	 */
	private boolean layoutReady;
	/**
	 * Latest valid trip detail. An invalid result later keeps this one, so the screen keeps
	 * showing older data.
	 */
	private CrwsTrains.ICrwsGetTripDetailResult tripDetailResult;
	/**
	 * Delay and position data that came in the same batch as tripDetailResult. It is null when not
	 * requested, invalid or of another type.
	 */
	private CrwsDelay.CrwsDelayQueryResult delayResult;
	private ScrollView scrollView;
	private LinearLayout headerLayout;
	private RelativeLayout contentLayout;
	private ViewGroup rootContent;
	private ImageView vehicleIcon;
	private TextView vehicleName;
	private ViewGroup stopsContainer;
	private TrainPositionCircleView positionCircleView;
	private TextView delayText;
	private View lastStationDivider;
	private View lastStationButton;
	private TextView lastStationText;
	private View trafficRestrictionsDivider;
	private View trafficRestrictionsText;
	private View notesDivider;
	private View notesText;

	/**
	 * Finds or creates the task fragment only on first use and caches it, so every call returns
	 * the same instance.
	 */
	public TaskFragment getTaskFragment() {
		if (this.taskFragment == null) {
			this.taskFragment = TaskFragment.findOrCreate(this);
		}
		return this.taskFragment;
	}

	/**
	 * Uses every drawn marker as a bounds point. The early return matters because a LatLngBounds
	 * builder with no points cannot build.
	 */
	public void fitMapBounds() {
		if (this.markerStopMap.isEmpty()) { return; }
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		for (Map.Entry<Marker, WorkspaceActivity.IMarkerId> item : this.markerStopMap.entrySet()) {
			boundsBuilder.include(item.getKey().getPosition());
		}
		LatLngBounds bounds = boundsBuilder.build();
		// 75% of toolbar plus status bar height. For example (168 + 72) * 0.75 = 180 px of top
		// padding, so the markers are not placed under the toolbar.
		topPadding = (int) ((this.getToolbarLayout().getHeight() + getStatusBarHeight()) * 0.75);
		if (this.getMap() != null && bounds != null) {
			// The bottom padding equals the current sheet height, so the fitted area sits above
			// the bottom sheet. The 40 px below is extra room around the bounds.
			getMap().setPadding(0, topPadding, 0, sheetHeight);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 40);
			this.getMap().moveCamera(cameraUpdate);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_detail);

		// The map layout is added before the toolbar and sheet views are set up.
		this.addMapLayout(false);

		this.setRefreshColors(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);

		this.setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_searchconnections, this.getString(R.string.title_public_transport),
				R.color.colorAppBlack, -1, false, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {

					@Override
					public void onMyLocationClick() {
						moveToCurrentLocation(17f);
					}

					@Override
					public void onZoomOutClick() {
						fitMapBounds();
					}

					@Override
					public void onInfoClick() {}
				});

		context = this;
		baseActivity = this;
		globalContext = GlobalContext.getInstance();
		taskFragment = getTaskFragment();
		// The key must match the one used in createIntent. A missing extra leaves activityParam
		// null, and the later requests read from it.
		activityParam = (com.ralnobex.public_transport.activity.TrainActivity.TripDetailActivityParam) getIntent().getParcelableExtra("activityParam");

		// layout
		headerLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_train_detail_workspace_header, null);

		contentLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_train_detail_workspace_content, null);
		RelativeLayout rlActivityTripDetail = contentLayout.findViewById(R.id.rl_activity_trip_detail);

		// views
		scrollView = contentLayout.findViewById(R.id.scroll_view);
		rootContent = contentLayout.findViewById(R.id.root_content);
		vehicleIcon = contentLayout.findViewById(R.id.iv_veh_icon);
		vehicleName = contentLayout.findViewById(R.id.txt_veh_name);
		stopsContainer = contentLayout.findViewById(R.id.root_stops);
		positionCircleView = contentLayout.findViewById(R.id.curr_pos_circle);
		delayText = contentLayout.findViewById(R.id.txt_delay);
		lastStationDivider = contentLayout.findViewById(R.id.divider_last_station);
		lastStationButton = contentLayout.findViewById(R.id.root_last_station_btn);
		trafficRestrictionsDivider = contentLayout.findViewById(R.id.divider_traffic_restrictions);
		trafficRestrictionsText = contentLayout.findViewById(R.id.txt_traffic_restrictions);
		notesDivider = contentLayout.findViewById(R.id.divider_notes);
		notesText = contentLayout.findViewById(R.id.txt_notes);
		// The label is looked up inside the button view, not in contentLayout.
		lastStationText = lastStationButton.findViewById(R.id.text);

		lastStationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {}
		});

		// The sheet stays hidden until the train result arrives and openBottomSheetDelayed shows
		// it.
		hideBottomSheet();

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);

		// The hasTask check keeps a second journey request from starting when the task fragment
		// already holds one under this tag.
		if (this.journeyResult == null) {
			if (!this.getTaskFragment().hasTask("TASK_GET_JOURNEY", null)) {
				this.getSwipeRefreshLayout().setRefreshing(true);
				this.getTaskFragment().executeTask("TASK_GET_JOURNEY", this.activityParam.tripDetailParam, null, true, null);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so minute ticks only update the view while the
		// activity is in the foreground.
		this.minuteChangeReceiver.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the info icon again on resume when the trip has a legend.
		this.minuteChangeReceiver.register(this, true);

		if (tripDetailResult != null && !tripDetailResult.getTrainData().getLegend().isEmpty()) {
			setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
		}
	}

	/**
	 * Sends a batch of the trip detail request plus an optional delay query. If there is no
	 * network it stops the spinner and shows an error dialog instead.
	 */
	private void loadTripData() {
		if (Utils.isNetworkAvailable(context)) {
			getSwipeRefreshLayout().setRefreshing(true);
			// While a previous train request is still running, no new batch is queued. The spinner
			// is still switched on.
			if (!getTaskFragment().hasTask("TASK_GET_TRAIN", null)) {
				// Order matters: onResult reads result 0 as the trip detail and the
				// optional result 1 as the delay.
				ImmutableList.Builder params = ImmutableList.builder();
				params.add(this.activityParam.tripDetailParam);
				// A delay query is only added when the trip has an id. Without one, the batch
				// holds a single result and delayResult ends up null.
				if (!TextUtils.isEmpty(activityParam.tripDetailParam.getTripId())) {
					params.add(new CrwsDelay.CrwsDelayQueryParam(activityParam.tripDetailParam.getTripId()));
				}
				getTaskFragment().executeTask("TASK_GET_TRAIN", new TaskCommon.BatchTaskParam(params.build()), null, true, null);
			}
		} else {
			getSwipeRefreshLayout().setRefreshing(false);
			showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
		}
	}

	/**
	 * Rebuilds every content section from tripDetailResult and delayResult. With no trip detail
	 * only the scroll view is hidden.
	 */
	private void updateContent() {
		if (tripDetailResult == null) {
			scrollView.setVisibility(View.GONE);
			return;
		} else {
			scrollView.setVisibility(View.VISIBLE);
		}
		CrwsTrains.CrwsTrainDataInfo trainInfo = tripDetailResult.getTrainData();
		// Worked out once and shared, so the stop list, position circle and delay label all use
		// the same delay value.
		int delayMinutes = getDelayMinutes();
		showTrainHeader(trainInfo);
		buildStopViews(trainInfo, tripDetailResult.getFromIndex(), tripDetailResult.getToIndex(), delayMinutes);
		updatePositionMarker(trainInfo, delayMinutes);
		showDelay(delayMinutes);
		showLastStation(delayResult != null ? delayResult.getPositionInfo() : null);
		showRestrictions(trainInfo);
		showRemarks(trainInfo);
		if (scrollView.getVisibility() != View.VISIBLE) {
			scrollView.setVisibility(View.VISIBLE);
			scrollView.post(new Runnable() {

				@Override
				public void run() {
					scrollView.setScrollY(0);
				}
			});
		}
	}

	/**
	 * Bottom map padding in pixels for fitMapBounds. It is set to half the screen in onMapReady
	 * and changed by the sheet listener.
	 */
	int sheetHeight = 0;
	/**
	 * Top map padding in pixels, recalculated on every fitMapBounds call.
	 */
	int topPadding = 0;

	/**
	 * Reacts to sheet state changes. Elements 101 and 104 reopen this trip's sheet when they are
	 * hidden. Element 100 is the id this class passes to showContent, and for it the map padding
	 * follows the sheet.
	 */
	private IWorkspaceBottomSheetChangeListener bottomSheetListener = new IWorkspaceBottomSheetChangeListener() {

		@Override
		public void onStateChanged(int elementId, int newState) {
			if (elementId == 101) {
				if (newState == BS_STATE_HIDDEN) {
					openBottomSheetDelayed();
				}
			} else if (elementId == 104) {
				if (newState == BS_STATE_HIDDEN) {
					openBottomSheetDelayed();
				}
			} else if (elementId == 100) {
				if (newState == BS_STATE_HIDDEN) {
					collapseBottomSheet();
					// A hidden sheet leaves only the header height as bottom padding.
					sheetHeight = headerLayout.getHeight();
				} else if (newState == BS_STATE_VISIBLE) {
					updateSheetMaxHeight(true);
					sheetHeight = headerLayout.getHeight();
					fitMapBounds();
				} else if (newState == BS_STATE_FULLY_EXPANDED) {
					// When fully expanded, the padding is half the screen rather than the sheet's
					// real height.
					sheetHeight = Utils.getScreenHeight(baseActivity) / 2;
					fitMapBounds();
				} else if (newState == -1 && getPreviousBottomState() == BS_STATE_FULLY_EXPANDED) {
					updateSheetMaxHeight(false);
				}
			}
		}
	};

	/**
	 * Once a minute, only the position circle is moved, using the current delay. The stop list is
	 * not rebuilt.
	 */
	private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {

		@Override
		public void onMinuteChange() {
			if (tripDetailResult != null) {
				updatePositionMarker(tripDetailResult.getTrainData(), getDelayMinutes());
			}
		}
	};

	/**
	 * Hides the sheet, then 200 ms later puts the header and content under element id 100, makes
	 * it non-collapsible, expands it and registers the state listener. The listener is registered
	 * last.
	 */
	private void openBottomSheetDelayed() {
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
		}, 200L);
	}

	/**
	 * Returns the delay in minutes, or Integer.MIN_VALUE as the "unknown" sentinel. That happens
	 * when there is no trip detail, no delay result, not exactly one position core, or a delay
	 * that is not an integer. For example "5" gives 5, while "n/a" is logged and gives MIN_VALUE.
	 */
	private int getDelayMinutes() {
		if (tripDetailResult == null) { return Integer.MIN_VALUE; }
		CrwsDelay.CrwsTrainPositionInfo positionInfo = delayResult != null ? delayResult.getPositionInfo() : null;
		if (positionInfo == null || positionInfo.getCores().size() != 1) { return Integer.MIN_VALUE; }
		final int delayMinutes;
		String delayString = positionInfo.getCores().get(0).getDelay();
		try {
			delayMinutes = Integer.parseInt(delayString);
		} catch (NumberFormatException e) {
			Timber.e(e);
			return Integer.MIN_VALUE;
		}
		return delayMinutes;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);
		// A missing style resource is only logged, and the map keeps its default style.
		try {
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
		} catch (Resources.NotFoundException e) {
			Timber.e(e);
		}
		this.getMap().setOnMarkerClickListener(this);
		// Bottom padding starts at half the screen before any sheet state is reported.
		this.sheetHeight = Utils.getScreenHeight(baseActivity) / 2;

		// Train data is requested only once the map exists, so the sheet and the map fitting have
		// a map to work on.
		loadTripData();
	}

	/**
	 * Consumes clicks on start, finish and transfer markers, which are tagged as not clickable, so
	 * the map does nothing for them. Ordinary stop pins return false and keep the map's default
	 * click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker pMarker) {

		return (pMarker.getTag() != null && pMarker.getTag().equals("NOT_CLICKABLE_MARKER_TAG")); // return true to prevent moving the selected marker to center

	}

	/**
	 * Handles both task tags. Each path ends by refreshing the info icon and stopping the spinner,
	 * for either tag, even if the other request is still running.
	 */
	@Override
	public void onResult(String tag, TaskInterfaces.ITaskResult result, Bundle resultBundle) {
		if (tag.equals("TASK_GET_TRAIN")) {
			if (result.isValidResult()) {
				TaskCommon.BatchTaskResult batchResult = (TaskCommon.BatchTaskResult) result;
				// Index 0 is always the trip detail, following the order in which loadTripData
				// built the batch.
				CrwsTrains.ICrwsGetTripDetailResult tripDetail = (CrwsTrains.ICrwsGetTripDetailResult) batchResult.getResults().get(0);
				if (tripDetail.isValidResult()) {
					this.tripDetailResult = tripDetail;
					// The delay is taken only if a second result exists, has the right type and is
					// valid. Otherwise it becomes null, which drops any delay from an earlier
					// load.
					this.delayResult = (batchResult.getResults().size() > 1 && batchResult.getResults().get(1) instanceof CrwsDelay.CrwsDelayQueryResult && ((TaskInterfaces.ITaskResult) batchResult.getResults().get(1)).isValidResult()) ? (CrwsDelay.CrwsDelayQueryResult) batchResult.getResults().get(1) : null;
					updateContent();
					refreshLayout();
				} else {
					// An invalid trip detail only shows a toast, and the previously shown content
					// stays.
					if (this.tripDetailResult != null) {
						tripDetail.getError().showToast(this.globalContext);
					} else {
						tripDetail.getError().showToast(this.globalContext);
					}
				}
				// The sheet is opened when it is hidden or lower, also when the trip detail was
				// invalid.
				if (getBottomSheetState() <= BS_STATE_HIDDEN) {
					openBottomSheetDelayed();
				}
			} else {
				if (this.tripDetailResult != null) {
					result.getError().showToast(this.globalContext);
				} else {
					result.getError().showToast(this.globalContext);
				}
			}
		} else if (tag.equals("TASK_GET_JOURNEY")) {
			if (result.isValidResult()) {
				CrwsTrains.ICrwsGetJourneyForMapResult journeyMapResult = (CrwsTrains.ICrwsGetJourneyForMapResult) result;
				// In fullscreen mode a non-final journey only shows a dialog and nothing is
				// drawn. Otherwise drawJourneyOnMap clears the map and a
				// toast is shown.
				if (isFullscreenMode() && !journeyMapResult.isFinal()) {
					this.showMessageDialog(this.getString(R.string.dialog_error), this.getString(R.string.trip_map_cant_show_trip), 89);
				} else {
					ImmutableList<CrwsTrains.ICrwsTripForMap> journey = journeyMapResult.getTrips();
					ArrayList<CrwsDelay.CrwsDelayQueryParam> validTrips = new ArrayList<CrwsDelay.CrwsDelayQueryParam>();
					ArrayList<Integer> validIndexes = new ArrayList<Integer>();

					for (int i = 0; i < journey.size(); i++) {
						CrwsTrains.ICrwsTripForMap tripForMap = journey.get(i);
						if (!TextUtils.isEmpty(tripForMap.getTripName())) {
							validTrips.add(new CrwsDelay.CrwsDelayQueryParam(tripForMap.getTripName()));
							validIndexes.add(i);
						}
					}

					this.tripList = null;

					// The marker id is built from the launch flag and the tripList field, which is
					// null at this point.
					this.selectedMarkerId = WorkspaceActivity.createTripMarkerId(activityParam.hasStop, this.tripList);
					this.journeyResult = journeyMapResult;
					drawJourneyOnMap(true);
					this.refreshLayout();
					if (!journeyResult.isFinal()) {
						Toast.makeText(this, R.string.journey_map_cant_show_journey, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (this.journeyResult != null) {
					result.getError().showToast(this.globalContext);
				} else {
					result.getError().showToast(this.globalContext);
				}
			}
		}
		// An info icon appears only when the trip has legend entries.
		if (tripDetailResult != null && !tripDetailResult.getTrainData().getLegend().isEmpty()) {
			setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
		}
		getSwipeRefreshLayout().setRefreshing(false);
	}

	/**
	 * Picks a symbol and colour by marker type: 1 is the green route start, 2 the red finish, 3 a
	 * transfer. Any other type falls back to a plain cached pin at the point.
	 */
	private MarkerOptions createMarkerOptions(int markerType, boolean selected, LocPoint point) {
		int color;
		int icon;
		if (markerType == 1) {
			color = R.color.colorAppBusLinesGreen;
			icon = R.drawable.ic_searchconnections_map_routestart;
		} else if (markerType == 2) {
			color = R.color.colorAppBusLinesRed;
			icon = R.drawable.ic_searchconnections_map_routefinish;
		} else {
			if (markerType != 3) {
				return globalContext.getMapPinCache().getMarkerOptions(0, 0, 0).position(toLatLng(point));
			}
			color = R.color.colorAppPublicTransport;
			icon = R.drawable.ic_searchconnections_map_routetransfer;
		}
		return createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), icon, null), null,
				new LatLng(point.getLatitude(), point.getLongitude()), R.color.colorAppWhite,
				R.color.colorAppBusLines, R.color.colorAppWhite, color, selected,
				getResources().getDimension(R.dimen.marker_oval_side_padding), 180), true);
	}

	/**
	 * Clears the map and markerStopMap on every call, before the null and non-final checks, so a
	 * missing or non-final journey leaves the map empty.
	 */
	private void drawJourneyOnMap(boolean zoomToBounds) {
		if (this.getMap() == null) { return; }
		this.getMap().clear();
		this.markerStopMap.clear();
		if (this.journeyResult == null) { return; }
		if (!this.journeyResult.isFinal()) { return; }

		ImmutableList<CrwsTrains.ICrwsTripForMap> journey = this.journeyResult.getTrips();
		MapPinCache mapPinCache = this.globalContext.getMapPinCache();

		LocPoint previousPt = LocPoint.INVALID;
		LatLngBounds.Builder polyBoundsBuilder = LatLngBounds.builder();
		// an empty builder can't build: set once a path point is included
		boolean pathIncluded = false;
		float polyWidth = ViewUtils.dpToPx(this, 4.0F);

		int selectedTripIndex = -1;
		int selectedStopIndex = -1;
		if (this.selectedMarkerId != null && this.selectedMarkerId.getType() == 0) {
			TripStopId stopId = (TripStopId) this.selectedMarkerId;
			selectedTripIndex = stopId.tripId;
			selectedStopIndex = stopId.stopId;
		}

		for (int i = 0; i < journey.size(); i++) {
			CrwsTrains.ICrwsTripForMap trip = journey.get(i);
			// The station at the trip's first index is where the trip starts on the map. Only
			// trips whose starting route entry has path coordinates are drawn.
			LocPoint pt = trip.getTrainData().getRoutes().get(trip.getTripIndex()).getStation().getCoords();
			if (trip.getTrainData().getRoutes().get(trip.getTripIndex()).getCoords().size() > 0) {
				{
					// A grey straight line joins the previous trip's last marker to this trip's
					// start when both are valid and differ, for example across a transfer between
					// stations.
					boolean doDrawNonPtPolyline = previousPt.isValid() && pt.isValid() && !previousPt.equals(pt);
					if (doDrawNonPtPolyline) {
						PolylineOptions polyLineOptions = new PolylineOptions();
						polyLineOptions.add(toLatLng(previousPt));
						polyLineOptions.add(toLatLng(pt));
						polyLineOptions.color(getResources().getColor(R.color.colorAppGrey));
						polyLineOptions.width(polyWidth);
						this.getMap().addPolyline(polyLineOptions);
					}
				}
				PolylineOptions polyLineOptions = new PolylineOptions();
				polyLineOptions.width(polyWidth);
				polyLineOptions.color(android.support.v4.content.ContextCompat.getColor(this.context, R.color.colorAppPublicTransport));
				// The range from getTripIndex to getToIndex is inclusive at both ends.
				for (int j = trip.getTripIndex(); j <= trip.getToIndex(); j++) {
					LocPoint stopPt = trip.getTrainData().getRoutes().get(j).getStation().getCoords();
					// A stop whose coordinates equal the previous marker's gets no new marker. A
					// transfer station shared by the end of one trip and the start of the next is
					// therefore marked once.
					if (stopPt.isValid() && !EqualsUtils.equalsNullSafe(previousPt, stopPt)) {
						int markerType = 0;
						// Types are assigned in order and later ones win. For a two-trip journey,
						// trip 0's first stop is 1, trip 0's last stop is 3, and trip 1's last
						// stop is 2 (finish overrides transfer).
						if (i == 0 && j == trip.getTripIndex()) {
							markerType = 1;
						}
						if (i < journey.size() && j == trip.getToIndex()) {
							markerType = 3;
						}
						if (i + 1 == journey.size() && j == trip.getToIndex()) {
							markerType = 2;
						}
						// Pins use colour 0 except for the stop picked by selectedMarkerId, which
						// takes the train's colour.
						Marker stopMarker = getMap().addMarker(mapPinCache.getMarkerOptions(0, (selectedTripIndex == i && selectedStopIndex == j) ? trip.getTrainData().getInfo().getColor() : 0, 0)
								.position(toLatLng(stopPt))
								.title(trip.getTrainData().getRoutes().get(j).getStation().getName()));
						if (markerType != 0) {
							stopMarker.setTag("NOT_CLICKABLE_MARKER_TAG");
						}
						this.markerStopMap.put(stopMarker, new WorkspaceActivity.TripStopId(i, j, markerType));

						// Start, finish and transfer stops also get a symbol marker stacked on the
						// pin, and both markers point to the same stop id.
						if (markerType != 0) {
							Marker symbolMarker = getMap().addMarker(this.createMarkerOptions(markerType, false, stopPt)
									.title(trip.getTrainData().getRoutes().get(j).getStation().getName()));
							this.markerStopMap.put(symbolMarker, new WorkspaceActivity.TripStopId(i, j, markerType));
						}
						// Updated only when a marker is added, so the duplicate check and the grey
						// connector compare against the last marked stop.
						previousPt = stopPt;
					}
					// Path coordinates of the entries from the trip index up to one before toIndex
					// are added. The last stop adds no points of its own.
					if (j < trip.getToIndex()) {
						for (LocPoint locPoint : trip.getTrainData().getRoutes().get(j).getCoords()) {
							LatLng latLng = toLatLng(locPoint);
							polyLineOptions.add(latLng);
							polyBoundsBuilder.include(latLng);
							pathIncluded = true;
						}
					}
				}
				this.getMap().addPolyline(polyLineOptions);
			}
		}
		if (zoomToBounds) {
			LatLngBounds bounds = pathIncluded ? polyBoundsBuilder.build() : null;
			final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					fitMapBounds();
				}
			};
			// When the layout is ready the fit runs now. Otherwise it waits for one global layout
			// of rootContent, so that the toolbar height is measured.
			if (!boundsFitted) {
				if (layoutReady) {
					listener.onGlobalLayout();
				} else {
					ViewUtils.runOnceOnGlobalLayout(rootContent, listener);
				}
			}
		}
	}

	/**
	 * The sentinel hides the label. A negative delay is shown as 0, so a train running 2 minutes
	 * early is shown with zero delay.
	 */
	private void showDelay(int offset) {
		if (offset == Integer.MIN_VALUE) {
			delayText.setVisibility(View.GONE);
		} else {
			delayText.setVisibility(View.VISIBLE);
			delayText.setText(CustomHtml.fromHtml(this, CustomHtml.formatDelay(this, Math.max(0, offset), "", false)));
		}
	}

	/**
	 * The extra key must match the one that onCreate reads.
	 */
	public static Intent createIntent(Context context, TripDetailActivityParam tripDetailActivityParam) {
		return new Intent(context, TrainActivity.class)
				.putExtra("activityParam", tripDetailActivityParam);
	}

	/**
	 * Rebuilds one row per route entry, each with a path segment drawing and its times. The from
	 * and to indices mark the travelled part of the route in the active colour.
	 */
	private void buildStopViews(CrwsTrains.CrwsTrainDataInfo trainInfo, int fromIndex, int toIndex, int offset) {
		// Out-of-range indices are clamped: from becomes the first stop and to the last. With 5
		// stops, toIndex -1 becomes 4.
		if (fromIndex < 0 || fromIndex >= trainInfo.getRoutes().size()) {
			fromIndex = 0;
		}
		if (toIndex < 0 || toIndex >= trainInfo.getRoutes().size()) {
			toIndex = trainInfo.getRoutes().size() - 1;
		}
		stopsContainer.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		int colorActive = android.support.v4.content.ContextCompat.getColor(this, R.color.colorAppPublicTransport);
		int colorInactive = getResources().getColor(R.color.path_segment_secondary);

		// true if any stop fails the departure time check; changes how times are formatted
		boolean anyStopNotToday = false;
		// One stop failing the today check is enough to change the time formatting flag for every
		// row, so all times in the list are formatted alike.
		for (CrwsTrains.CrwsTrainRouteInfo routeInfo : trainInfo.getRoutes()) {
			if (!TimeAndDistanceUtils.isToday(this, routeInfo.getDepTime(), routeInfo.getDepTimeRaw() == null)) {
				anyStopNotToday = true;
				break;
			}
		}

		for (int i = 0; i < trainInfo.getRoutes().size(); i++) {
			int topSegmentState;
			final int bottomSegmentState;
			CrwsTrains.CrwsTrainRouteInfo route = trainInfo.getRoutes().get(i);
			View stopView = inflater.inflate(R.layout.trip_detail_stop, stopsContainer, false);
			TrainPathSegmentView pathSegmentView = stopView.findViewById(R.id.path_segment);
			TextView stopNameView = stopView.findViewById(R.id.txt_stop);
			TextView timeView = stopView.findViewById(R.id.txt_time);
			// Segment states: 0 draws no segment (above the first stop, below the last), 1 is
			// inactive, 2 active. With 5 stops, from=1 and to=3, the top/bottom states are 0/1,
			// 1/2, 2/2, 2/1, 1/0.
			if (i == 0) {
				topSegmentState = 0;
			} else {
				topSegmentState = i > fromIndex && i <= toIndex ? 2 : 1;
			}
			bottomSegmentState = (i + 1) == trainInfo.getRoutes().size() ? 0 : (i < fromIndex || i >= toIndex ? 1 : 2);
			TrainPathSegmentView.PathSegmentState state = new TrainPathSegmentView.PathSegmentState(
					topSegmentState,
					bottomSegmentState,
					topSegmentState == 2 ? colorActive : colorInactive,
					(topSegmentState == 2 || bottomSegmentState == 2 || (i == fromIndex && i <= toIndex)) ? colorActive : colorInactive,
					bottomSegmentState == 2 ? colorActive : colorInactive);
			pathSegmentView.setState(state);

			StringBuilder timeText = new StringBuilder();
			// The time text is "arrival - departure", or just one of them, or empty. The arrival
			// takes the extra date flag only when the stop has no departure.
			if (route.getArrTimeRaw() != null) {
				timeText.append(TimeAndDistanceUtils.formatClockTime(this, route.getArrTimeRaw(), true, anyStopNotToday && (route.getDepTimeRaw() == null)));
			}
			if (route.getDepTimeRaw() != null) {
				if (timeText.length() > 0) {
					timeText.append(" - ");
				}
				timeText.append(TimeAndDistanceUtils.formatClockTime(this, route.getDepTimeRaw(), false, anyStopNotToday));
			}
			timeView.setText(timeText.toString());
			stopNameView.setText(CustomHtml.formatStationName(this, route.getStation().getName(), route.getFixedCodes()));
			stopsContainer.addView(stopView);
		}
	}

	/**
	 * Places the circle on the stop list for the current time moved back by the delay. A train 5
	 * minutes late at 10:20 is placed where the timetable puts it at 10:15.
	 */
	private void updatePositionMarker(final CrwsTrains.CrwsTrainDataInfo trainData, int offset) {
		final org.joda.time.DateTime now = new org.joda.time.DateTime().minusMinutes(offset == Integer.MIN_VALUE ? 0 : offset);
		int j = -1;
		// Finds the last stop reached whose next arrival is still ahead, or the final stop while
		// it has not departed yet. With arrivals 10:00, 10:10, 10:20 and a time of 10:15, j is 1.
		for (int i = 0; i < trainData.getRoutes().size(); i++) {
			CrwsTrains.CrwsTrainRouteInfo route = trainData.getRoutes().get(i);
			if (route.getArrTime().getMillis() <= now.getMillis()) {
				int index = i + 1;
				if (index >= trainData.getRoutes().size()) {
					if (route.getDepTime().getMillis() >= now.getMillis()) {
						j = i;
					}
				} else {
					CrwsTrains.CrwsTrainRouteInfo nextRoute = trainData.getRoutes().get(index);
					if (nextRoute.getArrTime().getMillis() > now.getMillis()) {
						j = i;
					}
				}
			}
		}
		if (j >= 0) {
			final int stopIndex = j;
			final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

				// Works in pixels, so it needs measured rows. Child indices match route indices
				// because buildStopViews adds one row per route entry in order.
				@Override
				public void onGlobalLayout() {
					View child1 = stopsContainer.getChildAt(stopIndex);
					if (child1 != null) {
						org.joda.time.base.BaseDateTime depTime = trainData.getRoutes().get(stopIndex).getDepTime();
						// The circle stays at the stop's centre at the final stop, while the train
						// waits there, or when the departure is not before the next arrival. The
						// last case also keeps the division below from getting a zero or negative
						// span.
						if (stopIndex == trainData.getRoutes().size() - 1 || depTime.getMillis() >= now.getMillis() || depTime.getMillis() >= trainData.getRoutes().get(stopIndex + 1).getArrTime().getMillis()) {
							positionCircleView.setPositionAndColor(child1.getTop() + child1.getHeight() / 2, trainData.getInfo().getColor());
						} else {
							View child2 = stopsContainer.getChildAt(stopIndex + 1);
							if (child2 != null) {
								// Linear progress between departure and next arrival. Departing
								// 10:10, arriving 10:20, at 10:15 gives 0.5, halfway between the
								// two row centres.
								float fraction = (float) (now.getMillis() - depTime.getMillis()) / (trainData.getRoutes().get(stopIndex + 1).getArrTime().getMillis() - depTime.getMillis());
								int top = child1.getTop() + child1.getHeight() / 2;
								int bottom = child2.getTop() + child2.getHeight() / 2;
								positionCircleView.setPositionAndColor(top + (int) (fraction * (bottom - top)), trainData.getInfo().getColor());
							}
						}
					}
				}
			};
			View child1 = stopsContainer.getChildAt(j);
			// A row with height zero has not been laid out yet, so the placement waits for the
			// container's next layout.
			if (child1 != null && child1.getHeight() > 0) {
				listener.onGlobalLayout();
			} else {
				ViewUtils.runOnceOnGlobalLayout(stopsContainer, listener);
			}
		} else {
			// No matching stop, before the first arrival or after the final departure, hides the
			// circle with the MIN_VALUE position.
			this.positionCircleView.setPositionAndColor(Integer.MIN_VALUE, 0);
		}
	}

	private void showRestrictions(CrwsTrains.CrwsTrainDataInfo trainInfo) {
		int firstIndex = rootContent.indexOfChild(trafficRestrictionsText);
		// Views left between the restrictions title and notesDivider by an earlier update are
		// removed first, also when this update has none, so repeated updates don't pile up or keep
		// notes. This relies on the title coming before notesDivider in rootContent.
		rootContent.removeViews(firstIndex + 1, rootContent.indexOfChild(notesDivider) - firstIndex - 1);
		if (trainInfo.getRestrictions().size() > 0) {
			trafficRestrictionsText.setVisibility(View.VISIBLE);
			trafficRestrictionsDivider.setVisibility(View.VISIBLE);
			for (int i = 0; i < trainInfo.getRestrictions().size(); i++) {
				final CrwsRestrictions.CrwsRestriction restriction = trainInfo.getRestrictions().get(i);
				if (i > 0) {
					// Dividers and notes are inserted just before notesDivider, so restrictions
					// stay between their title and the notes block.
					addDivider(true, rootContent.indexOfChild(notesDivider));
				}
				final String linkURL = restriction.getUrl(globalContext);
				// Restrictions without a link are plain notes. Ones with a link are shown as a
				// link, made clickable and open the URL in a viewer.
				if (TextUtils.isEmpty(linkURL)) {
					addNoteView(R.drawable.ic_publictransport_dot_red,
							CustomHtml.fromHtml(this, restriction.getDescription(globalContext)), rootContent.indexOfChild(notesDivider));
				} else {
					TrainNoteLayout trainNoteLayout = addNoteView(R.drawable.ic_publictransport_dot_red,
							CustomHtml.fromHtml(this, CustomHtml.formatLink(restriction.getDescription(globalContext))), rootContent
									.indexOfChild(notesDivider));
					trainNoteLayout.setClickable(true);
					trainNoteLayout.setFocusable(true);
					ViewUtils.setBackground(trainNoteLayout, R.drawable.list_selector_holo_light);
					trainNoteLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(TrainActivity.this, R.string.err_unknown_error, Toast.LENGTH_LONG).show();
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
	 * Shows the transport icon and the formatted train name. A resource of 0 means no icon, and
	 * INVISIBLE keeps its space so the name does not move.
	 */
	private void showTrainHeader(CrwsTrains.CrwsTrainDataInfo trainInfo) {
		int imgRes = AppUtils.getTransportIcon(trainInfo.getInfo().getId());
		if (imgRes != 0) {
			vehicleIcon.setVisibility(View.VISIBLE);
			vehicleIcon.setImageResource(imgRes);
		} else {
			vehicleIcon.setVisibility(View.INVISIBLE);
		}
		vehicleName.setText(CustomHtml.formatTrainName(this, trainInfo.getInfo().getName(), trainInfo.getInfo().getTypeName()));
	}

	/**
	 * Uses the same rule as getDelayMinutes: exactly one position core, and here a non-empty
	 * position. Anything else hides the last station row and its divider.
	 */
	private void showLastStation(CrwsDelay.CrwsTrainPositionInfo positionInfo) {
		if (positionInfo != null && positionInfo.getCores().size() == 1) {
			String lastStation = positionInfo.getCores().get(0).getPosition();
			if (!TextUtils.isEmpty(lastStation)) {
				lastStationDivider.setVisibility(View.VISIBLE);
				lastStationButton.setVisibility(View.VISIBLE);
				lastStationText.setText(lastStation);
				return;
			}
		}
		lastStationDivider.setVisibility(View.GONE);
		lastStationButton.setVisibility(View.GONE);
	}

	/**
	 * Notes are the last block of rootContent, so every view after the notes title is removed
	 * before rebuilding. This also runs when there are no remarks.
	 */
	private void showRemarks(CrwsTrains.CrwsTrainDataInfo trainInfo) {
		int firstIndex = rootContent.indexOfChild(notesText);
		rootContent.removeViews(firstIndex + 1, rootContent.getChildCount() - firstIndex - 1);
		if (trainInfo.getRemarks().getRemarks().size() > 0) {
			notesDivider.setVisibility(View.VISIBLE);
			notesText.setVisibility(View.VISIBLE);

			ArrayList<String> notes = new ArrayList<String>();
			for (CrwsTrains.CrwsRemarkInfo remark : trainInfo.getRemarks().getRemarks()) {
				// Only remarks whose type shares a bit with the mask are shown. With type bit 2
				// set, text containing '|' is split into separate notes, so "A|B" gives two notes.
				if ((remark.getType() & 0x11ff) != 0) {
					if ((remark.getType() & 2) != 0 && remark.getText().contains("|")) {
						Collections.addAll(notes, remark.getText().split("\\|"));
					} else {
						notes.add(remark.getText());

					}
				}
			}

			for (int i = 0; i < notes.size(); i++) {
				if (i > 0) {
					addDivider(true, rootContent.getChildCount());
				}
				String content = notes.get(i);
				// Each {text} pair is replaced by its formatted form, scanning left to right. A
				// '{' with no '}' after it is left as it is.
				for (int j = -1; (j = content.indexOf('{', j + 1)) >= 0;) {
					int k = content.indexOf('}', j + 1);
					if (k > j) {
						content = content.substring(0, j) + CustomHtml.formatBraced(content.substring(j + 1, k)) + content.substring(k + 1);
						j = k + 1;
					}
				}
				// The same replacement for text between guillemets, using the quoted format.
				for (int j = -1; (j = content.indexOf('\u00AB', j + 1)) >= 0;) {
					int k = content.indexOf('\u00BB', j + 1);
					if (k > j) {
						content = content.substring(0, j) + CustomHtml.formatQuoted(content.substring(j + 1, k)) + content.substring(k + 1);
						j = k + 1;
					}
				}
				// Each note is appended at the end of rootContent, after any divider added for it.
				addNoteView(R.drawable.ic_publictransport_dot, CustomHtml.fromHtml(this, content), rootContent.getChildCount());
			}
		} else {
			notesDivider.setVisibility(View.GONE);
			notesText.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates with rootContent as the parent but does not attach, which gives margin layout
	 * params. useMargin indents the divider by the large column width.
	 */
	private void addDivider(boolean useMargin, int index) {
		View divider = this.getLayoutInflater().inflate(R.layout.divider_hor_thin, this.rootContent, false);
		if (useMargin) {
			((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin = this.getResources().getDimensionPixelOffset(R.dimen.column_width_large);
		}
		this.rootContent.addView(divider, index);
	}

	/**
	 * Inflates a note row, sets its icon and rich text, inserts it at the given child index and
	 * returns it so the caller can make it clickable.
	 */
	private TrainNoteLayout addNoteView(int icon, CharSequence html, int index) {
		TrainNoteLayout noteLayout = (TrainNoteLayout) this.getLayoutInflater().inflate(R.layout.detail_note, this.rootContent, false);
		noteLayout.setIcon(icon);
		noteLayout.setText(html);
		this.rootContent.addView(noteLayout, index);
		return noteLayout;
	}
}
