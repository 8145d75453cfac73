package com.galrevan.myplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.galrevan.myplayer.stubs.StubMediaExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private TestVideos videos;
    private VideoPlayer player;
    private final CountDownLatch completed = new CountDownLatch(1);
    /**
     * The callback writes this and the test thread reads it, and volatile makes each new array
     * visible across threads.
     */
    private volatile float[] aspect;

    @Before
    public void setUp() {
        videos = new TestVideos();
        player = new VideoPlayer(new Surface(new SurfaceTexture(0)));
        player.setCallBack((width, height, time) -> aspect = new float[]{width, height, time});
        player.setOnCompleteListener(completed::countDown);
    }

    @Test
    public void playsEveryFrameInOrderPacedThenCompletes() throws Exception {
        TestVideos.add("/sdcard/a.mp4", 320, 240, 5, 0)
                .setLong(MediaFormat.KEY_DURATION, 500_000L);
        player.setFilePath("/sdcard/a.mp4");

        long begin = System.currentTimeMillis();
        player.play();

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertTrue(Arrays.equals(new float[]{320, 240, 500}, aspect));
        assertEquals(TestVideos.range(0, 5), videos.frames);
        // The last frame, at 400 ms, is held until its time.
        assertTrue(System.currentTimeMillis() - begin >= 400);
    }

    @Test
    public void pauseHoldsAndPlayResumesWithThePauseLeftOut() throws Exception {
        TestVideos.add("/sdcard/b.mp4", 320, 240, 8, 0);
        player.setFilePath("/sdcard/b.mp4");

        long begin = System.currentTimeMillis();
        player.play();
        videos.awaitFrames(2);
        // Taken just before pause, so the pause length counted is at least the real one.
        long paused = System.currentTimeMillis();
        player.pause();
        Thread.sleep(100);
        int held = videos.frames.size();
        Thread.sleep(400);
        assertEquals(held, videos.frames.size());
        // The pause covers both sleeps, about 500 ms, so the end may come no earlier than 700 ms
        // plus that, with 50 ms of slack.
        long pause = System.currentTimeMillis() - paused;
        player.play();

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertEquals(TestVideos.range(0, 8), videos.frames);
        // The last frame is at 700 ms of playing time, which the pause does not count.
        assertTrue(System.currentTimeMillis() - begin >= 700 + pause - 50);
    }

    @Test
    public void stopWhilePausedEndsPlaybackWithOnComplete() throws Exception {
        // 50 frames at 10 fps is 5 s, well past the 2 s wait, so the completion must come from
        // stop.
        TestVideos.add("/sdcard/c.mp4", 320, 240, 50, 0);
        player.setFilePath("/sdcard/c.mp4");
        player.play();
        videos.awaitFrames(1);
        player.pause();

        player.stop();

        assertTrue(completed.await(2, TimeUnit.SECONDS));
        assertTrue(videos.frames.size() < 50);
    }

    @Test
    public void noCallbackForAnUnknownPathOrAFileWithoutVideoAndTheNextFilePlays() throws Exception {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // An audio-only file, whose single track has no video type.
        StubMediaExtractor.addFile("/sdcard/song.m4a", List.of(new byte[]{1}), audio);
        TestVideos.add("/sdcard/a.mp4", 320, 240, 2, 0);

        for (String path : new String[]{"/sdcard/missing.mp4", "/sdcard/song.m4a"}) {
            player.setFilePath(path);
            player.play();
            // A 300 ms wait with no completion and a still-null aspect shows that neither callback
            // fired.
            assertFalse(completed.await(300, TimeUnit.MILLISECONDS));
            assertNull(aspect);
        }
        assertTrue(videos.frames.isEmpty());

        player.setFilePath("/sdcard/a.mp4");
        player.play();
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertEquals(TestVideos.range(0, 2), videos.frames);
    }

    @Test
    public void stopAfterAStopAndAnImmediatePlayHaltsTheNewThread() throws Exception {
        TestVideos.add("/sdcard/e.mp4", 320, 240, 50, 0);
        // One count for each stop, each ending a playing thread.
        CountDownLatch ends = new CountDownLatch(2);
        player.setOnCompleteListener(ends::countDown);
        player.setFilePath("/sdcard/e.mp4");
        player.play();
        videos.awaitFrames(2);

        player.stop();
        player.play();
        long end = System.currentTimeMillis() + 2000;
        // Waits for the first stop's completion before stopping the thread the immediate play
        // started.
        while (ends.getCount() == 2 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        player.stop();

        // Without the stop, the new thread would play on for about 5 s.
        assertTrue(ends.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void durationComesFromMediaPlayerWhenTheFormatHasNone() throws Exception {
        TestVideos.add("/sdcard/d.mp4", 640, 360, 2, 0);
        // TestVideos.add sets no KEY_DURATION, so the 1234 ms the callback must report can only
        // come from this media info, looked up by path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/d.mp4"),
                new ShadowMediaPlayer.MediaInfo(1234, 0));
        player.setFilePath("/sdcard/d.mp4");

        player.play();

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        assertTrue(Arrays.equals(new float[]{640, 360, 1234}, aspect));
    }
}
