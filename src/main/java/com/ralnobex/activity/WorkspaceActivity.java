/*
 * Runs a map screen inside a shared frame made of a toolbar, a content group and a draggable
 * bottom sheet with a header and a body. setContentView(int) builds the frame and binds the
 * toolbar and sheet views, so it has to run before the sheet and toolbar methods. showContent
 * fills the sheet for a workspace id and registers that workspace's listener. The sheet callback
 * then turns library states into BS_STATE codes, or -1 while the sheet moves, shifts the camera so
 * cameraTarget stays above the sheet, and tells the listeners. Polling, toolbar setup and location
 * handling are separate features that a subclass drives, and the nested types carry marker ids,
 * marker style values and parcelable trip positions.
 */
package com.ralnobex.activity;

import android.graphics.drawable.Drawable;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.a.h.f_2;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.public_transport.crws.CrwsDelay;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.CustomMaxHeightLinearLayout;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Abstract, so a subclass supplies the actual screen; onMapReady registers this activity as its
 * own location listener, so location results arrive in onLocationResult.
 */
public abstract class WorkspaceActivity extends BaseActivityWithLocation implements f_2, OnMapReadyCallback, BaseActivityWithLocation.ILocationListener {

    /**
     * Sheet state codes sent to listeners. Their order matters: showContent counts any value above
     * BS_STATE_HIDDEN as shown, and -1, used while dragging or settling or when expanded with an
     * empty body, falls below it.
     */
    public static final int BS_STATE_HIDDEN = 200;
    public static final int BS_STATE_VISIBLE = 201;
    public static final int BS_STATE_FULLY_EXPANDED = 202;

    /**
     * Starting zoom only until onMapReady replaces defaultZoom with the map's own starting zoom.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 12;

    /**
     * Milliseconds between polls, read on each run, so setPollingInterval takes effect from the
     * next scheduled poll.
     */
    private static final int DEFAULT_POLLING_INTERVAL = 30000;
    /**
     * Milliseconds used when the camera shift is undone as the sheet hides.
     */
    private static final int CAMERA_MOVEMENT_ANIMATION_DURATION = 200;

    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout bottomSheetLayout;
    private LinearLayout bottomSheetHeader;
    private LinearLayout bottomSheetContent;

    private RelativeLayout toolbarLayout;
    private ImageView backArrow;
    private ImageView workspaceIcon;
    private ImageView infoButton;
    private ImageView myLocationButton;
    private ImageView zoomOutButton;
    private TextView titleView;

    private FrameLayout contentContainer;
    private GoogleMap map;
    private LatLng mapCenter;
    private Location lastLocation;
    private SwipeRefreshLayout swipeRefreshLayout;

    private int workspaceId;
    private Context context;
    private BaseActivity baseActivity;
    /**
     * Position the camera keeps clear of the sheet; setCameraTarget only sets it to non-null
     * values, and the hidden callback clears it.
     */
    private LatLng cameraTarget = null;

    /**
     * Recomputed from the toolbar and status bar heights on every zoomToBounds call.
     */
    private int mapPadding = 20;
    private float defaultZoom = DEFAULT_ZOOM_LEVEL;
    private int sheetMaxHeight;
    private int screenHeight;
    /**
     * One of the BS_STATE codes or -1. The sheet methods set it at once, and the callback sets it
     * again when the library reports the real state.
     */
    private int bottomSheetState = BS_STATE_HIDDEN;
    /**
     * Value of bottomSheetState just before the latest callback changed it.
     */
    private int previousBottomState;
    /**
     * Last stable state recorded by the callback after its camera adjustment; moveCameraAboveSheet
     * only shifts when the current state differs from it.
     */
    private int lastSavedState;

    private long pollingIntervalMs = DEFAULT_POLLING_INTERVAL;
    /**
     * When false, hideBottomSheet does nothing, the sheet is not hideable and back presses go
     * straight to the activity.
     */
    private boolean collapsible = true;

    private IPollingListener pollingListener;
    private PollingDataTask pollingTask;
    /**
     * Created on the first add; the sheet callback and showContent walk it to report state
     * changes.
     */
    private ArrayList<IWorkspaceBottomSheetChangeListener> bottomSheetListeners;
    /**
     * Skipped by the callback while any other listener is registered.
     */
    private IWorkspaceBottomSheetChangeListener defaultBottomSheetListener;
    /**
     * Held until showListenerRunnable registers it as the default listener.
     */
    private IWorkspaceBottomSheetChangeListener pendingBottomSheetListener;

    /**
     * Only created by addMapLayout(true); onSheetSlide changes its alpha.
     */
    private View dimView;
    private CustomMaxHeightLinearLayout maxHeightLayout;
    private NestedScrollView contentScrollView;

    /**
     * Net vertical pixels that moveCameraAboveSheet has scrolled the camera; the hidden callback
     * scrolls back by this amount and resets it to 0.
     */
    private int cameraOffset = 0;
    /**
     * Size of the latest single shift, used to back out only that step when the sheet shrinks.
     */
    private int lastCameraMove = 0;

    /**
     * Binds the sheet views from the frame installed by setContentView(int), so it has to run
     * after that. It installs the state callback and leaves the sheet hidden and hideable.
     */
    private void initBottomSheet() {
        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        maxHeightLayout = bottomSheetLayout.findViewById(R.id.ll_custom_max_height);
        bottomSheetHeader = bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_header);
        bottomSheetContent = bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_content);
        contentScrollView = bottomSheetLayout.findViewById(R.id.bottom_sheet_content_nested_scrollview);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Needs maxHeightLayout, which is bound just above.
        updateSheetMaxHeight(false);

        bottomSheetBehavior.setBottomSheetCallback(bottomListener);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(false);

        bottomSheetLayout.requestLayout();
        // collapsible is still true at this point, so the sheet does start hidden.
        hideBottomSheet();
        // A tap on the header steps through the states by way of toggleBottomSheet.
        bottomSheetHeader.setOnClickListener(v -> toggleBottomSheet());
    }

    private void initToolbarViews() {
        toolbarLayout = findViewById(R.id.rl_workspace_toolbar);
        backArrow = findViewById(R.id.iv_back_arrow);
        workspaceIcon = findViewById(R.id.iv_workspace_icon);
        infoButton = findViewById(R.id.iv_workspace_info);
        myLocationButton = findViewById(R.id.iv_workspace_map_my_location);
        zoomOutButton = findViewById(R.id.iv_workspace_map_zoom_out);
        titleView = findViewById(R.id.tv_workspace_title);
    }

    /**
     * Turns library states into BS_STATE codes, moves the camera for stable states and then
     * notifies the listeners with the current workspace id.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomListener = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            // Saved before the switch, so getPreviousBottomState returns the state before this
            // change.
            previousBottomState = bottomSheetState;
            switch (newState) {
                case BottomSheetBehavior.STATE_DRAGGING:
                    bottomSheetState = -1;
                    break;
                case BottomSheetBehavior.STATE_HIDDEN:
                    bottomSheetState = BS_STATE_HIDDEN;
                    cameraTarget = null;
                    if (cameraOffset != 0 && map != null) {
                        Timber.d("Move camera by: %d", cameraOffset);
                        // Scrolling by the negated offset puts the map back where it was before
                        // the shifts; for example, an offset of 25 px is undone with scrollBy(0,
                        // -25).
                        map.animateCamera(CameraUpdateFactory.scrollBy(0.000000f, -cameraOffset), CAMERA_MOVEMENT_ANIMATION_DURATION, null);
                        cameraOffset = 0;
                        lastCameraMove = 0;
                    }
                    lastSavedState = bottomSheetState;
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    bottomSheetState = BS_STATE_VISIBLE;
                    // Called before lastSavedState is updated, so the comparison inside still sees
                    // the previous stable state; for example, after hidden to collapsed it
                    // compares 201 with 200 and moves.
                    if (map != null && cameraTarget != null) {
                        moveCameraAboveSheet(cameraTarget);
                    }
                    lastSavedState = bottomSheetState;
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    // With an empty body the code stays -1, so listeners get -1 and the camera
                    // does not move.
                    bottomSheetState = -1;
                    if (bottomSheetContent.getChildCount() > 0) { //if content is there, bs goes expanded
                        bottomSheetState = BS_STATE_FULLY_EXPANDED;
                        if (map != null && cameraTarget != null) {
                            moveCameraAboveSheet(cameraTarget);
                        }
                    }
                    lastSavedState = bottomSheetState;
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    bottomSheetState = -1;
                    break;
            }
            if (bottomSheetListeners != null) {
                try {
                    for (IWorkspaceBottomSheetChangeListener listener : bottomSheetListeners) {
                        if (bottomSheetListeners.size() > 1 && listener.equals(defaultBottomSheetListener)) { //the default listener is skipped while other listeners are registered
                            continue;
                        }
                        listener.onStateChanged(workspaceId, bottomSheetState);
                    }
                } catch (ConcurrentModificationException ex) {
                    Timber.e(ex);
                }
            }
        }

        @Override
        public void onSlide(View view, float slideOffset) {
            // Only drives the dim overlay; the camera is handled on state changes.
            onSheetSlide(slideOffset);
        }
    };

    /**
     * One-shot listener: on the first hidden report it unregisters itself and collapses the sheet.
     * This is how resetBottomSheet takes a shown sheet down and back to its peek height.
     */
    private void addCollapseOnHiddenListener() {
        if (bottomSheetBehavior != null) {
            addBottomSheetListener(new IWorkspaceBottomSheetChangeListener() {
                @Override
                public void onStateChanged(int workspaceId, int newState) {
                    if (newState == BS_STATE_HIDDEN) {
                        bottomSheetListeners.remove(this);
                        collapseBottomSheet();
                    }
                }
            });
        }
    }

    public LinearLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }

    public RelativeLayout getToolbarLayout() {
        return toolbarLayout;
    }

    /**
     * Refused when not collapsible, so a non-collapsible sheet stays at its current state.
     */
    public void hideBottomSheet() {
        if (bottomSheetBehavior != null) {
            if (collapsible) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                bottomSheetState = BS_STATE_HIDDEN;
            }
        }
    }

    /**
     * Inflated without a parent; setContentView then places the subclass content into its content
     * group.
     */
    protected View inflateWorkspaceLayout() {
        return getInflater().inflate(R.layout.activity_workspace, null, false);
    }

    public void clearBottomSheetListeners() {
        if (bottomSheetListeners != null) {
            bottomSheetListeners.clear();
        }
    }

    /**
     * A hidden or moving sheet (-1) is collapsed straight away. A shown sheet is first hidden and
     * then collapsed when the hidden state is reported.
     */
    public void resetBottomSheet() {
        if (getBottomSheetState() != BS_STATE_VISIBLE && getBottomSheetState() != BS_STATE_FULLY_EXPANDED) {
            collapseBottomSheet();
        }
        else {
            hideBottomSheet();
            addCollapseOnHiddenListener(); //to fully hide bs and then to fully collapse bs
        }
    }

    /**
     * Sets the field at once so toggle and back handling see the new state before the callback
     * confirms it.
     */
    public void expandBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetState = BS_STATE_FULLY_EXPANDED;
        }
    }

    /**
     * Sets the field at once, like expandBottomSheet.
     */
    public void collapseBottomSheet() {
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetState = BS_STATE_VISIBLE;
        }
    }

    /**
     * Expanded goes to collapsed, hidden goes to collapsed, and visible goes to expanded only when
     * the body has content, otherwise to hidden if collapsible. A state of -1 does nothing.
     */
    public void toggleBottomSheet() {
        if (bottomSheetBehavior != null) {
            switch (bottomSheetState) {
                case BS_STATE_FULLY_EXPANDED:
                    collapseBottomSheet();
                    break;
                case BS_STATE_VISIBLE:
                    if (bottomSheetContent.getChildCount() > 0) {
                        expandBottomSheet();
                    }
                    else if (collapsible) {
                        hideBottomSheet();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        bottomSheetState = BS_STATE_HIDDEN;
                    }
                    break;
                case BS_STATE_HIDDEN:
                    collapseBottomSheet();
                    break;
            }
        }
    }

    /**
     * Does nothing until setPollingListener has created a task.
     */
    public void startPolling() {
        if (pollingTask != null) {
            pollingTask.start();
        }
    }

    public void stopPolling() {
        if (pollingTask != null) {
            pollingTask.stop();
        }
    }

    /**
     * Waits for the next layout pass so the view has a measured height, then removes itself so the
     * peek height is set once. bottomSheetBehavior must already exist.
     */
    public void evaluatePeekHeight(final View contenView) {
        contenView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contenView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = contenView.getHeight();
                bottomSheetBehavior.setPeekHeight(height);
            }
        });
    }

    // after the shown content was refilled in place, the peek height follows its header
    public void refreshLayout() {
        // The first header child is the view that showContent added.
        if (bottomSheetHeader != null && bottomSheetHeader.getChildCount() > 0) {
            evaluatePeekHeight(bottomSheetHeader.getChildAt(0));
        }
    }

    @Override
    public void onBackPressed() {
        // While the state is -1 and collapsible is true, none of the branches runs and the press
        // is ignored.
        if (bottomSheetBehavior != null && bottomSheetState == BS_STATE_FULLY_EXPANDED) {
            collapseBottomSheet();
        }
        else if (bottomSheetBehavior != null && bottomSheetState == BS_STATE_VISIBLE && collapsible) {
            hideBottomSheet();
        }
        else if ((bottomSheetBehavior != null && bottomSheetState == BS_STATE_HIDDEN) || !collapsible) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and baseActivity both refer to this activity; handler is the one
        // scheduleBottomSheetListener posts to.
        context = this;
        baseActivity = this;
        handler = new Handler();
    }

    /**
     * Builds the frame, puts the layout into its content group and only then binds the toolbar and
     * sheet views, because findViewById needs the content view in place.
     */
    public void setContentView(int layoutResID) {
        View workspaceLayout = inflateWorkspaceLayout();
        // The content group is passed only for layout params; attachToRoot is false, and
        // attachContent adds the view.
        View content = getLayoutInflater().inflate(layoutResID, findContentGroup(workspaceLayout), false);
        super.setContentView(attachContent(workspaceLayout, content, null));
        initToolbarViews();
        initBottomSheet();
    }

    public int getBottomSheetState() {
        return bottomSheetState;
    }

    public int getWorkspaceId() {
        return workspaceId;
    }

    public ImageView getZoomOutButton() {
        return zoomOutButton;
    }

    public GoogleMap getMap() {
        return map;
    }

    public NestedScrollView getContentScrollView() {
        return contentScrollView;
    }

    public int getPreviousBottomState() {
        return previousBottomState;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * @param parentView rootView in which to look for content group
     * @return content group layout view
     */
    private ViewGroup findContentGroup(View parentView) {
        return parentView.findViewById(getContentGroupId());
    }

    public int getContentGroupId() {
        return R.id.activity_base_content;
    }

    /**
     * updates max height of sheet based on <code>isExpanded</code> value
     * @param isExpanded true limits the sheet to half of the screen height, false limits it to the screen height minus the status bar offset
     */
    public void updateSheetMaxHeight(boolean isExpanded) {
        // Example: a screen of 1920 px and a status bar dimension of 63 px give 1920 -
        // (int)(103.95) = 1817 when not expanded, and 960 when expanded.
        float statusBarHeight = getResources().getDimension(R.dimen.status_bar_height);
        screenHeight = Utils.getScreenHeight(baseActivity);
        if (isExpanded) {
            sheetMaxHeight = screenHeight / 2;
        } else {
            sheetMaxHeight = screenHeight - (int) (statusBarHeight * 1.65);
        }
        maxHeightLayout.setMaxHeight(sheetMaxHeight);
        maxHeightLayout.requestLayout();
    }

    /**
     * Clears every current listener now and registers the given one after 600 ms, once the sheet
     * has had time to change.
     */
    public void scheduleBottomSheetListener(IWorkspaceBottomSheetChangeListener listener) {
        clearBottomSheetListeners();
        pendingBottomSheetListener = listener;
        // Removing the earlier post means that when calls come within 600 ms, only the last
        // listener gets registered.
        handler.removeCallbacks(showListenerRunnable);
        handler.postDelayed(showListenerRunnable, 600);
    }

    public void setCameraTarget(LatLng latLng) {
        if (latLng != null) {
            cameraTarget = latLng;
        }
    }

    /**
     * Attaches content to the content group of the inflated layout
     * @param inflatedLayout root layout of activity
     * @param content view to be attached as contentView
     * @param layoutParams layout params
     * @return inflated layout with attached content
     */
    protected View attachContent(View inflatedLayout, View content, ViewGroup.LayoutParams layoutParams) {
        // The cast requires the view found by getContentGroupId to be a FrameLayout.
        contentContainer = (FrameLayout) findContentGroup(inflatedLayout);
        // Clears earlier content first, so a repeated call replaces the view rather than stacking
        // it.
        contentContainer.removeAllViews();
        if (content != null) {
            if (layoutParams != null) {
                contentContainer.addView(content, layoutParams);
            } else {
                contentContainer.addView(content);
            }
        }
        return inflatedLayout;
    }

    /**
     * Unlike the resource-id overload, this one does not bind the toolbar or sheet views; the null
     * checks in the sheet methods then make them do nothing.
     */
    @Override
    public void setContentView(View view) {
        View workspaceLayout = inflateWorkspaceLayout();
        super.setContentView(attachContent(workspaceLayout, view, null));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View workspaceLayout = inflateWorkspaceLayout();
        super.setContentView(attachContent(workspaceLayout, view, params));
    }

    public boolean isFullscreenMode() {
        return false;
    }

    /**
     * bottomSheetBehavior has to exist, so call this after setContentView(int).
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        bottomSheetBehavior.setHideable(collapsible);
    }

    private void onSheetSlide(float slideOffset) {
        // Dims only when the sheet is at least half the screen tall. Offsets between hidden and
        // collapsed are negative, so the overlay stays gone below the peek height.
        if (dimView != null && bottomSheetLayout.getHeight() >= screenHeight/2) {
            if (slideOffset > 0.0f) {
                // At full expansion, offset 1.0 gives alpha 153 of 255; at 0.5 it gives 76.
                dimView.getBackground().setAlpha((int) (slideOffset * 153.6));
                dimView.setVisibility(View.VISIBLE);
            } else {
                dimView.getBackground().setAlpha(0);
                dimView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * sets the colors and offset of the refresh indicator and disables the view
     * @param color1 from colors.xml
     * @param color2 from colors.xml
     */
    public void setRefreshColors(int color1, int color2) {
        // Looked up at call time; if no such view exists yet, swipeRefreshLayout stays null and
        // nothing is styled.
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        if (swipeRefreshLayout != null) {
            // Disabled so a user swipe cannot start a refresh; only code can show the indicator.
            swipeRefreshLayout.setEnabled(false);
            // The arguments are color resource ids, turned into color values here.
            swipeRefreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(context, color1), android.support.v4.content.ContextCompat.getColor(context, color2));
            swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));
        }
    }

    public Boolean isLatLngVisible(LatLng position) {
        // Needs the map to be ready; the bounds come from the current camera projection.
        LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
        return bounds.contains(position);
    }

    public void zoomToCenter(float zoom) {
        if (map != null) {
            // mapCenter is the camera target captured in onMapReady.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, zoom));
        }
    }

    public void addMapLayout(boolean withDim) {
        SwipeRefreshLayout mapLayout = (SwipeRefreshLayout) getLayoutInflater().inflate(R.layout.layout_workspace_map, contentContainer, false);
        // Added after the subclass content, so the map sits above it in the frame.
        contentContainer.addView(mapLayout);

        if (withDim) {
            // Added after the map, so the overlay draws over it; a tap on it collapses the sheet.
            dimView = new View(contentContainer.getContext());
            dimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dimView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorAppBlack));
            dimView.setVisibility(View.GONE);
            dimView.setOnClickListener(v -> collapseBottomSheet());
            contentContainer.addView(dimView);
        }
    }

    private void addBottomSheetListener(IWorkspaceBottomSheetChangeListener listener) {
        // Created lazily, so the list can be null before the first listener is added.
        if (bottomSheetListeners == null) {
            bottomSheetListeners = new ArrayList<>();
        }
        bottomSheetListeners.add(listener);
    }

    /**
     * Moves camera above sheet by a relative way -> moves a previous camera position by a necessary offset
     */
    public void moveCameraAboveSheet(LatLng position) {
        // The state check makes the camera shift only once per change to a new stable state, not
        // on every callback.
        if (map != null && bottomSheetLayout != null && bottomSheetHeader != null && position != null && bottomSheetState != lastSavedState) {
                // An expanded sheet covers its full height; otherwise only the header, the peek
                // area, covers the map.
                View sheetView = bottomSheetState == BS_STATE_FULLY_EXPANDED ? bottomSheetLayout : bottomSheetHeader;
                if (sheetView.getHeight() > 0) {
                    Point screenPoint = map.getProjection().toScreenLocation(position);
                    // Screen y where the sheet begins, measured from the top of the content frame.
                    int sheetTop = contentContainer.getHeight() - sheetView.getHeight();

                    // By default the whole earlier shift is undone, or nothing happens if there
                    // was none.
                    int moveBy = cameraOffset != 0 ? -cameraOffset : cameraOffset;

                    if (screenPoint.y + 75 > sheetTop) {
                        // Example: a frame of 1800 and a header of 300 give a sheetTop of 1500; a
                        // point at y 1450 gives 1525 > 1500, so moveBy = -50 + 75 = 25, which
                        // lifts the point to 75 px above the sheet.
                        moveBy = - (sheetTop - screenPoint.y) + 75;
                    }
                    else if (cameraOffset != 0 && screenPoint.y + cameraOffset > sheetTop) {
                        if (lastCameraMove != 0) {
                            if (sheetView.getHeight() > lastCameraMove || cameraOffset > lastCameraMove) {
                                moveBy = -lastCameraMove;
                            }
                            else {
                                // Example: offset 600, last move 600, header 300 and point y 1000
                                // (1600 > 1500) give moveBy = -600 + 300 = -300, and the offset
                                // becomes 300.
                                moveBy += sheetView.getHeight();
                            }
                        }
                        else {
                            moveBy += sheetView.getHeight();
                        }
                    }
                    // Kept as a running total so the hidden callback can undo every shift with one
                    // scroll.
                    cameraOffset += moveBy;
                    map.animateCamera(CameraUpdateFactory.scrollBy(0.000000f, moveBy), 100, null);
                    Timber.d("Camera moved by: %d, moveBy: %d, prev: %d", cameraOffset, moveBy, lastCameraMove);
                    lastCameraMove = moveBy;
                }
        }
    }

    /**
     * If the workspace id is the same, the existing views are kept and only the peek height is
     * recomputed from headerContent, when given. Otherwise listeners of the previous workspace get a hidden
     * notification under the old id, and only if the sheet was shown (VISIBLE or FULLY_EXPANDED;
     * -1 is not above HIDDEN). After that, listeners, header and body are replaced.
     */
    public void showContent(View headerContent, View bodyContent, int workspaceId, IWorkspaceBottomSheetChangeListener listener) {
        // workspaceId starts at 0, so a first call with id 0 takes this branch and keeps the
        // current views.
        if (bottomSheetBehavior != null && bottomSheetLayout != null && this.workspaceId == workspaceId) {
            if (headerContent != null) {
                evaluatePeekHeight(headerContent);
            }
        } else if (bottomSheetBehavior != null && bottomSheetLayout != null) {
            if (bottomSheetState > BS_STATE_HIDDEN) {
                if (bottomSheetListeners != null) {
                    for (IWorkspaceBottomSheetChangeListener listenerBuff : bottomSheetListeners) {
                        listenerBuff.onStateChanged(this.workspaceId, BS_STATE_HIDDEN);
                    }
                }
            }
            // Updated only after the old listeners have been told, so they got the old id.
            this.workspaceId = workspaceId;
            bottomSheetState = BS_STATE_HIDDEN;
            // Zero until the new header is measured, so the old peek height is not used for the
            // new content.
            bottomSheetBehavior.setPeekHeight(0);
            if (bottomSheetListeners != null) {
                bottomSheetListeners.clear();
            }
            if (listener != null) {
                // Becomes the default listener, which the callback skips once other listeners are
                // added.
                defaultBottomSheetListener = listener;
                addBottomSheetListener(listener);
            }
            bottomSheetHeader.removeAllViews();
            bottomSheetContent.removeAllViews();

            if (headerContent != null) {
                bottomSheetHeader.addView(headerContent);
            }
            if (bodyContent != null) {
                bottomSheetContent.addView(bodyContent);
            }

            // The header height is only known after layout. The listener removes itself, sets the
            // peek height once and resets the dim overlay to the collapsed look.
            bottomSheetLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomSheetLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = headerContent != null ? headerContent.getHeight() : 0;
                    bottomSheetBehavior.setPeekHeight(height);
                    if (dimView != null) {
                        dimView.setVisibility(View.GONE);
                    }
                    onSheetSlide(0.00f);
                }
            });
        }
    }

    private Runnable showListenerRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 600 ms after scheduleBottomSheetListener; nothing happens if the pending
            // listener is null.
            setDefaultBottomSheetListener(pendingBottomSheetListener);
        }
    };

    public void setDefaultBottomSheetListener(IWorkspaceBottomSheetChangeListener listener) {
        // Adds without removing earlier entries, so a second call with the same listener registers
        // it twice.
        if (listener != null) {
            defaultBottomSheetListener = listener;
            addBottomSheetListener(defaultBottomSheetListener);
        }
    }

    /**
     * Each icon resource of 0 or less hides its button, and each boolean picks black or white
     * tint. Click handlers are set only when a listener is given.
     */
    public void setupToolbar(int backArrowRes, boolean backArrowBlack, int workspaceIconRes, String titleText, int textColor, int infoButtonRes,
            boolean infoButtonBlack, int locationButtonRes, boolean myLocationButtonBlack, int zoomButtonRes, boolean zoomButtonBlack, IWorkspaceToolbarClickListener toolbarClickListener) {

        toolbarLayout.setVisibility(View.VISIBLE);

        backArrow.setImageResource(backArrowRes);
        DrawableCompat.setTint(backArrow.getDrawable(), android.support.v4.content.ContextCompat.getColor(context, backArrowBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
        // Calls the activity's own back handling directly, so the sheet is not collapsed first as
        // onBackPressed would do.
        backArrow.setOnClickListener(v -> super.onBackPressed());
        int padding = (int) (getResources().getDimension(R.dimen.padding_small));

        if (workspaceIconRes > 0) {
            workspaceIcon.setVisibility(View.VISIBLE);
            workspaceIcon.setImageResource(workspaceIconRes);
        } else {
            workspaceIcon.setVisibility(View.GONE);
        }

        if (titleText != null) {
            titleView.setText(titleText);
            titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, textColor));
        } else {
            titleView.setVisibility(View.GONE);
        }

        setInfoIcon(infoButtonRes, infoButtonBlack);

        if (locationButtonRes > 0) {
            myLocationButton.setVisibility(View.VISIBLE);
            myLocationButton.setImageResource(locationButtonRes);
            DrawableCompat.setTint(myLocationButton.getDrawable(), android.support.v4.content.ContextCompat.getColor(context, myLocationButtonBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
            // An INVISIBLE info button counts as absent, so the location button then has no top
            // gap.
            if (infoButton.getVisibility() == View.VISIBLE) {
                myLocationButton.setPadding(0, padding, 0, 0);
            } else {
                myLocationButton.setPadding(0, 0, 0, 0);
            }
        } else {
            myLocationButton.setVisibility(View.GONE);
        }

        if (zoomButtonRes > 0) {
            zoomOutButton.setVisibility(View.VISIBLE);
            zoomOutButton.setImageResource(zoomButtonRes);
            DrawableCompat.setTint(zoomOutButton.getDrawable(), android.support.v4.content.ContextCompat.getColor(context, zoomButtonBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
            // The zoom button gets a top gap when either button above it is visible.
            if (infoButton.getVisibility() == View.VISIBLE || myLocationButton.getVisibility() == View.VISIBLE) {
                zoomOutButton.setPadding(0, padding, 0, 0);
            } else {
                zoomOutButton.setPadding(0, 0, 0, 0);
            }
        } else {
            zoomOutButton.setVisibility(View.GONE);
        }

        if (toolbarClickListener != null) {
            infoButton.setOnClickListener(v -> toolbarClickListener.onInfoClick());
            myLocationButton.setOnClickListener(v -> {
                // The sheet is hidden before the listener runs, so the camera move it starts is
                // not covered; this does nothing when not collapsible.
                hideBottomSheet();
                toolbarClickListener.onMyLocationClick();
            });
            zoomOutButton.setOnClickListener(v -> {
                hideBottomSheet();
                toolbarClickListener.onZoomOutClick();
            });
        }
    }

    public void setInfoIcon(int infoButtonRes, boolean infoButtonBlack) {
        if (infoButtonRes > 0) {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setImageResource(infoButtonRes);
            DrawableCompat.setTint(infoButton.getDrawable(), android.support.v4.content.ContextCompat.getColor(context, infoButtonBlack ? R.color.colorAppBlack : R.color.colorAppWhite));
        } else {
            infoButton.setVisibility(View.INVISIBLE); //INVISIBLE keeps the other icons aligned
        }
    }

    /**
     * Stops any running task and creates a fresh one that has not started; call startPolling to
     * begin.
     */
    public void setPollingListener(IPollingListener listener) {
        pollingListener = listener;
        if (pollingTask != null) {
            pollingTask.stop();
        }
        pollingTask = this.new PollingDataTask();
    }

    public void setPollingInterval(long intervalMs) {
        pollingIntervalMs = intervalMs;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Saves the starting camera target and zoom, which zoomToCenter and zoomToBounds fall back
        // to.
        mapCenter = map.getCameraPosition().target;
        defaultZoom = map.getCameraPosition().zoom;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        // Example: a starting zoom of 12 sets the minimum zoom to 7.
        map.setMinZoomPreference(defaultZoom - 5);
        try {
            // Throws SecurityException without location permission; it is ignored here, and
            // onLocationResult tries again once a location arrives.
            map.setMyLocationEnabled(true);
        }
        catch(SecurityException ex) {
        }
        addLocationListener(this);
    }

    public void moveToCurrentLocation(float preferredZoom) {
        // Uses the base class's last known fix. With none, it registers for updates, but the later
        // result only updates lastLocation and does not move the camera.
        lastLocation = getLastKnownLocation();
        if (lastLocation != null && map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), preferredZoom));
        }
        else if (lastLocation == null) {
            addLocationListener(this);
        }
    }

    /**
     * Zooms camera to given bounds with the given padding
     * @param bounds bounds to zoom to
     * @param boundsPadding padding passed to the camera update
     */
    public void zoomToBounds(LatLngBounds bounds, int boundsPadding) {
        if (map != null && bounds != null) {
            // Example: a toolbar of 150 and a status bar of 50 give mapPadding 150, side padding
            // 37 and bottom padding 37, or 150 when the sheet shows its peek.
            mapPadding = (int) (0.75 * (getToolbarLayout().getHeight() + getStatusBarHeight()));
            int paddingBottom = mapPadding / 4;
            if (bottomSheetBehavior != null && bottomSheetState == BS_STATE_VISIBLE) {
                paddingBottom = mapPadding;
            }
            int paddingPx = mapPadding / 4;
            map.setPadding(paddingPx, mapPadding, paddingPx, paddingBottom);
            CameraUpdate cameraBuilder = CameraUpdateFactory.newLatLngBounds(bounds, boundsPadding);
            map.moveCamera(cameraBuilder);
            // The padding only shapes this one bounds fit and is reset right after.
            map.setPadding(0, 0, 0, 0);
        }
        else {
            // With no map this runs zoomToCenter, which also does nothing.
            zoomToCenter(defaultZoom);
        }
    }

    public void animateCameraTo(LatLng target, float zoomLevel) {
        if (map != null) {
            // Animates over 400 ms; nothing happens before the map is ready.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel), 400, null);
        }
    }

    @Override
    public void onLocationResult(Location location, boolean permissionGranted, boolean timeout) {
        // A denied permission shows the dialog and leaves lastLocation unchanged.
        if (permissionGranted == false) {
            showMessageDialog(getString(R.string.dialog_location_permission_title), getString(R.string.dialog_location_permission_msg), -1);
        } else if (timeout == false && location != null) {
            lastLocation = location;
            try {
                // Turns the location layer on now that a fix shows permission is granted; a
                // SecurityException is ignored as in onMapReady.
                map.setMyLocationEnabled(true);
            }
            catch(SecurityException ex) {
            }
        } else {
            // A timeout or a missing fix clears lastLocation, so moveToCurrentLocation registers
            // again.
            lastLocation = null;
        }
    }

    @Override
    public void b(int requestCode) {

    }

    @Override
    public void c(int requestCode) {
        // Only request code 89 closes the activity; other codes are ignored.
        if (requestCode == 89) {
            finish();
        }
    }

    @Override
    public void d(int requestCode) {

    }

    /**
     * Type codes used here: 0 for TripStopId and 1 for TripPosId.
     */
    public static interface IMarkerId extends ApiBase.IApiParcelable {
        public int getType();
    }

    public static class TripStopId extends ApiBase.ApiParcelable implements IMarkerId {

        public final int tripId;
        public final int stopId;
        public final int sequence;

        public TripStopId(int tripId, int stopId, int sequence) {
            this.tripId = tripId;
            this.stopId = stopId;
            this.sequence = sequence;
        }

        /**
         * Reads the ints in the same order save writes them.
         */
        public TripStopId(ApiDataIO.ApiDataInput in) {
            this.tripId = in.readInt();
            this.stopId = in.readInt();
            this.sequence = in.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(this.tripId);
            out.writeInt(this.stopId);
            out.writeInt(this.sequence);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof TripStopId)) {
                return false;
            }
            TripStopId other = (TripStopId)o;
            return other == null ? false : (this.tripId != other.tripId ? false : (this.stopId != other.stopId ? false : true));
        }

        @Override
        public int hashCode() {
            // Example: tripId 3 and stopId 5 give (17 * 29 + 3) * 29 + 5 = 14389.
            int result = 17;
            result = 29 * result + this.tripId;
            result = 29 * result + this.stopId;
            return result;
        }

        /**
         * Rebuilds instances from ApiDataInput through the reading constructor.
         */
        public static final ApiBase.ApiCreator<TripStopId> CREATOR = new ApiBase.ApiCreator<TripStopId>() {
            @Override
            public TripStopId create(ApiDataIO.ApiDataInput in) {
                return new TripStopId(in);
            }

            @Override
            public TripStopId[] newArray(int size) {
                return new TripStopId[size];
            }
        };
    }

    /**
     * Has the same fields as TripStopId but no equals or hashCode override, so two instances are
     * equal only when they are the same object.
     */
    public static class TripPosId extends ApiBase.ApiParcelable implements IMarkerId {

        public final int tripId;
        public final int stopId;
        public final int sequence;

        public TripPosId(int tripId, int stopId, int sequence) {
            this.tripId = tripId;
            this.stopId = stopId;
            this.sequence = sequence;
        }

        public TripPosId(ApiDataIO.ApiDataInput in) {
            this.tripId = in.readInt();
            this.stopId = in.readInt();
            this.sequence = in.readInt();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(this.tripId);
            out.writeInt(this.stopId);
            out.writeInt(this.sequence);
        }

        @Override
        public int getType() {
            return 1;
        }

        public static final ApiBase.ApiCreator<TripPosId> CREATOR = new ApiBase.ApiCreator<TripPosId>() {
            @Override
            public TripPosId create(ApiDataIO.ApiDataInput in) {
                return new TripPosId(in);
            }

            @Override
            public TripPosId[] newArray(int size) {
                return new TripPosId[size];
            }
        };
    }

    /**
     * @param trips list of trips, only the first one is checked
     * @return a TripPosId when isUrmPos is set and the first trip has position data, null otherwise
     */
    public static IMarkerId createTripMarkerId(boolean isUrmPos, com.google.common.collect.ImmutableList<TripWithPos> trips) {
        // The first trip's position is dereferenced, so it has to be non-null when isUrmPos is
        // true and the list is not empty.
        if (isUrmPos && trips != null && trips.size() > 0 && trips.get(0).position.getCores().size() > 0) {
            return new TripPosId(0, 0, 0);
        }
        return null;
    }

    protected static LatLng toLatLng(LocPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Inner class, so each run reads the activity's current pollingListener and pollingIntervalMs.
     */
    public class PollingDataTask implements Runnable {
        public Handler handler = new Handler();
        public boolean running = false;
        public boolean firstRun = true;

        /**
         * Runs at once. On a fresh task that first run only schedules the next one, so the first
         * poll comes one interval later.
         */
        public void start() {
            running = true;
            run();
        }

        public void stop() {
            // Clearing running also stops a run that is already posted from scheduling again.
            running = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                // firstRun is never set back, so after stop and start the immediate run polls at
                // once.
                if (!firstRun) {
                    if (pollingListener != null) {
                        pollingListener.onPoll();
                    }
                }
                firstRun = false;
                // Schedules on the uptime clock, which does not count time in deep sleep.
                handler.postAtTime(this, SystemClock.uptimeMillis() + pollingIntervalMs);
            }
        }
    }

    public static interface IWorkspaceBottomSheetChangeListener {
        public void onStateChanged(int workspaceId, int bottomSheetState);
    }

    public static interface IWorkspaceToolbarClickListener {
        public void onMyLocationClick();
        public void onInfoClick();
        public void onZoomOutClick();
    }

    public static interface IPollingListener {
        public void onPoll();
    }

    /**
     * The position is read and written through CrwsTrainPositionInfo's creator after the trip id,
     * and both sides keep that order.
     */
    protected static class TripWithPos extends ApiBase.ApiParcelable {
        public final int tripId;
        public final CrwsDelay.CrwsTrainPositionInfo position;

        public TripWithPos(ApiDataIO.ApiDataInput in) {
            this.tripId = in.readInt();
            this.position = in.readObject(CrwsDelay.CrwsTrainPositionInfo.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.writeInt(this.tripId);
            out.writeObject(this.position, flags);
        }

        public static final ApiBase.ApiCreator<TripWithPos> CREATOR = new ApiBase.ApiCreator<TripWithPos>() {
            @Override
            public TripWithPos create(ApiDataIO.ApiDataInput in) {
                return new TripWithPos(in);
            }

            @Override
            public TripWithPos[] newArray(int size) {
                return new TripWithPos[size];
            }
        };
    }

    /**
     * Holds marker style values; there are only getters, so the values stay fixed after
     * construction.
     */
    public static class MarkerOptionsProperty {

        private String label;
        private LatLng position;
        private int selectionColor, borderColor, fillColor, bearing;
        private boolean selected;
        private float size;
        private Drawable icon;

        public MarkerOptionsProperty(Drawable icon, String label, LatLng position, int textColor, int selectionColor, int borderColor, int fillColor, boolean selected,
                float size, int bearing) {
            this.icon = icon;
            this.label = label;
            this.position = position;
            this.selectionColor = selectionColor;
            this.borderColor = borderColor;
            this.fillColor = fillColor;
            this.selected = selected;
            this.size = size;
            this.bearing = bearing;
        }

        public int getFillColor() {
            return fillColor;
        }

        public int getBearing() {
            return bearing;
        }

        public Drawable getIcon() {
            return icon;
        }

        public LatLng getPosition() {
            return position;
        }

        public float getSize() {
            return size;
        }

        public int getSelectionColor() {
            return selectionColor;
        }

        public int getBorderColor() {
            return borderColor;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
