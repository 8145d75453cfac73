/*
 * Drives ExampleActivity under Robolectric with a pass-through decoder and two registered videos,
 * one wide and one tall, then echoes each event the screen queues. It keeps reading until both
 * paths have completed or ten seconds pass with nothing queued. After each size event it idles the
 * main looper and prints the view's laid-out size, so the fit can be checked by eye.
 */
package com.galrevan.myplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.galrevan.myplayer.stubs.StubMediaExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example under Robolectric: mvn test -Dtest=ExampleLauncher. It prints what the
 * screen is told and asserts nothing, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    private static final String[] PATHS = {"/sdcard/Movies/wide.mp4", "/sdcard/Movies/tall.mp4"};

    @Test
    public void run() throws InterruptedException {
        // The device's decoder and media files, stood in for.
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // 36 frames at 24 fps give 36 * 1,000,000 / 24 = 1,500,000 µs of duration, and the tall
        // file's 12 frames give 500,000 µs.
        addVideo(PATHS[0], 640, 360, 36);
        addVideo(PATHS[1], 360, 640, 12);

        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_PATHS, PATHS);
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        // The counter rises only on complete events, so the loop ends after one completion per
        // path or on a poll timeout.
        for (int completions = 0; completions < PATHS.length; ) {
            String event = activity.events.poll(10, TimeUnit.SECONDS);
            if (event == null) {
                System.out.println("no more events");
                break;
            }
            System.out.println(event);
            if (event.startsWith("complete")) {
                completions++;
            } else {
                // Lets the view's posted relayout and the layout pass run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                System.out.println("  view " + activity.videoView.getWidth() + "x"
                        + activity.videoView.getHeight());
            }
        }
        // Destroying the activity runs its onDestroy, which stops the player.
        controller.pause().stop().destroy();
    }

    private static void addVideo(String path, int width, int height, int frames) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
        // KEY_DURATION is in microseconds, and multiplying before dividing keeps the fraction: 12
        // frames give 500,000 rather than 12 / 24 = 0.
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / 24);
        List<byte[]> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            // Each sample is a single byte holding its frame index, which the decoder copies to
            // its output unchanged.
            samples.add(new byte[]{(byte) i});
        }
        StubMediaExtractor.addFile(path, samples, format);
    }
}
