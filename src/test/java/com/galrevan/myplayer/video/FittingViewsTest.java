/*
 * Checks that MySurfaceView and MyTextureView set their layout params to fit a reported video size
 * inside the box they were laid out in. It also checks that they fill the parent when set full and
 * stay full when started full. Each view sits in a 600x600 FrameLayout, and the main looper is
 * idled after each change so posted work and layout passes run before sizes are read.
 */
package com.galrevan.myplayer.video;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.galrevan.myplayer.player.AbstractPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FittingViewsTest {

    private Activity activity;
    private FrameLayout parent;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        // The 600x600 parent is what a full view grows to.
        activity.setContentView(parent, new FrameLayout.LayoutParams(600, 600));
    }

    @Test
    public void mySurfaceViewFitsItselfToTheVideo() {
        MySurfaceView view = new MySurfaceView(activity);
        fitsAndFills(view, view::setFull, view::isFull);

        MySurfaceView full = new MySurfaceView(activity);
        full.initFullState(true);
        startsFull(full);
    }

    @Test
    public void myTextureViewFitsItselfToTheVideo() {
        MyTextureView view = new MyTextureView(activity);
        fitsAndFills(view, view::setFull, view::isFull);

        MyTextureView full = new MyTextureView(activity);
        full.initFullState(true);
        startsFull(full);
    }

    private <V extends View & AbstractPlayer.PlayerEventListener> void fitsAndFills(
            V view, Consumer<Boolean> setFull, BooleanSupplier isFull) {
        layOut(view, 300, 400);
        view.onVideoSizeChanged(640, 360);
        settle();
        // 640x360 in 300x400 is bound by width, so the height is 300 * 360 / 640 = 168.75, kept as
        // 168.
        assertSize(view, 300, 168);

        layOut(view, 400, 400);
        view.onVideoSizeChanged(640, 360);
        settle();
        assertSize(view, 400, 400);

        view.onVideoSizeChanged(480, 640);
        settle();
        // 480x640 in 400x400 is bound by height, so the width is 400 * 480 / 640 = 300.
        assertSize(view, 300, 400);

        setFull.accept(true);
        settle();
        assertTrue(isFull.getAsBoolean());
        assertSize(view, MATCH_PARENT, MATCH_PARENT);
        // Full asks for MATCH_PARENT both ways, so the laid-out width is the parent's 600.
        assertEquals(600, view.getWidth());

        // Padding is kept out of the fit: 580x580 inside, 435x580 for the video.
        view.setPadding(10, 10, 10, 10);
        setFull.accept(false);
        assertFalse(isFull.getAsBoolean());
        // 480x640 in 580x580 is bound by height: 580 * 480 / 640 = 435, plus 20 of padding gives
        // 455, and 580 + 20 gives 600, with no settle needed.
        assertSize(view, 455, 600);
    }

    private <V extends View & AbstractPlayer.PlayerEventListener> void startsFull(V view) {
        layOut(view, 300, 400);
        view.onVideoSizeChanged(640, 360);
        settle();
        // A view started full keeps MATCH_PARENT after its first video size instead of fitting.
        assertSize(view, MATCH_PARENT, MATCH_PARENT);
    }

    private void layOut(View view, int width, int height) {
        // The view is added only once, and later calls change only the box it fits into.
        if (view.getParent() == null) {
            parent.addView(view);
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        settle();
    }

    private static void settle() {
        // 100 ms of main-looper time runs what the views posted and the layout pass that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void assertSize(View view, int width, int height) {
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }
}
