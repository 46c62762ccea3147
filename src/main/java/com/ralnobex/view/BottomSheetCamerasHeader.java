/*
 * Bottom-sheet header showing a camera's name and a close button that reports to an
 * IBottomSheetCallbacks listener. Views are bound in onFinishInflate, so setupCallbacks and
 * setupData need the layout inflated first. A missing name shows the not-available text.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Camera;
import com.ralnobex.trnava.R;

public class BottomSheetCamerasHeader
  extends LinearLayout
{
  private IBottomSheetCallbacks    callbacks;
  private BaseActivity             activity;
  private LinearLayout             closeButton;
  private TextView                 nameView;


  public
    BottomSheetCamerasHeader(Context context)
  {
    this(context, null);
  }


  public
    BottomSheetCamerasHeader(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetCamerasHeader(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    // The context must be a BaseActivity; it supplies the fallback string.
    activity = (BaseActivity) context;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    nameView = findViewById(R.id.tv_bts_header_camera_name);
    closeButton = findViewById(R.id.ll_bts_header_camera_close);
  }


  /**
   * The listener is attached only for non-null callbacks, removed for null, and reads the field
   * on each click.
   */
  public void
    setupCallbacks(IBottomSheetCallbacks callbacks)
  {
    this.callbacks = callbacks;

    if (this.callbacks != null) {
      closeButton.setOnClickListener(new OnClickListener()
      {
        @Override
        public void
          onClick(View v)
        {
          BottomSheetCamerasHeader.this.callbacks.onClose();
        }
      });
    }
    else {
      closeButton.setOnClickListener(null);
    }
  }


  public void
    setupData(Camera camera)
  {
    // A null camera leaves the previous name on screen.
    if (camera != null) {
      String name = camera.getName();

      if (name != null && name.length() > 0) {
        nameView.setText(name);
      }
      else {
        nameView.setText(activity.getString(R.string.string_na));
      }
    }
  }


  /**
   * Implemented by the sheet owner to react to the close button.
   */
  public interface IBottomSheetCallbacks {
    void onClose();
  }
}
