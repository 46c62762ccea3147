/*
 * Lets the user pick a stop or point on a Google map and returns it to the caller as a
 * CrwsObjectName inside a StopsMapActivityResult. Map taps either select the user's own location
 * (when the tap lands near the location dot), ask the server for the nearest place, or select the
 * raw coordinates. Once the map is ready, a stop name passed in the params is looked up online.
 * Every selection goes through showSelection, then updateCardVisibility, then
 * centerCameraAboveCard, which share selectedMarker, accuracy and currentLocation. Camera moves
 * wait until CardLayoutListener has padded the map by the card height, and a handler loop polls
 * the last known location while the activity is resumed.
 */
package com.ralnobex.public_transport.activity;

import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;


import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.WorkspaceActivity.MarkerOptionsProperty;
import com.ralnobex.activity.base.BaseActivityWithLocation.ILocationListener;
import com.ralnobex.activity.base.BaseActivityWithToolbar;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsPointToGlobalListItemParam;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsPointToGlobalListItemResult;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsSearchTimetableObjectParam;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsSearchTimetableObjectResult;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsPlaces;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsGlobalListItemInfo;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsTimetableObjectInfo;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiBase.IApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.trnava.R;

import java.util.Iterator;
import java.util.Locale;

public class StopsMapActivity extends BaseActivityWithToolbar implements OnMapReadyCallback,
  ITaskResultListener, ITaskFragmentActivity, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, ILocationListener {
	/**
	 * Key under which createIntent stores the StopsMapActivityParam and onCreate reads it back.
	 */
	protected static final String intentExtraKey = StopsMapActivity.class.getName();
	/**
	 * Pixel value of 8 sp, set in onCreate; extra downward shift in centerCameraAboveCard when
	 * zoom is below 15.
	 */
	private int pinPaddingPx;
	/**
	 * Pixel value of 45 sp, set in onCreate; extra clearance above the card when zoom is 15 or
	 * more.
	 */
	private int cardOffsetPx;
	private SwipeRefreshLayout swipeRefresh;
	private View rootContent;
	/**
	 * Bottom card holding the selected name and the choose button; its height becomes the map's
	 * bottom padding and the distance of the slide animations.
	 */
	View rootCard;
	private TextView stopText;
	private Button chooseButton;
	private StopsMapActivityParam params;
	/**
	 * Camera zoom used for marker moves and for the tap radius in onMapClick; set to the default
	 * zoom in onCreate.
	 */
	private float zoom;
	/**
	 * Null until onMapReady, which is why most map work below checks it first.
	 */
	GoogleMap map;
	private TaskFragment taskFragment;
	private GlobalContext globalContext;
	/**
	 * The single marker for the current selection; showSelection removes or replaces it, and the
	 * choose button reads its title and position.
	 */
	private com.google.android.gms.maps.model.Marker selectedMarker;
	/**
	 * Options of the last stop marker built; onMapReady rebuilds them with the same position and
	 * title.
	 */
	private MarkerOptions markerOptions;
	/**
	 * Set on the first layout of rootContent; until then centerCameraAboveCard waits for that
	 * layout instead of moving the camera at once.
	 */
	private boolean mapLaidOut;
	/**
	 * Slide animation in progress, or null; updateCardVisibility ends it before choosing a new
	 * card state.
	 */
	private Animator cardAnimator;
	/**
	 * Camera move held back while deferCameraUpdate is set; CardLayoutListener runs it once.
	 */
	OnGlobalLayoutListener pendingLayoutListener;
	/**
	 * True from onMapReady until the card's next layout, so that camera moves are made only after
	 * the map padding is set.
	 */
	boolean deferCameraUpdate;
	private Vibrator vibrator;
	private Handler handler;
	private Location currentLocation = null;
	// -1 when no "my location" selection is shown, 999999 when its accuracy is unknown
	private int accuracy = -1;
	/**
	 * Poll interval once the map exists; retryIntervalMs is used while it is still null.
	 */
	private int locationIntervalMs;
	private int retryIntervalMs;
	private OnClickListener onChooseClickListener;
	private OnClickListener onCardClickListener;
	/**
	 * Self-rescheduling location poll run on handler; started by onResume and removed by onPause.
	 */
	Runnable locationPoller;
	
	/**
	 * Creates the listeners as fields so onCreate can attach them; they reach the activity through
	 * StopsMapActivity.this and expect onCreate to have set the views.
	 */
	public StopsMapActivity() {
		locationIntervalMs = 5000;
		retryIntervalMs = 1000;
		// Builds the result from the card text and the selected marker, returns it with RESULT_OK
		// and closes the activity.
		onChooseClickListener = new OnClickListener() {
			@Override
			public void onClick(View pView) {
				StopsMapActivity lActivity = StopsMapActivity.this;
				com.ralnobex.public_transport.activity.StopsMapActivity.StopsMapActivityParam lParams = StopsMapActivity.this.params;
				// When the card shows the my-location label, its full text is used as the name,
				// including any "(±N m)" suffix. Otherwise the selected marker's title is used.
				// The my-location label can show without a marker (no known location); the
				// position is then 0, 0, which the caller takes as no position.
				com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName lObjectName = new CrwsPlaces.CrwsObjectName(StopsMapActivity.this.stopText.getText().toString().startsWith(StopsMapActivity.this.getResources().getString(R.string.my_location)) ? StopsMapActivity.this.stopText.getText().toString() : StopsMapActivity.this.selectedMarker.getTitle(),
					false,
					StopsMapActivity.this.selectedMarker != null ? StopsMapActivity.this.selectedMarker.getPosition().latitude : 0.0D,
				StopsMapActivity.this.selectedMarker != null ? StopsMapActivity.this.selectedMarker.getPosition().longitude : 0.0D, true);
				// The caller's own params go back with the chosen name, so it can tell which
				// request was answered.
				StopsMapActivityResult lResult = new StopsMapActivityResult(lParams, lObjectName);
				ActivityUtils.setResultParcelable(lActivity, RESULT_OK, lResult);
				StopsMapActivity.this.finish();
			}
		};
		// Tapping the card re-centers the camera on the selection; with no marker,
		// animateCameraToMarker does nothing.
		onCardClickListener = new OnClickListener() {
			@Override
			public void onClick(View pView) {
				StopsMapActivity.this.animateCameraToMarker(StopsMapActivity.this.selectedMarker);
			}
		};
		// Refreshes currentLocation and, while the card shows the my-location label, copies the
		// new accuracy into it. The finally block reposts the task even if the body throws, every
		// 1000 ms while the map is null and every 5000 ms after.
		locationPoller = new Runnable() {
			@Override
			public void run() {
				try {
					if (StopsMapActivity.this.map != null) {
						StopsMapActivity.this.currentLocation = StopsMapActivity.this.getLastKnownLocation();
						// Only the my-location selection is refreshed; a card showing a stop or
						// coordinates keeps its text.
						if (StopsMapActivity.this.currentLocation != null && StopsMapActivity.this.rootCard.getVisibility() == View.VISIBLE && StopsMapActivity.this.stopText.getText().toString().startsWith(StopsMapActivity.this.getResources().getString(R.string.my_location))) {
							StopsMapActivity.this.accuracy = (int)StopsMapActivity.this.currentLocation.getAccuracy();
							StopsMapActivity.this.updateCardVisibility(true);
						}
					}
				} finally {
					if (StopsMapActivity.this.map == null) {
						StopsMapActivity.this.handler.postDelayed(StopsMapActivity.this.locationPoller, StopsMapActivity.this.retryIntervalMs);
					} else {
						StopsMapActivity.this.handler.postDelayed(StopsMapActivity.this.locationPoller, StopsMapActivity.this.locationIntervalMs);
					}
				}
			}
		};
	}
	
	/**
	 * Only a start-of-route picker jumps to the user's position, and only when one is known.
	 */
	private void centerOnStartLocation() {
		if (currentLocation != null && params.startRoute) {
			centerOnLocationAtDefaultZoom();
		}
	}
	
	private void centerOnLocationAtDefaultZoom() {
		moveCameraToLocation(getDefaultZoom());
	}
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.activity_stops_map);
		if (getSupportActionBar() != null) {
			// toolbarTitle is static, so the title comes from the last StopsMapActivityParam
			// created or read.
			getSupportActionBar().setTitle(StopsMapActivityParam.toolbarTitle);
		}

		this.setNavigationListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				StopsMapActivity.this.onBackPressed();
			}
		});
		// Status bar colouring needs API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window lWindow = this.getWindow();
			lWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			lWindow.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
		}

		taskFragment = getTaskFragment();
		globalContext = GlobalContext.getInstance();
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		swipeRefresh = findViewById(R.id.swipe_refresh_layout);
		rootContent = findViewById(R.id.root_content);
		rootCard = findViewById(R.id.root_card);
		stopText = findViewById(R.id.txt_stop);
		chooseButton = findViewById(R.id.btn_choose);
		// The refresh layout serves only as a busy spinner during lookups, so pulling it is
		// disabled.
		swipeRefresh.setEnabled(false);
		chooseButton.setOnClickListener(onChooseClickListener);
		rootCard.setOnClickListener(onCardClickListener);
		params = this.getIntent().getParcelableExtra(StopsMapActivity.intentExtraKey);
		// Converts sp to pixels with the display's scaled density; at a scaled density of 2.0, 8
		// sp gives 16 px and 45 sp gives 90 px.
		pinPaddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8.0F, this.getResources().getDisplayMetrics());
		cardOffsetPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45.0F, this.getResources().getDisplayMetrics());
		pendingLayoutListener = null;
		deferCameraUpdate = false;
		mapLaidOut = false;
		// Fires once, on the first layout of the content view.
		ViewUtils.runOnceOnGlobalLayout(rootContent, new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				StopsMapActivity.this.mapLaidOut = true;
			}
		});
		zoom = getDefaultZoom();
		// Initial options at 0, 0 with no title; onMapReady rebuilds them once the map exists.
		markerOptions = createStopMarkerOptions(false, new LatLng(0.0D, 0.0D));
		((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
		handler = new Handler();
		// Location answers arrive in onLocationResult.
		addLocationListener(this);
		currentLocation = getLastKnownLocation();
		// With accuracy at -1 and no marker, this hides the card at once, without animating.
		updateCardVisibility(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopLocationPolling();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startLocationUpdates();
	}
	
	/**
	 * Looks up or creates the task fragment on first use; onCreate caches it early.
	 */
	public TaskFragment getTaskFragment() {
		if (taskFragment == null) {
			taskFragment = TaskFragment.findOrCreate(this);
		}

		return taskFragment;
	}
	
	void startLocationUpdates() {
		locationPoller.run();
	}
	
	void stopLocationPolling() {
		handler.removeCallbacks(locationPoller);
	}
	
	/**
	 * Flies the camera to the marker at the current zoom over 500 ms. Returns false, and does
	 * nothing, when the marker, its position or the map is missing.
	 */
	private boolean animateCameraToMarker(com.google.android.gms.maps.model.Marker pMarker) {
		if (pMarker != null && pMarker.getPosition() != null && map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pMarker.getPosition().latitude, pMarker.getPosition().longitude), zoom), 500, null);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Feedback for a tap where the point lookup found nothing: a short vibration and a clear-icon
	 * marker that fades from alpha 1 to 0 over 1000 ms after 500 ms, then removes itself. It
	 * leaves selectedMarker and the card alone and needs map to be set.
	 */
	private void showTapMarker(LatLng pPosition) {
		if (vibrator != null) {
			vibrator.vibrate(80L);
		}

		MarkerOptionsProperty lMarkerOptionsProperty = new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_white_24px, null), null,
		new LatLng(pPosition.latitude, pPosition.longitude), R.color.colorAppWhite, R.color.colorAppTrafficInformation,
		R.color.colorAppWhite, R.color.colorAppTrafficInformation, true,
		getResources().getDimension(R.dimen.marker_oval_side_padding), -1);
		MarkerOptions lMarkerOptions = createMarkerOptions(lMarkerOptionsProperty, false);
		final com.google.android.gms.maps.model.Marker lMarker = map.addMarker(lMarkerOptions);
		ValueAnimator lAnimator = ValueAnimator.ofFloat(new float[]{ 1.0F, 0.0F });
		lAnimator.setDuration(1000L);
		lAnimator.setStartDelay(500L);
		// fade the marker out, then remove it
		lAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator pAnimator) {
				lMarker.setAlpha(((Float)pAnimator.getAnimatedValue()).floatValue());
			}
		});
		lAnimator.addListener(new AnimatorListener(){
			@Override
			public void onAnimationStart(Animator pAnimator) {
			}

			@Override
			public void onAnimationEnd(Animator pAnimator) {
				lMarker.remove();
			}

			@Override
			public void onAnimationCancel(Animator pAnimator) {
			}

			@Override
			public void onAnimationRepeat(Animator pAnimator) {
			}
		});
		lAnimator.start();
	}

    /**
     * A null marker clears a stop selection but keeps a my-location marker, because showSelection
     * gets no title.
     */
    public void selectMarker(com.google.android.gms.maps.model.Marker pMarker) {
		if (pMarker != null) {
			showSelection(pMarker.getPosition(), pMarker.getTitle());
		} else {
			showSelection(null, null);
		}
    }
	
	/**
	 * Cancels any earlier point lookup first, so only the latest tap's result reaches
	 * onResult. The refresh spinner is stopped there.
	 */
	private void searchSuggestionsAtPoint(LatLng pLatLng) {
		getTaskFragment().cancelTask("TASK_GET_SUGG_FROM_POINT_ONLINE", null);
		swipeRefresh.setRefreshing(true);
		CrwsPointToGlobalListItemParam lPointToGlobalListItemParam = new CrwsPointToGlobalListItemParam(0, pLatLng.latitude, pLatLng.longitude);
		getTaskFragment().executeTask("TASK_GET_SUGG_FROM_POINT_ONLINE", lPointToGlobalListItemParam, null, true, null);
	}
	
	/**
	 * Packs the param under intentExtraKey, which onCreate reads back.
	 */
	public static Intent createIntent(Context pContext, StopsMapActivityParam pParam) {
		return new Intent(pContext, StopsMapActivity.class).putExtra(intentExtraKey, pParam);
	}

    @Override
    public void onMapReady(GoogleMap pMap) {
		markerOptions = createStopMarkerOptions(false, markerOptions.getPosition()).title(markerOptions.getTitle());
		map = pMap;

		// A missing style resource is only logged, and the map keeps its default look.
		try {
			map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
		} catch (NotFoundException lNotFoundException) {
			timber.log.Timber.e(lNotFoundException);
		}

		pMap.setOnMapClickListener(this);
		pMap.setOnMarkerClickListener(this);
		pMap.getUiSettings().setMyLocationButtonEnabled(true);
		pMap.getUiSettings().setMapToolbarEnabled(false);
		pMap.getUiSettings().setCompassEnabled(false);
		// While the card shows the my-location label, the marker follows the location dot, and one
		// is created if none is visible. The accuracy text is left to the poll.
		pMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location pLocation) {
				if (pLocation != null && StopsMapActivity.this.rootCard.getVisibility() == View.VISIBLE && StopsMapActivity.this.stopText.getText().toString().startsWith(StopsMapActivity.this.getResources().getString(R.string.my_location))) {
					if (StopsMapActivity.this.selectedMarker != null && StopsMapActivity.this.selectedMarker.isVisible()) {
						StopsMapActivity.this.selectedMarker.setPosition(new LatLng(pLocation.getLatitude(), pLocation.getLongitude()));
					} else {
						StopsMapActivity.this.markerOptions = StopsMapActivity.this.createStopMarkerOptions(false, new LatLng(pLocation.getLatitude(), pLocation.getLongitude())).title(StopsMapActivity.this.stopText.getText().toString());
						StopsMapActivity.this.selectedMarker = pMap.addMarker(StopsMapActivity.this.markerOptions);
					}

				}
			}
		});
		// Without location permission this throws SecurityException, and the map then has no
		// location layer or button.
		try {
			pMap.setMyLocationEnabled(true);
		} catch (SecurityException lSecurityException) {
			//do nothing
		}
		// Acts only when a location is known and the params allow it (useLocation set,
		// ignoreLocation clear): it sets the accuracy, moves or creates the marker and shows the
		// card. Returning false lets the map also do its default move to the user's position.
		pMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				if (StopsMapActivity.this.currentLocation != null && !StopsMapActivity.this.params.ignoreLocation && StopsMapActivity.this.params.useLocation) {
					StopsMapActivity.this.accuracy = (int)StopsMapActivity.this.currentLocation.getAccuracy();
					if (StopsMapActivity.this.selectedMarker != null && StopsMapActivity.this.selectedMarker.isVisible()) {
						StopsMapActivity.this.selectedMarker.setPosition(new LatLng(StopsMapActivity.this.currentLocation.getLatitude(), StopsMapActivity.this.currentLocation.getLongitude()));
					} else {
						StopsMapActivity.this.markerOptions = StopsMapActivity.this.createStopMarkerOptions(false, new LatLng(StopsMapActivity.this.currentLocation.getLatitude(), StopsMapActivity.this.currentLocation.getLongitude())).title(StopsMapActivity.this.stopText.getText().toString());
						StopsMapActivity.this.selectedMarker = pMap.addMarker(StopsMapActivity.this.markerOptions);
					}

					StopsMapActivity.this.updateCardVisibility(true);
				}
				return false;
			}
		});
		// Runs after the next layout, so the lookup's camera moves have a measured view: a
		// non-empty stop name is searched online, otherwise a start-route picker centers on the
		// user.
		ViewUtils.runOnceOnGlobalLayout(rootContent, new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (params.stopName != null && !params.stopName.equals("") && params.searchOnline) {
					searchSuggestions(params.stopName);
				} else {
					centerOnStartLocation();
				}

			}
		});
		// Camera moves wait for the next layout, which gives the card's height as the map's bottom
		// padding.
		deferCameraUpdate = true;
		ViewUtils.runOnceOnGlobalLayout(rootCard, new CardLayoutListener());
	}
	
	/**
	 * Moves the camera so that pMarker ends up above the bottom card. lGap is the vertical pixel
	 * distance from lBottomLeftPoint down to the marker; it grows as the marker sits higher on
	 * screen. The required gap is the card height, plus cardOffsetPx when zoom >= 15. Example:
	 * root height 1000, card height 300, lGap 100, zoom 15.5. The new center y is then 500 + (300
	 * - 100) + cardOffsetPx.
	 */
	private void centerCameraAboveCard(final com.google.android.gms.maps.model.Marker pMarker) {
		if (pMarker != null && map != null) {
			// Screen positions in pixels, with y growing downward, so the bottom-left corner of
			// the visible region has the largest y.
			Point lBottomLeftPoint = map.getProjection().toScreenLocation(map.getProjection().getVisibleRegion().latLngBounds.southwest);
			LatLng lMarkerPosition = pMarker.getPosition();
			Point lMarkerPoint = map.getProjection().toScreenLocation(lMarkerPosition);
			int lGap = lBottomLeftPoint.y - lMarkerPoint.y;
			// With zoom below 15, the gap only needs to exceed the card height, and the later
			// shift adds pinPaddingPx instead of cardOffsetPx.
			boolean lClearOfCard = zoom >= 15.0F ? lGap > rootCard.getHeight() + cardOffsetPx : lGap > rootCard.getHeight();
			// move the camera only when the marker would end up behind the card
			if (!lClearOfCard) {
				int lCenterX = rootContent.getWidth() / 2;
				int lCenterY = rootContent.getHeight() / 2;
				int lPointY = lCenterY + (rootCard.getHeight() - lGap) + (zoom >= 15.0F ? cardOffsetPx : pinPaddingPx);
				// Moving the camera center this many pixels down shifts the marker up by the same
				// amount on screen.
				LatLng lNewCenter = map.getProjection().fromScreenLocation(new Point(lCenterX, lPointY));
				final LatLng lTarget = new LatLng(lNewCenter.latitude, lNewCenter.longitude);
				final OnGlobalLayoutListener lLayoutListener = new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						map.animateCamera(CameraUpdateFactory.newLatLng(lTarget), 500, null);
					}
				};
				// While deferCameraUpdate is set, only the latest move is kept.
				// CardLayoutListener replays it and clears it.
				if (deferCameraUpdate) {
					pendingLayoutListener = lLayoutListener;
				} else {
					pendingLayoutListener = null;
					// Before the content's first layout the view sizes are not final, so the move
					// waits for that layout.
					if (mapLaidOut) {
						lLayoutListener.onGlobalLayout();
					} else {
						ViewUtils.runOnceOnGlobalLayout(rootContent, lLayoutListener);
					}
				}
			}
		}
	}
	
	@Override
	public void onMapClick(LatLng pLatLng) {
		// Any tap leaves my-location mode unless it lands on the location dot below.
		accuracy = -1;
		if (params.useLocation && currentLocation != null) {
			Projection lProjection = map.getProjection();
			Point lLocationPointMarker = lProjection.toScreenLocation(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
			Point lTapPoint = lProjection.toScreenLocation(pLatLng);
			// Hit box half-width in pixels, tied to zoom: at 15.5 a tap within 46.5 px of the dot
			// on both axes counts.
			float lRange = zoom * 3.0F;
			if (lTapPoint.x > lLocationPointMarker.x - lRange && lTapPoint.x < lLocationPointMarker.x + lRange && lTapPoint.y > lLocationPointMarker.y - lRange && lTapPoint.y < lLocationPointMarker.y + lRange) {
				accuracy = (int)currentLocation.getAccuracy();
				// Drops a stop marker but keeps a my-location marker, which is then moved to the
				// current position.
				selectMarker(null);
				if (selectedMarker != null && selectedMarker.isVisible()) {
					selectedMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
				} else {
					markerOptions = createStopMarkerOptions(false, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).title(stopText.getText().toString());
					selectedMarker = map.addMarker(markerOptions);
				}

				updateCardVisibility(true);
			} else if (params.searchOnline) {
				searchSuggestionsAtPoint(pLatLng);
			} else {
				// Locale.ROOT keeps '.' as the decimal mark; a tap at 1.5, 2.25 gives the title
				// "1.500000,2.250000".
				showSelection(pLatLng, String.format(Locale.ROOT, "%.6f", pLatLng.latitude) + "," + String.format(Locale.ROOT, "%.6f", pLatLng.longitude));
				updateCardVisibility(true);
			}
		} else if (params.searchOnline) {
			searchSuggestionsAtPoint(pLatLng);
		} else {
			showSelection(pLatLng, String.format(Locale.ROOT, "%.6f", pLatLng.latitude) + "," + String.format(Locale.ROOT, "%.6f", pLatLng.longitude));
			updateCardVisibility(true);
		}
	}
	
	/**
	 * Cancels both name lookups so only the newest search reports back; the spinner is stopped in
	 * onResult or below.
	 */
	private void searchSuggestions(String pSuggest) {
		getTaskFragment().cancelTask("TASK_GET_SUGG_OFFLINE", null);
		getTaskFragment().cancelTask("TASK_GET_SUGG_ONLINE", null);
		swipeRefresh.setRefreshing(true);
		// Names shorter than 3 characters are not searched; a name with the special prefix has
		// every '#' removed first.
		if (pSuggest.length() >= 3) {
			if (pSuggest.startsWith(CrwsEnums.SPECIAL_NAME_PREFIX)) {
				pSuggest = pSuggest.replace("#", "");
			}

			CrwsSearchTimetableObjectParam lParam = new CrwsSearchTimetableObjectParam(0, pSuggest, 0, 65, 10);
			getTaskFragment().executeTask("TASK_GET_SUGG_ONLINE", lParam, null, true, null);
		} else {
			// No task runs, so none stops the spinner.
			swipeRefresh.setRefreshing(false);
			centerOnStartLocation();
		}

	}
	
	@Override
	public void onResult(String pTaskName, ITaskResult pResult, Bundle pBundle) {
		if (pTaskName.equals("TASK_GET_SUGG_ONLINE")) {
			if (pResult.isValidResult()) {
				CrwsSearchTimetableObjectResult lResult = (CrwsSearchTimetableObjectResult)pResult;
				CrwsTimetableObjectInfo lTimetableObjectInfo = null;
				// Prefers the entry whose name equals the search mask; otherwise takes the first
				// entry; either way an entry without coordinates counts as not found.
				Iterator lIterator = lResult.getTimetableObjects().iterator();
				while (lIterator.hasNext()) {
					CrwsTimetableObjectInfo lCandidate = (CrwsTimetableObjectInfo)lIterator.next();
					if (lCandidate.getItem().getName().equals(lResult.getParam().getMask())) {
						lTimetableObjectInfo = lCandidate;
						break;
					}
				}

				if (lTimetableObjectInfo == null && lResult.getTimetableObjects().size() > 0) {
					lTimetableObjectInfo = lResult.getTimetableObjects().get(0);
				}

				if (lTimetableObjectInfo != null && !lTimetableObjectInfo.hasCoordinates()) {
					lTimetableObjectInfo = null;
				}

				if (lTimetableObjectInfo != null) {
					LatLng lLatLng = new LatLng(lTimetableObjectInfo.getCoorX(), lTimetableObjectInfo.getCoorY());
					// A requested name with the special prefix gives a label with '#' in front.
					// When that label has the prefix, showSelection gets the my-location text,
					// which it shows at the current location rather than at the found stop.
					String lLabel = params.stopName.startsWith(CrwsEnums.SPECIAL_NAME_PREFIX) ? "#" + lTimetableObjectInfo.getItem().getName() : "";
					if (lLabel.startsWith(CrwsEnums.SPECIAL_NAME_PREFIX)) {
						String lMyLocation = getResources().getString(R.string.my_location);
						showSelection(lLatLng, accuracy != -1 ? lMyLocation + " (±" + accuracy + " m)" : lMyLocation);
					} else {
						showSelection(lLatLng, lTimetableObjectInfo.getItem().getName());
					}
				}

				// When nothing usable was found or the map is not ready, the picker falls back to
				// the user's position and shows the requested name in the message, replacing
				// "^s^".
				if (lTimetableObjectInfo == null || !moveCameraToStop(lTimetableObjectInfo)) {
					centerOnStartLocation();
					Toast.makeText(this, globalContext.getAndroidContext().getString(R.string.stops_object_position_not_found).replace("^s^", params.stopName), Toast.LENGTH_LONG).show();
				}
			} else {
				pResult.getError().showToast(globalContext);
				centerOnStartLocation();
			}

			// The spinner stops after every answer to this task, whether it is valid or an error.
			swipeRefresh.setRefreshing(false);
		} else {
			if (pTaskName.equals("TASK_GET_SUGG_FROM_POINT_ONLINE")) {
				if (pResult.isValidResult()) {
					CrwsPointToGlobalListItemResult lResult = (CrwsPointToGlobalListItemResult)pResult;
					// A place was found: select it by name at its coordinates. None found: flash a
					// marker at the coordinates that were sent, taken from the request param.
					CrwsGlobalListItemInfo lGlobalListItemInfo = lResult.getGlobalListItem();
					if (lGlobalListItemInfo != null) {
						LatLng lLatLng = new LatLng(lGlobalListItemInfo.getCoorX(), lGlobalListItemInfo.getCoorY());
						showSelection(lLatLng, lGlobalListItemInfo.getName());
					} else {
						LatLng lTapPoint = new LatLng(lResult.getParam().getCoorX(), lResult.getParam().getCoorY());
						showTapMarker(lTapPoint);
					}
				} else {
					pResult.getError().showToast(globalContext);
				}

				swipeRefresh.setRefreshing(false);
			}

		}

	}
	
	/**
	 * Flies to the stop at the default zoom over 500 ms; returns false when the stop has no
	 * coordinates or the map is not ready, so the caller can fall back.
	 */
	private boolean moveCameraToStop(CrwsTimetableObjectInfo pTimetableObjectInfo) {
		if (pTimetableObjectInfo.hasCoordinates() && map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pTimetableObjectInfo.getCoorX(), pTimetableObjectInfo.getCoorY()), getDefaultZoom()), 500, null);
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Start-of-route pickers get a green label with the route-start icon; others get a red label
	 * with the route-finish icon. Reads params, so it must not run before onCreate has read them.
	 */
	private MarkerOptions createStopMarkerOptions(boolean pSelected, LatLng pLatLng) {
        int lLabelColor = R.color.colorAppBusLinesGreen;
		int lIconRoute = R.drawable.ic_searchconnections_map_routestart;
		if (!params.startRoute) {
            lLabelColor = R.color.colorAppBusLinesRed;
			lIconRoute = R.drawable.ic_searchconnections_map_routefinish;
		}

        MarkerOptionsProperty lMarkerOptionsProperty = new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), lIconRoute, null), null, pLatLng,
		R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, lLabelColor, pSelected,
		getResources().getDimension(R.dimen.marker_oval_side_padding), 180);
		return createMarkerOptions(lMarkerOptionsProperty, true);
	}
	
	/**
	 * Does nothing until both a location and the map exist.
	 */
	private void moveCameraToLocation(float pZoom) {
		if (currentLocation != null && map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), pZoom), 500, null);
		}

	}
	
	/**
	 * A title, or a position alone (which gets a "loc: lat lng" title with six decimals), asks for
	 * a new marker. A missing or exactly 0, 0 position never creates one.
	 */
	public void showSelection(LatLng pLatLng, String pTitle) {
		boolean lUpdateSelectedMarker = false;
		if (pTitle != null) {
			lUpdateSelectedMarker = true;
		} else if (pLatLng != null) {
			lUpdateSelectedMarker = true;
			pTitle = String.format(Locale.ENGLISH, "loc: %.06f %.06f", pLatLng.latitude, pLatLng.longitude);
		}

		if (pLatLng == null || pLatLng.latitude == 0.0D && pLatLng.longitude == 0.0D) {
			lUpdateSelectedMarker = false;
			if (currentLocation != null) {
				pLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			} else {
				pLatLng = new LatLng(0.0D, 0.0D);
			}
		}

		// A my-location marker survives only when no title is given; any other marker is always
		// removed.
		if (selectedMarker != null) {
			if (selectedMarker.getTitle().startsWith(getResources().getString(R.string.my_location))) {
				if (pTitle != null) {
					selectedMarker.remove();
					selectedMarker = null;
				}
			} else {
				selectedMarker.remove();
				selectedMarker = null;
			}
		}
		if (lUpdateSelectedMarker && map != null) {
			// A my-location title adds no marker here. Accuracy 999999 makes updateCardVisibility
			// show the plain label and place the marker at the current location.
			if (pTitle.startsWith(getResources().getString(R.string.my_location))) {
				accuracy = 999999;
			} else {
				markerOptions = createStopMarkerOptions(false, pLatLng).title(pTitle);
				selectedMarker = map.addMarker(markerOptions);
			}
		}

		updateCardVisibility(true);
	}
	
	/**
	 * Shows the card for the selection or hides it. end() on a running animation jumps it to its
	 * final state and runs its end listener, so a half-done hide still finishes with the card
	 * gone.
	 */
	private void updateCardVisibility(boolean pAnimate) {
		if (cardAnimator != null) {
			cardAnimator.end();
			cardAnimator = null;
		}

		// The card stays up in my-location mode even without a marker; it goes down only when
		// there is no visible marker and accuracy is -1.
		if (selectedMarker == null || !selectedMarker.isVisible() || accuracy != -1) {
			if (accuracy != -1) {
				// For example, accuracy 25 gives the label followed by " (±25 m)"; 999999 gives
				// the bare label.
				stopText.setText(accuracy == 999999 ? getResources().getString(R.string.my_location) : getResources().getString(R.string.my_location) + " (±" + accuracy + " m)");
				rootCard.setTranslationY(0.0F);
				if (selectedMarker == null && map != null && currentLocation != null) {
					markerOptions = createStopMarkerOptions(false, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).title(stopText.getText().toString());
					selectedMarker = map.addMarker(markerOptions);
				}

				// Only a hidden card slides in and moves the camera; when the card is already
				// visible, only its text changes.
				if (rootCard.getVisibility() != View.VISIBLE) {
					rootCard.setVisibility(View.VISIBLE);
					if (pAnimate) {
						// The height is known only after layout, so the card is placed one height
						// down and then slid to 0 over 250 ms.
						ViewUtils.runOnceOnGlobalLayout(rootCard, new OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								int lHeight = StopsMapActivity.this.rootCard.getHeight();
								StopsMapActivity.this.rootCard.setTranslationY((float)lHeight);
								StopsMapActivity.this.cardAnimator = ObjectAnimator.ofFloat(StopsMapActivity.this.rootCard, View.TRANSLATION_Y, new float[]{ 0.0F });
								StopsMapActivity.this.cardAnimator.setDuration(250L);
								StopsMapActivity.this.cardAnimator.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator pAnimator) {
										super.onAnimationEnd(pAnimator);
										StopsMapActivity.this.cardAnimator = null;
									}
								});
								StopsMapActivity.this.cardAnimator.start();
							}
						});
					}

					centerCameraAboveCard(selectedMarker);
				}
			} else if (!pAnimate) {
				rootCard.setVisibility(View.GONE);
			} else {
				// Slides the card down by its height; at the end it is reset to 0 and set to GONE,
				// so the next show starts from rest.
				cardAnimator = ObjectAnimator.ofFloat(rootCard, View.TRANSLATION_Y, new float[]{ (float)rootCard.getHeight() });
				cardAnimator.setDuration(250L);
				cardAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator pAnimator) {
						super.onAnimationEnd(pAnimator);
						StopsMapActivity.this.rootCard.setTranslationY(0.0F);
						StopsMapActivity.this.rootCard.setVisibility(View.GONE);
						StopsMapActivity.this.cardAnimator = null;
					}
				});
				cardAnimator.start();
			}

		} else {
			// A stop or coordinate selection shows the marker's title.
			stopText.setText(selectedMarker.getTitle());
			rootCard.setTranslationY(0.0F);
			if (rootCard.getVisibility() != View.VISIBLE) {
				rootCard.setVisibility(View.VISIBLE);
				if (pAnimate) {
					ViewUtils.runOnceOnGlobalLayout(rootCard, new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int lHeight = StopsMapActivity.this.rootCard.getHeight();
							StopsMapActivity.this.rootCard.setTranslationY((float)lHeight);
							StopsMapActivity.this.cardAnimator = ObjectAnimator.ofFloat(StopsMapActivity.this.rootCard, View.TRANSLATION_Y, new float[]{ 0.0F });
							StopsMapActivity.this.cardAnimator.setDuration(250L);
							StopsMapActivity.this.cardAnimator.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator pAnimator) {
									super.onAnimationEnd(pAnimator);
									StopsMapActivity.this.cardAnimator = null;
								}
							});
							StopsMapActivity.this.cardAnimator.start();
						}
					});
				}

				centerCameraAboveCard(selectedMarker);
			}
		}

	}
	
	@Override
	public void onLocationResult(Location pLocation, boolean pPermissionGranted, boolean pErrorGms) {
		if (!pPermissionGranted) {
			showMessageDialog(getString(R.string.dialog_location_permission_title), getString(R.string.dialog_location_permission_msg), -1);
		} else if (pErrorGms || pLocation == null) {
			currentLocation = null;
		} else {
			currentLocation = pLocation;
		}

	}
	
	/**
	 * Zoom used for location and stop moves and as the starting value of zoom.
	 */
	private float getDefaultZoom() {
		return 15.5F;
	}

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker pMarker) {
		return true;
	}
	
	/**
	 * Options that the caller passes to the picker, written in save and read back in the same
	 * field order.
	 */
	public static class StopsMapActivityParam extends ApiParcelable {
		public static final ApiCreator<StopsMapActivityParam> CREATOR = new ApiCreator<StopsMapActivityParam>() {
			@Override
			public StopsMapActivityParam create(ApiDataInput pInputStream) {
				return new StopsMapActivityParam(pInputStream);
			}

			@Override
			public StopsMapActivityParam[] newArray(int pNewSize) {
				return new StopsMapActivityParam[pNewSize];
			}
		};
		/**
		 * Chooses the marker colour and icon and whether the picker centers on the user's
		 * position.
		 */
		public final boolean startRoute;
		/**
		 * When set, the my-location button does not select the user's position.
		 */
		public final boolean ignoreLocation;
		/**
		 * Static, so every instance shares the title last set by a constructor.
		 */
		public static String toolbarTitle;
		/**
		 * Name looked up online once the map is laid out; it also fills the not-found message.
		 */
		public final String stopName;
		/**
		 * Allows the location dot to be selected by tapping it or by the my-location button.
		 */
		public final boolean useLocation;
		/**
		 * Chooses server lookups over bare coordinates for taps and for the initial stop name.
		 */
		public final boolean searchOnline;
		
		public StopsMapActivityParam(boolean pStartRoute, boolean pIgnoreLocation, String pToolbarTitle, String pStopName, boolean pUseLocation, boolean pSearchOnline) {
			startRoute = pStartRoute;
			ignoreLocation = pIgnoreLocation;
			StopsMapActivityParam.toolbarTitle = pToolbarTitle;
			stopName = pStopName;
			useLocation = pUseLocation;
			searchOnline = pSearchOnline;
		}
		
		@Override
		public void save(ApiDataOutput pStream, int pFlags) {
			pStream.writeBoolean(startRoute);
			pStream.writeBoolean(ignoreLocation);
			pStream.writeString(toolbarTitle);
			pStream.writeString(stopName);
			pStream.writeBoolean(useLocation);
			pStream.writeBoolean(searchOnline);
		}
		
		public StopsMapActivityParam(ApiDataInput pStream) {
			startRoute = pStream.readBoolean();
			ignoreLocation = pStream.readBoolean();
			toolbarTitle = pStream.readString();
			stopName = pStream.readString();
			useLocation = pStream.readBoolean();
			searchOnline = pStream.readBoolean();
		}
	}
	
	/**
	 * What the picker returns: the caller's params and the chosen name, written as nested objects
	 * in that order.
	 */
	public static class StopsMapActivityResult extends ApiParcelable {
		public static final ApiCreator<StopsMapActivityResult> CREATOR = new ApiCreator<StopsMapActivityResult>() {
			@Override
			public StopsMapActivityResult create(ApiDataInput pInputStream) {
				return new StopsMapActivityResult(pInputStream);
			}

			@Override
			public StopsMapActivityResult[] newArray(int pNewSize) {
				return new StopsMapActivityResult[pNewSize];
			}
		};
		public final StopsMapActivityParam param;
		public final CrwsPlaces.CrwsObjectName objectName;

		public StopsMapActivityResult(StopsMapActivityParam pParam, CrwsPlaces.CrwsObjectName pObjectName) {
			param = pParam;
			objectName = pObjectName;
		}
		
		@Override
		public void save(ApiDataOutput pStream, int pFlags) {
			pStream.writeObject(param, pFlags);
			pStream.writeObject(objectName, pFlags);
		}
		
		public StopsMapActivityResult(ApiDataInput pStream) {
			param = pStream.readObject(StopsMapActivityParam.CREATOR);
			objectName = pStream.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
		}
	}
	
	/**
	 * Parcelable name, point and selection flag, with value equality over all three fields.
	 */
	private static class AcMapItem extends ApiParcelable {
		public static final ApiCreator<AcMapItem> CREATOR = new ApiCreator<AcMapItem>() {
			@Override
			public AcMapItem create(ApiDataInput pInputStream) {
				return new AcMapItem(pInputStream);
			}

			@Override
			public AcMapItem[] newArray(int pNewSize) {
				return new AcMapItem[pNewSize];
			}
		};
		public final String name;
		public final LocPoint point;
		public final boolean selected;
		
		@Override
		public void save(ApiDataOutput pStream, int pFlags) {
			pStream.writeString(name);
			pStream.writeObject(point, pFlags);
			pStream.writeBoolean(selected);
		}
		
		public AcMapItem(ApiDataInput pStream) {
			name = pStream.readString();
			point = pStream.readObject(LocPoint.CREATOR);
			selected = pStream.readBoolean();
		}
		
		@Override
		public boolean equals(Object pO) {
			if (this == pO) {
				return true;
			} else if (pO != null && AcMapItem.class == pO.getClass()) {
				AcMapItem lAcMapItem = (AcMapItem)pO;
				if (selected != lAcMapItem.selected) {
					return false;
				} else if (name != null ? !name.equals(lAcMapItem.name) : lAcMapItem.name != null) {
					return false;
				} else {
					return point != null ? point.equals(lAcMapItem.point) : lAcMapItem.point == null;
				} 
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// Mixes name, point and flag with the factor 31, in step with equals.
			int lHash = name != null ? name.hashCode() : 0;
			lHash = 31 * lHash + (point != null ? point.hashCode() : 0);
			lHash = 31 * lHash + (selected ? 1 : 0);
			return lHash;
		}
	}
	
	private interface IMarkerId extends IApiParcelable {
		//empty interface
	}

	/**
	 * Registered once in onMapReady. On the card's layout, it ends deferral, pads the map's bottom
	 * by the card height so camera targets and controls stay above the card, and runs the held
	 * camera move.
	 */
	class CardLayoutListener implements OnGlobalLayoutListener {
		StopsMapActivity activity = StopsMapActivity.this;

		@Override
		public void onGlobalLayout() {
			activity.deferCameraUpdate = false;
			activity.map.setPadding(0, 0, 0, activity.rootCard.getHeight());
			if(activity.pendingLayoutListener != null) {
				activity.pendingLayoutListener.onGlobalLayout();
				activity.pendingLayoutListener = null;
			}
		}
	}
}
