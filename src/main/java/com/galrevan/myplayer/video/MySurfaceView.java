/*
 * A SurfaceView that resizes itself for the video it shows. When the player reports a new video
 * size, it reapplies the initial full-screen choice on the UI thread. In full-screen mode it fills
 * the parent. Otherwise it shrinks to the largest box with the video's aspect ratio that fits
 * inside its current size, keeping its padding.
 */
package com.galrevan.myplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galrevan.myplayer.log.MyLog;
import com.galrevan.myplayer.player.AbstractPlayer;

public class MySurfaceView extends SurfaceView implements AbstractPlayer.PlayerEventListener {

    private int width;
    private int height;
    private boolean full = false;
    /**
     * 初始化时设定的全屏状态，视频尺寸变化时据此调用setFull
     */
    private boolean firstFull = false;

    public MySurfaceView(Context context) {
        super(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets both the current state and the remembered initial state without touching the layout.
     * The layout changes only on the next size change or setFull call.
     */
    public void initFullState(boolean full) {
        this.firstFull = full;
        this.full = full;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The fields start at 0, so the first non-zero size triggers a resize, while a repeat of
        // the same size does not.
        boolean reset = true;
        if (this.width == width && this.height == height) {
            reset = false;
        }
        this.width = width;
        this.height = height;
        MyLog.i("videoAspect width: " + width + "、height: " + height);
        if (reset) {
            // post runs the resize on the view's UI thread, where layout params are changed.
            post(new Runnable() {
                @Override
                public void run() {
                    setFull(firstFull);
                }
            });
        }
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (full) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Calculate the new size.
            int initialWidth = getWidth();
            int initialHeight = getHeight();
            // The base is the view's current size, so after one shrink a later call fits inside
            // the smaller box.
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;

            final double viewAspectRatio = (double) initialWidth / initialHeight;
            final double videoAspectRatio = (double) width / height;

            // Example: a 1080x1920 view with no padding and a 1920x1080 video give ratios 0.5625
            // and about 1.78. The height becomes 1080*1080/1920 = 607, so the view is 1080x607.
            if (videoAspectRatio < viewAspectRatio) {
                // Video narrower than the view; restrict width.
                initialWidth = initialHeight * width / height;
            } else {
                // Video wider than the view; restrict height.
                initialHeight = initialWidth * height / width;
            }
            lp.width = initialWidth + horizPadding;
            lp.height = initialHeight + vertPadding;
        }
        // Applying the params requests a new layout at the computed size.
        setLayoutParams(lp);
    }
}
