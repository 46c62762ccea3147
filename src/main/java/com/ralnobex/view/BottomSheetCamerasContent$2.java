package com.ralnobex.view;

import com.longdo.mjpegviewer.MjpegView;

class BottomSheetCamerasContent$2
  implements MjpegView.c_2
{
  BottomSheetCamerasContent content;


  @Override
  public void
    a()
  {
    // showVideo changes views, so it is run on the UI thread.
    content.activity.runOnUiThread(() -> content.showVideo());
  }
}
