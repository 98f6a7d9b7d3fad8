/*
 * A VideoCallView that lays out video in a small monitor frame with touch handling removed. The
 * frame is capped to a square of 20% of the screen's longer side. The full view is inset by the
 * background drawable's padding, and the picture-in-picture is a square anchored at the frame's
 * bottom-right corner.
 */
package com.solvanor.android.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class VideoMonitorCallView
  extends VideoCallView
{
  private static final double VIDEO_MONITOR_FRAME_SIZE_RATIO = 0.2D;
  private static final double VIDEO_MONITOR_PIP_SIZE_RATIO = 0.45D;
  private VideoCallView.Size maxVideoMonitorSize;
  
  public VideoMonitorCallView(Context context)
  {
    this(context, null);
  }
  
  public VideoMonitorCallView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public VideoMonitorCallView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setOnTouchListener(null);
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    // Both sides use the longer screen dimension, so a 1920x1080 display gives a 384x384 cap.
    this.maxVideoMonitorSize = new VideoCallView.Size((int)(VIDEO_MONITOR_FRAME_SIZE_RATIO * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)), (int)(VIDEO_MONITOR_FRAME_SIZE_RATIO * Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels)));
  }
  
  /**
   * The bottom and right values are size minus padding, taken as coordinates. A 384x216 size with
   * 8 px padding gives the rect 8,8,376,208.
   */
  private Rect getVideoMonitorFullViewRect(VideoCallView.Size size)
  {
    Rect backgroundRect = getBackgroundRect();
    Rect rect = new Rect();
    rect.top = backgroundRect.top;
    rect.bottom = (size.h - backgroundRect.bottom);
    rect.left = backgroundRect.left;
    rect.right = (size.w - backgroundRect.right);
    return rect;
  }
  
  /**
   * An empty rect means no padding when there is no background.
   */
  public Rect getBackgroundRect()
  {
    Rect rect = new Rect();
    Drawable background = getBackground();
    if (background != null) {
      background.getPadding(rect);
    }
    return rect;
  }
  
  /**
   * With fullSize 384x216, pipSize 97x97 and 8 px padding, the result is left 287, top 119, right
   * 376, bottom 208.
   */
  public Rect getVideoMonitorMeasuredPipRect(VideoCallView.Size fullSize, VideoCallView.Size pipSize)
  {
    Rect backgroundRect = getBackgroundRect();
    int left = fullSize.w - pipSize.w;
    int top = fullSize.h - pipSize.h;
    return new Rect(left, top, left + pipSize.w - backgroundRect.right, top + pipSize.h - backgroundRect.bottom);
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // getRotation returns an index, so multiplying by 90 converts it to degrees; index 1 gives 90.
    int rotation = this.windowManager.getDefaultDisplay().getRotation() * 90;
    this.preview.videoSize.fixSize(rotation);
    VideoCallView.Size fullSize = this.fullView.videoSize.fitTo(this.maxVideoMonitorSize);
    this.fullView.rect = getVideoMonitorFullViewRect(fullSize);
    // The shared maxPipSize is changed in place into a square of 45% of the smaller full side. A
    // full height of 216 gives 97.
    int pipSide = (int)(VIDEO_MONITOR_PIP_SIZE_RATIO * Math.min(fullSize.w, fullSize.h));
    this.maxPipSize.h = pipSide;
    this.maxPipSize.w = pipSide;
    VideoCallView.Size pipSize = this.pipView.videoSize.fitTo(this.maxPipSize);
    this.pipView.rect = getVideoMonitorMeasuredPipRect(fullSize, pipSize);
    setMeasuredDimension(fullSize.w, fullSize.h);
  }
}
