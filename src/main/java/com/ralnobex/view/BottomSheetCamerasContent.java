/*
 * Bottom-sheet body for a camera that sizes a 4:3 image area, loads the snapshot through Picasso,
 * and switches among four states: cover with progress bar, loaded photo, MJPEG video and a
 * camera-off panel. setupData sizes the views and waits for the next layout before calling
 * showCamera, so the photo view has real dimensions to resize to. The video view's listener runs
 * showVideo on the UI thread, which cancels any pending offline runnable. The last URL built is
 * kept for the fullscreen button and getWholeUrl.
 */
package com.ralnobex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralnobex.activity.CamerasWorkspaceActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Camera;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.longdo.mjpegviewer.MjpegView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class BottomSheetCamerasContent
  extends RelativeLayout
{
  /**
   * The context cast to the cameras activity; it supplies Picasso's context, screen width,
   * UI-thread posting and stream opening.
   */
  CamerasWorkspaceActivity activity;
  private ImageView                photoView;
  private MjpegView                videoView;
  private ImageView                coverView;
  private ImageView                fullscreenButton;
  private LinearLayout             cameraOffLayout;
  private ProgressBar              progressBar;
  /**
   * Server URL plus the snapshot path from the most recent showCamera call; null before the first
   * call.
   */
  private String                   wholeUrl = null;
  /**
   * Switches to the offline state, making the same view changes as a failed snapshot load.
   */
  private Runnable                 offlineRunnable;
  private Handler                  handler;


  public
    BottomSheetCamerasContent(Context context)
  {
    this(context, null);
  }


  public
    BottomSheetCamerasContent(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetCamerasContent(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    activity = (CamerasWorkspaceActivity) context;
    // Bound to the Looper of the thread that constructs the view.
    handler = new Handler();

    offlineRunnable = () -> {
      fullscreenButton.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      videoView.setVisibility(View.GONE);
      coverView.setVisibility(View.VISIBLE);
      cameraOffLayout.setVisibility(View.VISIBLE);
    };
  }


  public String
    getWholeUrl()
  {
    return wholeUrl;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    photoView = findViewById(R.id.iv_bts_content_photo);
    videoView = findViewById(R.id.mjpegv_bts_content_video);
    coverView = findViewById(R.id.iv_bts_content_cover);
    fullscreenButton = findViewById(R.id.iv_bts_content_fullscreen_btn);
    cameraOffLayout = findViewById(R.id.ll_bts_content_camera_off);
    progressBar = findViewById(R.id.pb_video_load);
    videoView.setListener(new MjpegView.c_2()
    {
      @Override
      public void
        a()
      {
        // Visibility changes must run on the UI thread, so showVideo is posted through the
        // activity.
        activity.runOnUiThread(() -> showVideo());
      }
    });
  }


  public void
    setupData(final Camera camera)
  {
    if (camera != null) {
      LayoutParams photoViewLp = (LayoutParams) photoView.getLayoutParams();
      // Height is 75% of the screen width, a 4:3 frame: a 1080 px wide screen gives 810 px. The
      // cover view shares the same params object.
      photoViewLp.height = (int) (Utils.getScreenWidth(activity) * 0.75);
      photoView.setLayoutParams(photoViewLp);
      coverView.setLayoutParams(photoViewLp);

      // Deferred to the next global layout so that photoView.getWidth and getHeight, used for the
      // Picasso resize in showCamera, reflect the new height.
      ViewUtils.runOnceOnGlobalLayout(photoView, () -> {
        // A missing or empty snapshot goes straight to the offline state.
        if (camera.getSnapshot() != null && camera.getSnapshot().length() > 0) {
          showCamera(camera);
        }
        else {
          fullscreenButton.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          videoView.setVisibility(View.GONE);
          coverView.setVisibility(View.VISIBLE);
          cameraOffLayout.setVisibility(View.VISIBLE);
        }
      });
    }
  }


  public void
    showCamera(final Camera camera)
  {
    // Loading state: the cover and spinner are visible, and the photo stays hidden until Picasso
    // reports success.
    coverView.setVisibility(View.VISIBLE);
    fullscreenButton.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    cameraOffLayout.setVisibility(View.GONE);
    photoView.setVisibility(View.GONE);
    wholeUrl = buildUrl(camera.getSnapshot());

    RequestCreator requestCreator = Picasso.with(activity).load(wholeUrl);

    requestCreator.resize(photoView.getWidth(), photoView.getHeight());

    requestCreator.centerCrop();

    requestCreator.into(photoView, new Callback() {
      @Override
      public void
        onError()
      {
        fullscreenButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        cameraOffLayout.setVisibility(View.VISIBLE);
      }

      @Override
      public void
        onSuccess()
      {
        fullscreenButton.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cameraOffLayout.setVisibility(View.GONE);
      }
    });

    // The listener reads wholeUrl at click time, so it opens the URL from the most recent
    // showCamera call.
    fullscreenButton.setOnClickListener(v -> activity.openStream(wholeUrl));
  }


  private String
    buildUrl(String snapshotOrStream)
  {
    // Plain concatenation, so the snapshot must be a path relative to the server URL, with exactly
    // one side supplying the separator.
    return BackendApi.getServerUrl() + snapshotOrStream;
  }


  final void
    showVideo()
  {
    // Cancels a pending offline switch so it cannot hide the video once it is showing.
    handler.removeCallbacks(offlineRunnable);
    fullscreenButton.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.VISIBLE);
    coverView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    cameraOffLayout.setVisibility(View.GONE);
  }
}
