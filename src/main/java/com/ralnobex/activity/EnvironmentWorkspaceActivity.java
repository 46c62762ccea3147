/*
 * Shows environment entries as map markers, loading them through the shared DataManager once the
 * map is ready and then reloading quietly on each poll. Tapping a marker stores its environment id
 * in selectedId, redraws that marker as selected, fills the bottom-sheet header and content views
 * and pans the camera after a short delay. A selection is undone by re-adding its marker
 * unselected, either from the toolbar buttons or when the sheet is hidden. markerEnvironments
 * holds every live marker so quiet refreshes and removals can find and delete them. Delayed steps
 * all go through one Handler, with 200 or 400 ms delays.
 */
package com.ralnobex.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Environment;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetEnvironmentContent;
import com.ralnobex.view.BottomSheetEnvironmentHeader;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EnvironmentWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {

  // region PROPERTIES

  private Context context;
  /**
   * Same object as context; passed to setPollingListener so that onPoll is called on this
   * activity.
   */
  private EnvironmentWorkspaceActivity activity;

  /**
   * Created in onCreate on the main thread, so every posted camera, sheet and spinner step runs on
   * the main looper.
   */
  private Handler handler;

  private DataManager dataManager;

  /**
   * Last response that had a list. Kept so that selection, zoom-out bounds and clearSelection can
   * look environments up by id. Stays null until the first load with data.
   */
  private EnvironmentObject environmentObject;
  /**
   * Every marker this screen has put on the map. Quiet refreshes and removeMarkers iterate its
   * keys to take markers off the map.
   */
  private HashMap<Marker, Environment> markerEnvironments;

  /**
   * Tag, which is the environment id, of the marker drawn as selected, or null. During a refresh
   * addMarker reads it to keep that marker highlighted.
   */
  private String selectedId;

  /**
   * Inflated in onCreate, re-inflated in selectEnvironment only if null, and refilled for each
   * selected environment.
   */
  private BottomSheetEnvironmentHeader headerView;
  private BottomSheetEnvironmentContent contentView;

  /**
   * Registered again through scheduleBottomSheetListener whenever a marker is tapped or
   * showBottomSheet runs.
   */
  private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener =
      (workspaceId, newState) -> {
        // Selection is cleared only when the sheet shown as 101 reaches state 200. Every other
        // transition keeps the selected marker.
        if (workspaceId == 101
            && newState == BS_STATE_HIDDEN) {
          clearSelection();
        }
      };

  // endregion

  // region METHODS

  public static Intent newIntent(Context context) {
    return new Intent(context, EnvironmentWorkspaceActivity.class);
  }

  /**
   * Every matching environment in the list is re-added unselected. For example, if selectedId is
   * "a" and the list holds an environment "a", the highlighted marker is swapped for a plain one
   * and selectedId becomes null.
   */
  private void clearSelection() {
    // Does nothing, and keeps selectedId, while getMap() returns null. If the
    // selected id is no longer in the current list, its marker is removed and not re-added.
    if (getMap() != null) {
      removeMarkers(selectedId);
      if (selectedId != null) {
        if (environmentObject != null && environmentObject.getEnvironments() != null) {
          for (Environment environment : environmentObject.getEnvironments()) {
            if (environment.getId().equals(selectedId)) {
              addMarker(environment, false);
            }
          }
        }
      }
      selectedId = null;
    }
  }

  /**
   * Invalid coordinates are skipped. Otherwise the camera moves 200 ms later. From
   * selectEnvironment this post is queued after showBottomSheet's own 200 ms post, so the sheet is
   * shown first.
   */
  private void scheduleCameraMove(double lat, double lng) {
    if (Utils.isValidLocation(lat, lng)) {
      handler.postDelayed(
          () -> setCameraTarget(new LatLng(lat, lng)), 200);
    }
  }

  /**
   * Hides any current sheet, then 200 ms later shows headerView and contentView under workspace id
   * 101, resets the sheet, re-registers the hide listener and makes it collapsible.
   * selectEnvironment and bottomSheetChangeListener test that id 101.
   */
  private void showBottomSheet() {
    hideBottomSheet();

    handler.postDelayed(() -> {
      showContent(headerView, contentView, 101, null);
      resetBottomSheet();
      scheduleBottomSheetListener(bottomSheetChangeListener);
      setCollapsible(true);
    }, 200);
  }

  // endregion

  // region OVERRIDDEN METHODS

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_environment_workspace);

    // setup map layout
    addMapLayout(true);

    // setup refresh colors
    setRefreshColors(R.color.colorAppEnvironment, R.color.colorAppEnvironment);

    // dependencies
    context = this;
    activity = this;
    handler = new Handler();

    dataManager = DataManager.getInstance();
    markerEnvironments = new HashMap<>();

    headerView = (BottomSheetEnvironmentHeader)
        getInflater().inflate(R.layout.layout_bts_environment_header, null);

    contentView = (BottomSheetEnvironmentContent)
        getInflater().inflate(R.layout.layout_bts_environment_content, null);

    setupToolbar(
        R.drawable.ic_back_icon_black,
        true,
        R.drawable.ic_workspace_tile_environment,
        getString(R.string.title_environment),
        R.color.colorAppBlack,
        -1,
        true, R.drawable.ic_workspace_btn_center_black,
        true, R.drawable.ic_workspace_btn_zoomout_black,
        true, new IWorkspaceToolbarClickListener() {

          @Override
          public void onMyLocationClick() {
            // Both location buttons undo the selection first, so the highlighted marker reverts
            // before the camera moves.
            clearSelection();
            moveToCurrentLocation(17f);
          }

          @Override
          public void onInfoClick() {
          }

          @Override
          public void onZoomOutClick() {
            clearSelection();
            if (getMap() != null) {
              // Fits all valid environment locations with padding 20. When there is no data or no
              // valid location, it centres at zoom 11 instead.
              LatLngBounds bounds =
                  buildBounds(environmentObject != null
                      ? environmentObject.getEnvironments()
                      : null);
              if (bounds != null) {
                zoomToBounds(bounds, 20);
              } else {
                zoomToCenter(11f);
              }
            }
          }
        });

    // map fragment
    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
  }

  @Override
  protected void onDestroy() {
    if (dataManager != null) {
      // Cancels the environment load in DataManager before the activity is torn down.
      dataManager.cancelEnvironment();
    }
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // make sure we are polling
    if (dataManager != null && dataManager.isEnvironmentRunning()) {
      // Resumes polling that onStop paused, but only while DataManager reports the environment
      // load running. On first start, polling is started by the first non-quiet load that has
      // data.
      startPolling();
    }
  }

  @Override
  public void onStop() {
    // Polling is paused while the screen is not visible; onStart resumes it.
    stopPolling();
    super.onStop();
  }

  @Override
  public void onMapReady(GoogleMap map) {
    super.onMapReady(map);
    try {
      // set map style
      map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
    } catch (Resources.NotFoundException e) {
      // A missing style resource is only logged, and the map keeps its default style.
      Timber.e(e);
    }

    // add listeners
    getMap().setOnMarkerClickListener(this);

    // fetch data
    refresh(false);
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // A tap on the already selected marker does nothing. For a different marker, the old selection
    // is undone, the sheet listeners are replaced and the new environment is shown. Returning true
    // consumes the click, so the map's default info window and camera move are skipped.
    if (selectedId == null || !selectedId.equals(marker.getTag())) {
      if (selectedId != null) {
        clearSelection();
      }
      clearBottomSheetListeners();
      hideBottomSheet();
      scheduleBottomSheetListener(bottomSheetChangeListener);
      selectedId = (String) marker.getTag();
      selectEnvironment(selectedId);
    }
    return true;
  }

  @Override
  public void onPoll() {
    // A poll that fires while the activity is finishing is dropped.
    if (!isFinishing()) {
      refresh(true);
    }
  }

  /**
   * A visible load (updateQuietly false) turns the spinner on, or without a network shows the
   * error dialog with id 89. A quiet poll with no network does nothing. The callback passes its
   * own second argument on as the quiet flag, so the DataManager's value, not updateQuietly,
   * decides how showEnvironments treats the result.
   */
  private void refresh(boolean updateQuietly) {
    if (Utils.isNetworkAvailable(context)) {
      // show updating
      if (!updateQuietly) {
        getSwipeRefreshLayout().setRefreshing(true);
      }

      // get data from data manager
      dataManager.loadEnvironment(updateQuietly, (object, quiet, cached) -> {
        if (!isFinishing()) {
          showEnvironments(object, quiet);
        }
      });
    } else {
      if (!updateQuietly) {
        getSwipeRefreshLayout().setRefreshing(false);
        showMessageDialog(
            getString(R.string.dialog_error),
            getString(R.string.err_no_internet_connection),
            89);
      }
    }
  }

  // endregion

  // region METHODS

  private void showEnvironments(EnvironmentObject environmentObject, boolean updateQuietly) {

    // check if available
    if (environmentObject != null && environmentObject.getEnvironments() != null) {

      // A quiet update deletes every existing marker before redrawing. A visible one instead
      // registers this activity for polling and starts it. In both cases the marker matching
      // selectedId is redrawn as selected.
      if (updateQuietly) {
        // remove old markers
        for (Marker marker : markerEnvironments.keySet()) {
          marker.remove();
        }
        markerEnvironments.clear();

      } else {

        // set listener
        setPollingListener(activity);

        // start polling
        startPolling();
      }

      // Replaced only when the new data has a list, so a response without one keeps the previous
      // environments for selection and bounds.
      this.environmentObject = environmentObject;

      // add new markers;
      if (this.environmentObject.getEnvironments() != null) {
        for (Environment item : this.environmentObject.getEnvironments()) {
          addMarker(item, selectedId != null && selectedId.equals(item.getId()));
        }
      }

    } else {
      // No data on a visible load shows the no-data dialog. A quiet poll with no data leaves the
      // map unchanged.
      if (!updateQuietly) {
        showMessageDialog(
            getString(R.string.dialog_no_data_title),
            getString(R.string.dialog_no_data_msg),
            89);
      }
    }

    // After a visible load, 400 ms later the spinner stops and the zoom-out button is clicked.
    // That click clears any selection and fits the camera to all valid locations.
    if (!updateQuietly) {
      handler.postDelayed(() -> {
        // hide updating
        getSwipeRefreshLayout().setRefreshing(false);
        getZoomOutButton().performClick();
      }, 400);
    }
  }

  /**
   * Skips null environments and invalid coordinates. Both the title and the tag are set to the
   * environment id, and the tag is what onMarkerClick, removeMarkers and selectEnvironment match
   * on.
   */
  private void addMarker(final Environment environment, boolean selected) {
    if (environment != null && Utils.isValidLocation(environment.getLat(), environment.getLng())) {
      MarkerOptions markerOptions = createMarkerOptions(
          new MarkerOptionsProperty(
              VectorDrawableCompat.create(getResources(), R.drawable.marker_environment, null),
              null,
              new LatLng(environment.getLat(), environment.getLng()),
              R.color.colorAppWhite,
              R.color.colorAppEnvironment,
              R.color.colorAppWhite,
              R.color.colorAppEnvironment,
              selected,
              getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
              -1),
          false);

      markerOptions.title(environment.getId());
      // getMap() is used unchecked here, so this must only run after onMapReady.
      Marker marker = getMap().addMarker(markerOptions);
      marker.setTag(environment.getId());
      markerEnvironments.put(marker, environment);
    }
  }

  /**
   * Returns null when no environment has a valid location, because LatLngBounds.Builder.build
   * throws if nothing was included. The zoom-out handler then falls back to zoomToCenter(11f).
   */
  private LatLngBounds buildBounds(List<Environment> environments) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    boolean result = false;
    if (environments != null && !environments.isEmpty()) {
      for (Environment environment : environments) {
        if (Utils.isValidLocation(environment.getLat(), environment.getLng())) {
          builder.include(new LatLng(environment.getLat(), environment.getLng()));
          result = true;
        }
      }
    }
    return result ? builder.build() : null;
  }

  /**
   * Removes from both the map and markerEnvironments every marker whose tag equals the id. It goes
   * through the iterator so the collection can shrink while looping. A null id removes nothing.
   */
  private void removeMarkers(String uniqueId) {
    if (uniqueId != null) {
      Iterator<Marker> iterator = markerEnvironments.keySet().iterator();
      while (iterator.hasNext()) {
        Marker m = iterator.next();
        if (m.getTag() != null && uniqueId.equals(m.getTag())) {
          m.remove();
          iterator.remove();
        }
      }
    }
  }

  /**
   * Uses the first environment with the id. With no data, a null id or an unknown id, the map and
   * sheet stay as they are.
   */
  private void selectEnvironment(String uniqueId) {
    if (environmentObject == null || environmentObject.getEnvironments() == null ||
        uniqueId == null) {
      return;
    }
    // find environment
    Environment item = null;
    Iterator<Environment> iterator = environmentObject.getEnvironments().iterator();
    while (iterator.hasNext()) {
      Environment temp = iterator.next();
      if (uniqueId.equals(temp.getId())) {
        item = temp;
        break;
      }
    }

    // show detail if found
    if (item != null) {
      // remove & update marker
      removeMarkers(uniqueId);
      addMarker(item, true);

      // bottom sheet header
      if (headerView == null) {
        headerView = (BottomSheetEnvironmentHeader)
            getInflater().inflate(R.layout.layout_bts_environment_header, null);
      }

      // bottom sheet content
      if (contentView == null) {
        contentView = (BottomSheetEnvironmentContent)
            getInflater().inflate(R.layout.layout_bts_environment_content, null);
      }

      // populate
      headerView.setupData(item);
      // Closing from the header only hides the sheet; undoing the marker highlight is left to
      // bottomSheetChangeListener.
      headerView.setupCallbacks(this::hideBottomSheet);
      contentView.setupData(item);

      // show
      if (getWorkspaceId() != 101) {
        // If this screen's sheet (id 101) is not current, it is built after a delay. Otherwise it
        // is reopened only if hidden, and its peek height is recalculated for the new header.
        showBottomSheet();
      } else {
        if (getBottomSheetState() == BS_STATE_HIDDEN) {
          resetBottomSheet();
        }
        evaluatePeekHeight(headerView);
      }

      // check if available
      if (Utils.isValidLocation(item.getLat(), item.getLng())) {
        scheduleCameraMove(item.getLat(), item.getLng());
      }
    }
  }

  // endregion
}
