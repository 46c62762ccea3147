/*
 * Shows a traffic-enabled map with a bottom sheet of level-of-service data loaded through
 * DataManager. onCreate builds the sheet empty, and onMapReady starts the first visible load. A
 * visible load with data starts polling, and each poll refills the sheet quietly. The info button
 * toggles the sheet and the other buttons move the camera. Every load completion posts a 400 ms
 * step that stops the spinner and re-centres the map.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetLevelOfServiceContent;

import timber.log.Timber;

public class LevelOfServiceWorkspaceActivity extends WorkspaceActivity implements
    OnMapReadyCallback, WorkspaceActivity.IPollingListener {

  // region PROPERTIES

  private Context context;
  /**
   * Same object as context; passed to setPollingListener so that onPoll runs on this activity.
   */
  private LevelOfServiceWorkspaceActivity activity;

  private Handler handler;

  private DataManager dataManager;

  private LinearLayout headerView;
  private BottomSheetLevelOfServiceContent contentView;

  // endregion

  // region METHODS

  public static Intent newIntent(Context context) {
    return new Intent(context, LevelOfServiceWorkspaceActivity.class);
  }

  /**
   * Inflates both views and shows them under workspace id 100 with null data, so the sheet exists
   * before any load. showData later refills contentView in place.
   */
  private void setupBottomSheet() {
    headerView = (LinearLayout)
        getInflater().inflate(R.layout.layout_bts_level_of_service_header, null);
    contentView = (BottomSheetLevelOfServiceContent)
        getInflater().inflate(R.layout.layout_bts_level_of_service_content, null);
    contentView.setupData(null, null);
    showContent(headerView, contentView, 100, null);
  }

  // endregion

  // region OVERRIDDEN METHODS

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_level_of_service_workspace);

    // setup map layout
    addMapLayout(true);

    // setup refresh colors
    setRefreshColors(R.color.colorAppLevelOfService, R.color.colorAppLevelOfService);

    // dependencies
    context = this;
    activity = this;
    // Posts the delayed sheet and spinner steps from showData.
    handler = new Handler();
    dataManager = DataManager.getInstance();

    // setup toolbar
    setupToolbar(
        R.drawable.ic_back_icon_black,
        false,
        R.drawable.ic_workspace_tile_level_of_service,
        getString(R.string.title_level_of_service_workspace),
        R.color.colorAppWhite,
        R.drawable.ic_dashboard_icon_info_black,
        false, R.drawable.ic_workspace_btn_center_black,
        false, R.drawable.ic_workspace_btn_zoomout_black,
        false, new IWorkspaceToolbarClickListener() {

          @Override
          public void onMyLocationClick() {
            moveToCurrentLocation(17f);
          }

          @Override
          public void onInfoClick() {
            toggleBottomSheet();
          }

          @Override
          public void onZoomOutClick() {
            zoomToCenter(11f);
          }
        });

    // setup bottom sheet
    setupBottomSheet();

    // map fragment
    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
  }

  @Override
  protected void onDestroy() {
    if (dataManager != null) {
      // Cancels the level-of-service load in DataManager before the activity is torn down.
      dataManager.cancelLevelOfService();
    }
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // make sure we are polling
    if (dataManager != null && dataManager.isLevelOfServiceRunning()) {
      // Resumes polling that onStop paused, only while DataManager reports the load running. The
      // first start relies on showData instead.
      startPolling();
    }
  }

  @Override
  public void onStop() {
    stopPolling();
    super.onStop();
  }

  @Override
  public void onMapReady(GoogleMap map) {
    super.onMapReady(map);
    try {
      // set map style
      map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.level_of_service_map));
    } catch (Resources.NotFoundException e) {
      Timber.e(e);
    }

    // Turns on the map's own traffic layer on top of the custom style.
    getMap().setTrafficEnabled(true);

    // fetch data
    refresh(false);
  }

  @Override
  public void onPoll() {
    // Every poll is a quiet refresh, with no spinner and no dialogs.
    refresh(true);
  }

  // endregion

  // region METHODS

  private void refresh(boolean updateQuietly) {
    // The spinner and the no-network dialog appear only on a visible load. The callback's second
    // argument, not updateQuietly, is what showData receives as its quiet flag.
    if (Utils.isNetworkAvailable(context)) {
      // show updating
      if (!updateQuietly) {
        getSwipeRefreshLayout().setRefreshing(true);
      }

      // get data from data manager
      dataManager.loadLevelOfService(updateQuietly,(object, needsRefresh, isSync) -> {
        if (!isFinishing()) {
          showData(object, needsRefresh);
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

  private void showData(LevelOfServiceObject source, boolean updateQuietly) {
    // With data, in either mode, the sheet is filled with the data and the last known location.
    // Without data, a visible load shows the no-data dialog and a quiet one changes nothing.
    if (source != null || !updateQuietly) {
      if (source == null) {
        showMessageDialog(
            getString(R.string.dialog_no_data_title),
            getString(R.string.dialog_no_data_msg),
            89);
      } else {
        if (!updateQuietly) {
          // Only a visible load with data starts polling, and 200 ms later collapses the sheet and
          // calls setCollapsible(false).
          setPollingListener(activity);
          startPolling();
          handler.postDelayed(() -> {
            collapseBottomSheet();
            setCollapsible(false);
          }, 200);
        }
        contentView.setupData(source, getLastKnownLocation());
      }
    }

    // Posted on every call, quiet or not, so each poll also stops the spinner and clicks zoom-out,
    // which centres the map at zoom 11.
    handler.postDelayed(() -> {
      // hide updating
      getSwipeRefreshLayout().setRefreshing(false);
      getZoomOutButton().performClick();
    }, 400);
  }

  // endregion
}
