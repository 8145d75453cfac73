/*
 * A TextureView that resizes itself for the video it shows. On each new video size it reapplies
 * the initial full-screen choice through post. In full-screen mode it fills the parent. Otherwise
 * it fits the video's aspect ratio inside its current size minus padding.
 */
package com.galrevan.myplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;

import com.galrevan.myplayer.player.AbstractPlayer;

public class MyTextureView extends TextureView implements AbstractPlayer.PlayerEventListener {

    private int width;
    private int height;
    private boolean full = false;
    /**
     * 初始化时设定的全屏状态，视频尺寸变化时据此调用setFull
     */
    private boolean firstFull = false;

    public MyTextureView(Context context) {
        super(context);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the state only. The layout follows on the next size change or setFull call.
     */
    public void initFullState(boolean full) {
        this.firstFull = full;
        this.full = full;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The fields start at 0, so the first non-zero size triggers a resize, while an unchanged
        // size does not.
        boolean reset = true;
        if (this.width == width && this.height == height) {
            reset = false;
        }
        this.width = width;
        this.height = height;
        if (reset) {
            // The resize runs later on the view's UI thread, where layout params are changed.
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
            // Measured from the current size, so repeated calls can only keep or shrink the box.
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;

            final double viewAspectRatio = (double) initialWidth / initialHeight;
            final double videoAspectRatio = (double) width / height;

            // Example: a 1000x500 view and a 640x480 video give ratios 2.0 and about 1.33. The
            // width becomes 500*640/480 = 666, so the view is 666x500.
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
