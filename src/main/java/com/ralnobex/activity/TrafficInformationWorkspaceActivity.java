/*
 * Shows road closures, roadworks and traffic incidents on a Google map, with a bottom sheet that
 * switches between a summary (workspace id 100), the selected item's details (101) and a legend
 * (104). onCreate builds the toolbar and sheets and asks for the map; onMapReady styles it and
 * calls loadData(false), whose DataManager callback runs applyData, which starts polling after the
 * first load and redraws everything on each poll. Every marker and polyline is tagged with its
 * item's id and kept in one of four maps, so a tap maps back to the item through findInfo.
 * Selecting an item redraws its markers highlighted, and restoreSelectedInfo redraws them plain;
 * sheet changes are split around 200 ms delays.
 */
package com.ralnobex.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.Detour;
import com.ralnobex.model.Point;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.model.TrafficInformationObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetTrafficInformationContent;
import com.ralnobex.view.BottomSheetTrafficInformationHeader;
import com.ralnobex.view.BottomSheetTrafficInformationWorkspaceContent;

import timber.log.Timber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Traffic Information Workspace
 */

public class TrafficInformationWorkspaceActivity extends WorkspaceActivity
		implements OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnPolylineClickListener,
		WorkspaceActivity.IPollingListener {

	/**
	 * Both hold this instance: context feeds network and colour lookups, and activity is checked
	 * for isFinishing in the load callback and registered as the polling listener.
	 */
	private Context context;
	private TrafficInformationWorkspaceActivity activity;
	/**
	 * Created in onCreate, so its delayed runnables run on the main thread; every sheet change and
	 * camera move below goes through it.
	 */
	private Handler handler;

	/**
	 * Markery
	 */
	private HashMap<Marker, TrafficInformation> trafficInformationMarkers;
	/**
	 * Each marker carries its item's id as its tag, which removeMarkers matches on and tap
	 * handlers pass to selectInfo. A polling applyData empties all four maps along with the map
	 * objects.
	 */
	private HashMap<Marker, Roadwork> roadworkMarkers;
	private HashMap<Marker, Closure> closureMarkers;
	/**
	 * Holds both closure paths and detour lines. removeMarkers never looks at it, so selecting or
	 * restoring an item leaves lines on the map; only a polling applyData removes them.
	 */
	private HashMap<Polyline, Closure> closurePolylines;

	private DataManager dataManager;

	/**
	 * Overwritten by each icon creation as the intrinsic size plus iconPadding.
	 */
	private int iconWidth;
	private int iconHeight;
	private int iconPadding;

	/**
	 * Set on every selectInfo call, even with a null id, so the legend listener can tell a hide
	 * caused by a fresh tap from one the user made.
	 */
	private long lastSelectionTime = 0;

	/**
	 * The latest valid data; applyData replaces all three on each load, and findInfo, zoom-out and
	 * the summary sheet read them.
	 */
	private RoadworksObject roadworksObject;
	private TrafficInformationObject trafficInformationObject;
	private ClosuresObject closuresObject;

	/**
	 * Bottomsheet
	 */
	private LinearLayout headerView;
	private BottomSheetTrafficInformationWorkspaceContent contentView;
	private LinearLayout legendView;
	/**
	 * Inflated once in onCreate and refilled with setupData on each new selection rather than
	 * rebuilt.
	 */
	private BottomSheetTrafficInformationHeader markerHeader;
	private BottomSheetTrafficInformationContent markerContent;

	// Returns to the workspace sheet when the marker sheet (101) or the legend (104) reaches state 200
	private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {

		@Override
		public void onStateChanged(int workspaceId, int newState) {
			if (workspaceId == 101) {
				if (newState == BS_STATE_HIDDEN) {
					showWorkspaceSheet();
				}
			} else if (workspaceId == 104) {
				if (newState == BS_STATE_HIDDEN) {
					// A hide within a second of a tap is ignored, because the tap is already
					// opening the marker sheet. Example: tap at 5000 ms, legend hidden at 5600 ms,
					// 5000 + 1000 = 6000 is not below 5600, so the summary is not shown.
					if (lastSelectionTime + 1000 < System.currentTimeMillis()) {
						showWorkspaceSheet();
					}
				}
			}
		}
	};

	/**
	 * Given to markerHeader on each new selection; its close action only hides the sheet.
	 */
	BottomSheetTrafficInformationHeader.IBottomSheetCallbacks headerCallbacks = new BottomSheetTrafficInformationHeader.IBottomSheetCallbacks() {

		@Override
		public void onClose() {
			hideBottomSheet();
		}
	};

	/**
	 * Selected info
	 */
	private ClosureRoadworkTrafficInfo selectedInfo;

	/**
	 * Reverses a selection: the item's highlighted markers are removed and drawn again unselected.
	 * A closure is redrawn without paths because its original lines were never removed. With no
	 * map yet, selectedInfo is kept and nothing changes.
	 */
	private void restoreSelectedInfo() {
		if (selectedInfo != null) {
			if (getMap() != null) {
				removeMarkers(selectedInfo);

				if (selectedInfo instanceof Closure) {
					addClosure((Closure) selectedInfo, false, false);
				} else if (selectedInfo instanceof Roadwork) {
					addRoadwork((Roadwork) selectedInfo, false);
				} else {
					addTrafficInformation((TrafficInformation) selectedInfo, false);
				}

				selectedInfo = null;
			}
		}
	}

	/**
	 * Icon for a closure with a single point; a null return means addClosure draws no marker for
	 * it.
	 */
	private VectorDrawableCompat createRestrictionIcon() {
		VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.marker_restriction, null);
		if (drawable != null) {
			iconHeight = drawable.getIntrinsicHeight();
			iconWidth = drawable.getIntrinsicWidth();

			// Bounds begin at the padding offset while width and height stay intrinsic; the stored
			// size then grows by the padding.
			drawable.setBounds(iconPadding, iconPadding, iconWidth, iconHeight);
			iconHeight = iconHeight + iconPadding;
			iconWidth = iconWidth + iconPadding;

			return drawable;
		} else {
			return null;
		}
	}

	/**
	 * The summary content starts with no data until the first load fills it. The sheet opens as
	 * workspace 100 without a change listener; one is scheduled only when a sheet is shown again
	 * later.
	 */
	private void inflateBottomSheetViews() {
		headerView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_traffic_information_workspace_header, null);
		contentView = (BottomSheetTrafficInformationWorkspaceContent) getInflater().inflate(R.layout.layout_bts_traffic_information_workspace_content, null);
		contentView.setupData(null, null, null);
		legendView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_traffic_information_legend, null);

		// The legend's own close button only hides the sheet; the listener registered by
		// showLegend decides what appears next.
		LinearLayout closeButton = legendView.findViewById(R.id.ll_bts_traffic_information__close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideBottomSheet();
			}
		});

		showContent(headerView, contentView, 100, null);
	}

	/**
	 * The highlight is dropped before the legend opens, and the new content waits 200 ms for the
	 * hide to start. Unlike the summary, the legend can be collapsed.
	 */
	private void showLegend() {
		hideBottomSheet();
		restoreSelectedInfo();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showContent(legendView, null, 104, null);
				resetBottomSheet();
				scheduleBottomSheetListener(bottomSheetChangeListener);
				setCollapsible(true);
			}
		}, 200);
	}

	/**
	 * Called from selectInfo when another sheet is open; it keeps the current selection, which
	 * selectInfo has just made.
	 */
	private void showMarkerSheet() {
		hideBottomSheet();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showContent(markerHeader, markerContent, 101, null);
				resetBottomSheet();
				scheduleBottomSheetListener(bottomSheetChangeListener);
				setCollapsible(true);
			}
		}, 200);
	}

	/**
	 * Content is swapped at once, while reset, listener and non-collapsible mode wait 200 ms, so
	 * the summary sheet stays open rather than collapsing away.
	 */
	private void showWorkspaceSheet() {
		hideBottomSheet();
		restoreSelectedInfo();
		showContent(headerView, contentView, 100, null);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetBottomSheet();
				scheduleBottomSheetListener(bottomSheetChangeListener);
				setCollapsible(false);
			}
		}, 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_information_workspace);
		// The map layout must exist before the fragment lookup at the end of this method.
		addMapLayout(true);
		setRefreshColors(R.color.colorAppTrafficInformation, R.color.colorAppTrafficInformation);

		context = this;
		activity = this;
		handler = new Handler();

		// These collections must exist before any marker is drawn, which can start as soon as
		// onMapReady runs.
		trafficInformationMarkers = new HashMap<>();
		closureMarkers = new HashMap<>();
		roadworkMarkers = new HashMap<>();
		closurePolylines = new HashMap<>();
		// Shared instance, so a load it is running can outlive this screen; onDestroy cancels it
		// and onStart checks it.
		dataManager = DataManager.getInstance();

		/**
		 * Marker header a content
		 */
		markerHeader = (BottomSheetTrafficInformationHeader)
				getInflater().inflate(R.layout.layout_bts_traffic_information_marker_header, null);

		markerContent = (BottomSheetTrafficInformationContent)
				getInflater().inflate(R.layout.layout_bts_traffic_information_marker_content, null);

		/**
		 * Dot pattern, not applied anywhere
		 */
		List<PatternItem> pattern = Arrays.<PatternItem>asList(
				new Dot(), new Gap(6.0F));

		/**
		 * Toolbar
		 */
		setupToolbar(
				R.drawable.ic_back_icon_black, true,
				R.drawable.ic_workspace_tile_traffic_information, getString(R.string.title_traffic_information_workspace),
				R.color.colorAppBlack,
				R.drawable.ic_dashboard_icon_info_black, true,
				R.drawable.ic_workspace_btn_center_black, true,
				R.drawable.ic_workspace_btn_zoomout_black, true,
				new IWorkspaceToolbarClickListener() {
					@Override
					public void onMyLocationClick() {
						// Centring on the user also drops any highlight, as zoom-out does.
						moveToCurrentLocation(17.0F);
						restoreSelectedInfo();
					}

					@Override
					public void onInfoClick() {
						// Toggles: the info button closes the legend when it is open and opens it
						// otherwise.
						if (getWorkspaceId() == 104) {
							showWorkspaceSheet();
						} else {
							showLegend();
						}
					}

					@Override
					public void onZoomOutClick() {
						restoreSelectedInfo();

						if (getMap() != null) {
							// Fits the camera to every item with a valid position and 20 px
							// padding, or falls back to zoom 11 on the centre. applyData also
							// triggers this by clicking the button after each non-polling load.
							LatLngBounds bounds = computeBounds(
									closuresObject != null ? closuresObject.getClosures() : null,
									roadworksObject != null ? roadworksObject.getRoadworks() : null,
									trafficInformationObject != null ? trafficInformationObject.getTrafficInformations() : null);

							if (bounds != null) {
								zoomToBounds(bounds, 20);
							} else {
								zoomToCenter(11.0F);
							}
						}
					}
				});

		/**
		 * Bottom sheet
		 */
		inflateBottomSheetViews();

		/**
		 * Google map fragment
		 */
		SupportMapFragment mapFragment = (SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		// The map arrives through onMapReady, which starts the first data load, so no marker code
		// runs before this setup is done.
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		if (dataManager != null) {
			// Stops any running traffic-events load so its callback does not come back to a
			// destroyed screen.
			dataManager.cancelTrafficEvents();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (dataManager != null) {
			if (dataManager.isTrafficEventsRunning()) {
				startPolling();
			}
		}
	}

	@Override
	public void onStop() {
		// No polling happens while the screen is hidden; onStart decides whether to resume.
		stopPolling();
		super.onStop();
	}

	/**
	 * Maps a closure reason or area string to its legend drawable. "None", a missing type or one
	 * not listed gives no icon and hence no marker. Sizing follows createRestrictionIcon.
	 */
	private VectorDrawableCompat createLegendIcon(String type) {
		VectorDrawableCompat drawable = null;
		int resourceId = 0;

		if (type == null) {
			return null;
		}
		switch (type) {
			case "None":
				return null;

			case "OneWay":
				resourceId = R.drawable.ic_legend_icon_closure_oneway;
				break;

			case "TwoWay":
				resourceId = R.drawable.ic_legend_icon_closure_twoway;
				break;

			case "Over35":
				resourceId = R.drawable.ic_legend_icon_closure_35t;
				break;

			case "Over60":
				resourceId = R.drawable.ic_legend_icon_closure_60t;
				break;

			case "Over75":
				resourceId = R.drawable.ic_legend_icon_closure_75t;
				break;

			case "Over125":
				resourceId = R.drawable.ic_legend_icon_closure_125t;
				break;

			case "Water":
				resourceId = R.drawable.ic_legend_icon_closure_water;
				break;

			case "Danger":
				resourceId = R.drawable.ic_legend_icon_closure_danger;
				break;

			default:
				return null;
		}

		drawable = VectorDrawableCompat.create(getResources(), resourceId, null);

		if (drawable != null) {
			iconHeight = drawable.getIntrinsicHeight();
			iconWidth = drawable.getIntrinsicWidth();

			drawable.setBounds(iconPadding, iconPadding, iconWidth, iconHeight);
			iconHeight = iconHeight + iconPadding;
			iconWidth = iconWidth + iconPadding;

			return drawable;
		} else {
			return null;
		}
	}

	/**
	 * Starts this screen; it takes no extras, because all data comes from DataManager.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, TrafficInformationWorkspaceActivity.class);
	}

	@Override
	public void onPoll() {
		loadData(true);
	}

	/**
	 * Download data
	 */
	private void loadData(final boolean isPolling) {
		if (Utils.isNetworkAvailable(context)) {
			// The refresh indicator and the no-connection dialog are shown only for a call with
			// isPolling false; polling calls pass true and fail silently.
			if (!isPolling) {
				getSwipeRefreshLayout().setRefreshing(true);
			}

			// The callback's quiet flag, not isPolling, becomes applyData's polling mode, so the
			// DataManager decides whether the map is cleared first; the cached flag is ignored.
			dataManager.loadTrafficEvents(isPolling, (data, quiet, cached) -> {

				// A load finishing after the user left is dropped, so nothing is drawn or shown on
				// a closing screen.
				if (activity.isFinishing()) {
					return;
				}

				applyData(data, quiet);
			});
		} else {
			if (!isPolling) {
				getSwipeRefreshLayout().setRefreshing(false);
				showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map does not run its default handling of
		// centring and opening an info window; selectInfo moves the camera itself.
		selectInfo((String) marker.getTag());
		return true;
	}

	/**
	 * Finds markers by id tag in all three marker maps, so both end markers of a closure go.
	 * Removal goes through the iterator to avoid a ConcurrentModificationException, and each
	 * marker leaves both the map and its collection. Polylines are left alone.
	 */
	private void removeMarkers(ClosureRoadworkTrafficInfo info) {
		Iterator<Marker> iterator = trafficInformationMarkers.keySet().iterator();
		while (iterator.hasNext()) {
			Marker marker = iterator.next();
			if (info.getId().equals(marker.getTag())) {
				marker.remove();
				iterator.remove();
			}
		}

		iterator = roadworkMarkers.keySet().iterator();
		while (iterator.hasNext()) {
			Marker marker = iterator.next();
			if (info.getId().equals(marker.getTag())) {
				marker.remove();
				iterator.remove();
			}
		}

		iterator = closureMarkers.keySet().iterator();
		while (iterator.hasNext()) {
			Marker marker = iterator.next();
			if (info.getId().equals(marker.getTag())) {
				marker.remove();
				iterator.remove();
			}
		}
	}

	@Override
	public void onPolylineClick(Polyline polyline) {
		// Closure paths and detours carry the closure's id, so tapping a line selects its closure
		// just as tapping its marker does.
		selectInfo((String) polyline.getTag());
	}

	/**
	 * Opens an item by its data object: it looks only in the marker map of the item's type, zooms
	 * to 17 on the first match and selects it. An item with no drawn marker, such as a closure
	 * whose reason gives no icon, gets no camera move and no selection.
	 */
	public void focusInfo(ClosureRoadworkTrafficInfo info) {
		if (info == null) {
			return;
		}

		if (info instanceof Closure) {
			for (Map.Entry<Marker, Closure> entry :
					closureMarkers.entrySet()) {

				if (info.getId().equals(entry.getValue().getId())) {
					Marker marker = entry.getKey();
					animateCameraTo(marker.getPosition(), 17.0F);
					selectInfo((String) marker.getTag());
					break;
				}
			}
		} else if (info instanceof Roadwork) {
			for (Map.Entry<Marker, Roadwork> entry :
					roadworkMarkers.entrySet()) {

				if (info.getId().equals(entry.getValue().getId())) {
					Marker marker = entry.getKey();
					animateCameraTo(marker.getPosition(), 17.0F);
					selectInfo((String) marker.getTag());
					break;
				}
			}
		} else {
			for (Map.Entry<Marker, TrafficInformation> entry :
					trafficInformationMarkers.entrySet()) {

				if (info.getId().equals(entry.getValue().getId())) {
					Marker marker = entry.getKey();
					animateCameraTo(marker.getPosition(), 17.0F);
					selectInfo((String) marker.getTag());
					break;
				}
			}
		}
	}

	/**
	 * Positions that fail Utils.isValidLocation are skipped. The move runs 200 ms later, after
	 * sheet changes that are posted with the same delay.
	 */
	private void moveCameraTo(final double latitude, final double longitude) {
		if (Utils.isValidLocation(latitude, longitude)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setCameraTarget(new LatLng(latitude, longitude));
				}
			}, 200);
		}
	}

	/**
	 * Tapping a new item redraws its markers highlighted and loads the marker sheet. Tapping the
	 * selected item again skips all of that and only centres the camera once more.
	 */
	public void selectInfo(String id) {
		lastSelectionTime = System.currentTimeMillis();
		if (id == null) {
			return;
		}

		if (selectedInfo == null || !selectedInfo.getId().equals(id)) {

			restoreSelectedInfo();
			selectedInfo = findInfo(id);
			// The plain markers must go before the highlighted ones are added, or the item would
			// show twice.
			removeMarkers(selectedInfo);

			if (selectedInfo instanceof Closure) {
				addClosure((Closure) selectedInfo, true, false);
			} else if (selectedInfo instanceof Roadwork) {
				addRoadwork((Roadwork) selectedInfo, true);
			} else {
				addTrafficInformation((TrafficInformation) selectedInfo, true);
			}

			if (markerHeader == null) {
				markerHeader = (BottomSheetTrafficInformationHeader)
						getInflater().inflate(R.layout.layout_bts_traffic_information_marker_header, null);
			}

			if (markerContent == null) {
				markerContent = (BottomSheetTrafficInformationContent)
						getInflater().inflate(R.layout.layout_bts_traffic_information_marker_content, null);
			}

			// The new content is set and collapsed before the views are filled; the filled header
			// is then measured for peek height when the marker sheet is already open.
			showContent(markerHeader, markerContent, 101, bottomSheetChangeListener);
			collapseBottomSheet();
			setCollapsible(true);

			markerHeader.setupData(selectedInfo);
			markerHeader.setupCallbacks(headerCallbacks);
			markerContent.setupData(selectedInfo);

			// From another sheet, showMarkerSheet hides it and shows the marker sheet 200 ms
			// later. When the marker sheet is already open, only the peek height is recalculated
			// for the new header.
			if (getWorkspaceId() != 101) {
				showMarkerSheet();
			} else {
				evaluatePeekHeight(markerHeader);
				resetBottomSheet();
			}
		}

		if (selectedInfo instanceof Closure) {
			List<Point> points = ((Closure) selectedInfo).getPoints();
			// One point centres on that point. Several points centre on a point taken from the
			// bounds of the valid points only, and with none valid the camera stays. An empty or
			// missing list passes an invalid pair that moveCameraTo ignores.
			if (points != null && points.size() >= 1) {
				if (points.size() == 1) {
					moveCameraTo(points.get(0).getLatitude(), points.get(0).getLongitude());
				} else {
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					boolean included = false;

					for (Point p : points) {
						if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
							builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
							included = true;
						}
					}

					if (included) {
						LatLngBounds bounds = builder.build();
						LatLng point = bounds.southwest;
						moveCameraTo(point.latitude, point.longitude);
					}
				}
			} else {
				moveCameraTo(Double.MIN_VALUE, Double.MIN_VALUE);
			}
		} else if (selectedInfo instanceof Roadwork) {
			moveCameraTo(((Roadwork) selectedInfo).getLat(), ((Roadwork) selectedInfo).getLng());
		} else {
			moveCameraTo(((TrafficInformation) selectedInfo).getLatitude(), ((TrafficInformation) selectedInfo).getLongitude());
		}
	}

	/**
	 * Looks through closures, then roadworks, then traffic information, and returns the first id
	 * match, so an id found in two lists resolves to the earlier type. Returns null when nothing
	 * matches or no data has loaded.
	 */
	private ClosureRoadworkTrafficInfo findInfo(String id) {
		if (closuresObject != null && closuresObject.getClosures() != null) {
			for (Closure i : closuresObject.getClosures()) {
				if (id.equals(i.getId())) {
					return i;
				}
			}
		}

		if (roadworksObject != null && roadworksObject.getRoadworks() != null) {
			for (Roadwork i : roadworksObject.getRoadworks()) {
				if (id.equals(i.getId())) {
					return i;
				}
			}
		}

		if (trafficInformationObject != null && trafficInformationObject.getTrafficInformations() != null) {
			for (TrafficInformation i : trafficInformationObject.getTrafficInformations()) {
				if (id.equals(i.getId())) {
					return i;
				}
			}
		}

		return null;
	}

	/**
	 * Gathers every valid position: closure points, detour path points, roadworks and traffic
	 * information. Returns null when none are valid, and zoom-out then falls back to a fixed zoom.
	 */
	private LatLngBounds computeBounds(List<Closure> closures, List<Roadwork> roadworks, List<TrafficInformation> trafficInformations) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean found = false;

		// Closures points
		if (closures != null && closures.size() > 0) {
			for (Closure closure : closures) {
				if (closure.getPoints() != null && closure.getPoints().size() > 0) {
					for (Point p : closure.getPoints()) {
						if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
							builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
							found = true;
						}
					}
				}

				if (closure.getDetours() != null && closure.getDetours().size() > 0) {
					for (Detour detour : closure.getDetours()) {
						if (detour.getPath() != null && detour.getPath().size() > 0) {
							for (Point p : detour.getPath()) {
								if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
									builder.include(new LatLng(p.getLatitude(), p.getLongitude()));
									found = true;
								}
							}
						}
					}
				}
			}
		}

		// Roadworks points
		if (roadworks != null && roadworks.size() > 0) {
			for (Roadwork roadwork : roadworks) {
				if (Utils.isValidLocation(roadwork.getLat(), roadwork.getLng())) {
					builder.include(new LatLng(roadwork.getLat(), roadwork.getLng()));
					found = true;
				}
			}
		}

		if (trafficInformations != null && trafficInformations.size() > 0) {
			for (TrafficInformation traffic : trafficInformations) {
				if (Utils.isValidLocation(traffic.getLatitude(), traffic.getLongitude())) {
					builder.include(new LatLng(traffic.getLatitude(), traffic.getLongitude()));
					found = true;
				}
			}
		}

		if (found) {
			return builder.build();
		} else {
			return null;
		}
	}

	/**
	 * isPolling is the DataManager's quiet flag. On valid data, a polling call first removes every
	 * marker and line, while a first load starts polling instead. Both then replace the stored
	 * data and redraw everything, keeping the highlight on any item whose id still matches the
	 * selection.
	 */
	private void applyData(TrafficEventsObject data, final boolean isPolling) {
		if (data != null && data.isValid()) {

			// Clear map
			if (isPolling) {
				for (Marker marker : trafficInformationMarkers.keySet()) {
					marker.remove();
				}

				for (Marker marker : roadworkMarkers.keySet()) {
					marker.remove();
				}

				for (Marker marker : closureMarkers.keySet()) {
					marker.remove();
				}

				for (Polyline polyline : closurePolylines.keySet()) {
					polyline.remove();
				}

				trafficInformationMarkers.clear();
				roadworkMarkers.clear();
				closureMarkers.clear();
				closurePolylines.clear();
			} else {
				// The first successful load sets this screen as the polling listener and starts
				// polling; later polls come back through onPoll.
				setPollingListener(activity);
				startPolling();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The collapsed summary sheet is made non-collapsible, as
						// showWorkspaceSheet does.
						collapseBottomSheet();
						setCollapsible(false);
					}
				}, 200);
			}

			// Markers
			trafficInformationObject = data.getTrafficInformationObject();
			closuresObject = data.getClosuresObject();
			roadworksObject = data.getRoadworksObject();

			// Closures
			if (closuresObject != null && closuresObject.getClosures() != null && closuresObject.getClosures().size() > 0) {
				for (Closure closure : closuresObject.getClosures()) {
					boolean selected = false;

					if (closure.getId() != null) {
						// The match is by id, because the reloaded item is a new object; this
						// keeps the selected item highlighted across polls.
						if (selectedInfo != null && selectedInfo.getId().equals(closure.getId())) {
							selected = true;
						}
					}

					// Full loads draw closure paths and detours; only selection changes redraw
					// without them.
					addClosure(closure, selected, true);
				}
			}

			// Roadworks
			if (roadworksObject != null && roadworksObject.getRoadworks() != null && roadworksObject.getRoadworks().size() > 0) {
				for (Roadwork roadwork : roadworksObject.getRoadworks()) {
					boolean selected = false;

					if (roadwork.getId() != null) {
						if (selectedInfo != null && selectedInfo.getId().equals(roadwork.getId())) {
							selected = true;
						}
					}

					addRoadwork(roadwork, selected);
				}
			}

			// Accidents
			if (trafficInformationObject != null && trafficInformationObject.getTrafficInformations() != null
					&& trafficInformationObject.getTrafficInformations().size() > 0) {
				for (TrafficInformation traffic : trafficInformationObject.getTrafficInformations()) {
					boolean selected = false;

					if (traffic.getId() != null) {
						if (selectedInfo != null && selectedInfo.getId().equals(traffic.getId())) {
							selected = true;
						}
					}

					addTrafficInformation(traffic, selected);
				}
			}

			// The summary sheet receives the same three objects the map was drawn from.
			contentView.setupData(trafficInformationObject, closuresObject, roadworksObject);
		} else {
			if (!isPolling) {
				// Missing or invalid data raises a dialog only on a user-visible load; polls fail
				// silently and keep the old map.
				showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
			}
		}

		// After any non-polling load, valid or not, the spinner stops 400 ms later and the camera
		// fits all items by clicking the zoom-out button.
		if (!isPolling) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(false);
					getZoomOutButton().performClick();
				}
			}, 400);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);

		// A missing style resource is logged and the default map style is kept, so loading still
		// continues.
		try {
			googleMap.setMapStyle(
					MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
		} catch (Resources.NotFoundException ex) {
			Timber.e(ex);
		}

		// Listeners are set before the first load, so markers can be tapped as soon as they are
		// drawn.
		getMap().setOnMarkerClickListener(this);
		getMap().setOnPolylineClickListener(this);

		loadData(false);
	}

	/**
	 * A single-point closure gets one restriction marker. With two or more points, the first point
	 * gets the reason icon, the last gets the area icon, and, when withPath is set, a polyline
	 * runs through every point. Example: three points, reason "OneWay", area "None": a
	 * three-vertex line and a single marker at the first point.
	 */
	private void addClosure(Closure closure, boolean selected, boolean withPath) {
		MarkerOptions firstPointOptions = null;
		MarkerOptions lastPointOptions = null;
		PolylineOptions polylineOptions = null;

		if (closure != null) {

			if (closure.getPoints() != null && closure.getPoints().size() > 0) {
				// Restriction
				if (closure.getPoints().size() == 1) {

					Point p = closure.getPoints().get(0);
					VectorDrawableCompat drawable = createRestrictionIcon();
					if (drawable != null) {
						firstPointOptions = createMarkerOptions(
								new MarkerOptionsProperty(drawable, null, new LatLng(p.getLatitude(), p.getLongitude()),
										R.color.colorAppWhite, R.color.colorAppClosures, R.color.colorAppWhite, R.color.colorAppClosures, selected,
										getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
										-1),
								false);
						firstPointOptions.title(closure.getId());
					}
				} else {
					if (withPath) {
						polylineOptions = new PolylineOptions();
					}

					// Point 0 and the last point are handled by separate checks, and with two or
					// more points they are always different points.
					for (int i = 0; i < closure.getPoints().size(); i++) {
						Point p = closure.getPoints().get(i);

						if (i == 0) {
							VectorDrawableCompat drawable = createLegendIcon(closure.getReason());
							if (drawable != null) {
								firstPointOptions = createMarkerOptions(
										new MarkerOptionsProperty(drawable, null, new LatLng(p.getLatitude(), p.getLongitude()),
												R.color.colorAppWhite, R.color.colorAppClosures, R.color.colorAppWhite, Integer.MIN_VALUE, selected,
												getResources().getDimension(R.dimen.marker_background_padding),
												-1),
										false);
								firstPointOptions.title(closure.getId());
							}
						}

						if (withPath) {
							polylineOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
						}

						if (i == closure.getPoints().size() - 1) {
							VectorDrawableCompat drawable = createLegendIcon(closure.getArea());
							if (drawable != null) {
								lastPointOptions = createMarkerOptions(
										new MarkerOptionsProperty(drawable, null, new LatLng(p.getLatitude(), p.getLongitude()),
												R.color.colorAppWhite, R.color.colorAppClosures, R.color.colorAppWhite, Integer.MIN_VALUE, selected,
												getResources().getDimension(R.dimen.marker_background_padding),
												-1),
										false);
								lastPointOptions.title(closure.getId());
							}
						}
					}
				}
			}

			// Without withPath, polylineOptions stays null, so selection redraws add no second
			// copy of the closure line.
			if (withPath && polylineOptions != null) {
				stylePolyline(polylineOptions, android.support.v4.content.ContextCompat.getColor(context, R.color.colorAppClosuresPath));
				Polyline polyline = getMap().addPolyline(polylineOptions);
				polyline.setTag(closure.getId());
				polyline.setClickable(true);
				closurePolylines.put(polyline, closure);
			}

			if (firstPointOptions != null) {
				Marker marker = getMap().addMarker(firstPointOptions);
				marker.setTag(closure.getId());
				closureMarkers.put(marker, closure);
			}

			if (lastPointOptions != null) {
				Marker marker = getMap().addMarker(lastPointOptions);
				marker.setTag(closure.getId());
				closureMarkers.put(marker, closure);
			}

			// Detours
			if (closure.getDetours() != null && closure.getDetours().size() > 0 && withPath) {
				for (Detour detour : closure.getDetours()) {
					if (detour != null && detour.getPath() != null && detour.getPath().size() > 0) {

						PolylineOptions detourOptions = new PolylineOptions();

						for (Point p : detour.getPath()) {
							stylePolyline(detourOptions, android.support.v4.content.ContextCompat.getColor(context, R.color.colorAppClosuresDetour));
							detourOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
							Polyline polyline = getMap().addPolyline(detourOptions);
							polyline.setTag(closure.getId());
							polyline.setClickable(true);
							closurePolylines.put(polyline, closure);
						}
					}
				}
			}
		}
	}

	/**
	 * Traffic incidents use the accident icon in red; the title and tag both carry the id, which
	 * is how removeMarkers and the click handlers find the marker.
	 */
	private void addTrafficInformation(TrafficInformation traffic, boolean selected) {
		VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.marker_accident, null);

		MarkerOptions options = createMarkerOptions(
				new MarkerOptionsProperty(drawable, null, new LatLng(traffic.getLatitude(), traffic.getLongitude()),
						R.color.colorAppWhite, R.color.colorAppTrafficInformationRed,
						R.color.colorAppWhite, R.color.colorAppTrafficInformationRed, selected,
						getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
						-1),
				false);
		options.title(traffic.getId());
		Marker marker = getMap().addMarker(options);
		marker.setTag(traffic.getId());
		trafficInformationMarkers.put(marker, traffic);
	}

	/**
	 * Roadworks use the closures colour with their own icon and are tagged with their id.
	 */
	private void addRoadwork(Roadwork roadwork, boolean selected) {
		VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.marker_work_road, null);

		MarkerOptions options = createMarkerOptions(
				new MarkerOptionsProperty(drawable, null, new LatLng(roadwork.getLat(), roadwork.getLng()),
						R.color.colorAppWhite, R.color.colorAppClosures,
						R.color.colorAppWhite, R.color.colorAppClosures, selected,
						getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
						-1),
				false);
		options.title(roadwork.getId());

		Marker marker = getMap().addMarker(options);
		marker.setTag(roadwork.getId());
		roadworkMarkers.put(marker, roadwork);
	}

	private void stylePolyline(PolylineOptions options, int color) {
		options.color(color);
		// PolylineOptions width is in screen pixels, so lines keep the same thickness at every
		// zoom level.
		options.width(14.0F);
	}
}
