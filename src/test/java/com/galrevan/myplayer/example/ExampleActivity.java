package com.galrevan.myplayer.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.widget.FrameLayout;

import com.galrevan.myplayer.listener.OnCompleteListener;
import com.galrevan.myplayer.video.ContinuousVideoPlayer;
import com.galrevan.myplayer.video.IPlayerCallBack;
import com.galrevan.myplayer.video.MySurfaceView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An app's screen: plays the paths it is given one after another in a MySurfaceView.
 */
public class ExampleActivity extends Activity implements IPlayerCallBack, OnCompleteListener {

    public static final String EXTRA_PATHS = "paths";

    /** What the screen was told, for the launcher to print. */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    MySurfaceView videoView;
    private ContinuousVideoPlayer player;
    private String[] paths;
    private int next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoView = new MySurfaceView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(480, 480));
        setContentView(root);

        paths = getIntent().getStringArrayExtra(EXTRA_PATHS);
        // On a device the Surface comes from the view's holder; under Robolectric from a texture.
        player = new ContinuousVideoPlayer(new Surface(new SurfaceTexture(0)));
        player.setCallBack(this);
        player.setOnCompleteListener(this);
        // Plays once the view is on screen, so that it has a size to fit the video in.
        videoView.post(this::playNext);
    }

    private void playNext() {
        player.setFilePath(paths[next++]);
        player.start();
    }

    @Override
    public void videoAspect(int width, int height, float time) {
        videoView.onVideoSizeChanged(width, height);
        events.add("videoAspect " + width + "x" + height + ", " + time + " ms");
    }

    @Override
    public void onComplete() {
        events.add("complete " + paths[next - 1]);
        if (next < paths.length) {
            playNext();
        }
    }

    @Override
    protected void onDestroy() {
        player.stop();
        super.onDestroy();
    }
}
