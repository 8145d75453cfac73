package com.galrevan.myplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.galrevan.myplayer.stubs.StubMediaExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContinuousVideoPlayerTest {

    private TestVideos videos;
    private ContinuousVideoPlayer player;
    private final List<String> aspects = Collections.synchronizedList(new ArrayList<>());
    /**
     * Two counts: the first completion starts b and the second marks b's end, and the pause test
     * expects stop to take exactly one.
     */
    private final CountDownLatch completed = new CountDownLatch(2);

    @Before
    public void setUp() {
        videos = new TestVideos();
        player = new ContinuousVideoPlayer(new Surface(new SurfaceTexture(0)));
        player.setCallBack((width, height, time) -> aspects.add(width + "x" + height));
        // a's frames carry first bytes 0 to 4 and b's 10 to 13, so the recorded bytes show which
        // file each decoded frame came from.
        TestVideos.add("/sdcard/a.mp4", 320, 240, 5, 0);
        TestVideos.add("/sdcard/b.mp4", 640, 360, 4, 10);
    }

    @After
    public void tearDown() {
        player.stop();
    }

    @Test
    public void playsTheNextFileAfterTheFirstOnOneTimeline() throws Exception {
        startNextOnComplete(0);
        long begin = System.currentTimeMillis();
        player.setFilePath("/sdcard/a.mp4");
        player.start();

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        // Nine frames is a's five plus b's four.
        videos.awaitFrames(9);
        assertEquals(List.of("320x240", "640x360"), aspects);
        List<Integer> expected = TestVideos.range(0, 5);
        expected.addAll(TestVideos.range(10, 4));
        assertEquals(expected, videos.frames);
        // b's frames follow a's last sample, at 400 ms, so b's last frame is at 700 ms. A frame
        // goes to the decoder once the one two before it has been shown at its time.
        assertTrue(videos.times.get(8) - begin >= 500);
    }

    @Test
    public void nextFileStartedWhileTheQueueStaysEmptyStillPlays() throws Exception {
        // A one-second gap lets the player run dry before b is set and started.
        startNextOnComplete(1000);
        player.setFilePath("/sdcard/a.mp4");
        player.start();

        assertTrue(completed.await(5, TimeUnit.SECONDS));
        videos.awaitFrames(9);
        // Positions 5 to 8 must hold b's bytes 10 to 13, with none lost to the empty wait.
        assertEquals(TestVideos.range(10, 4), videos.frames.subList(5, 9));
    }

    @Test
    public void pauseHoldsPlayResumesAndStopEndsBothThreads() throws Exception {
        TestVideos.add("/sdcard/long.mp4", 320, 240, 40, 0);
        player.setOnCompleteListener(completed::countDown);
        player.setFilePath("/sdcard/long.mp4");
        player.start();
        videos.awaitFrames(3);

        player.pause();
        // The first 100 ms lets a frame already in flight land before the count is taken, and the
        // next 300 ms must add none.
        Thread.sleep(100);
        int held = videos.frames.size();
        Thread.sleep(300);
        assertEquals(held, videos.frames.size());
        player.play();
        videos.awaitFrames(held + 2);

        player.stop();
        awaitThreadsEnd();
        // Stop alone takes one of the two counts, and fewer than all 40 frames reached the
        // decoder.
        assertEquals(1, completed.getCount());
        assertTrue(videos.frames.size() < 40);
    }

    @Test
    public void startAfterStopPlaysTheNextFileWithoutWaitingOutTheFirst() throws Exception {
        // c has 40 frames at 10 fps, four seconds from byte 20, so waiting it out would show in
        // the timing.
        TestVideos.add("/sdcard/c.mp4", 320, 240, 40, 20);
        player.setFilePath("/sdcard/c.mp4");
        player.start();
        videos.awaitFrames(5);
        player.stop();
        awaitThreadsEnd();

        long begin = System.currentTimeMillis();
        player.setFilePath("/sdcard/b.mp4");
        player.start();
        // Polls up to 5 s for b's first byte, 10, to reach the decoder.
        while (!videos.frames.contains(10) && System.currentTimeMillis() < begin + 5000) {
            Thread.sleep(5);
        }

        // c's frames left in the queue are behind the timeline, and b's first frame is at its
        // start: nothing waits for the second or so of c that was read.
        assertTrue(videos.times.get(videos.frames.indexOf(10)) - begin < 700);
    }

    @Test
    public void startAfterAFileThatFailedPlaysTheNext() throws Exception {
        // This decoder throws when configured, so the file fails when the player sets up a decoder
        // for it.
        ShadowMediaCodec.addDecoder("video/broken", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("unsupported");
                    }
                }));
        MediaFormat broken = MediaFormat.createVideoFormat("video/broken", 320, 240);
        broken.setInteger(MediaFormat.KEY_FRAME_RATE, TestVideos.FPS);
        // Byte 99 marks the broken file's single sample in the recorded frames.
        StubMediaExtractor.addFile("/sdcard/broken.mp4", List.of(new byte[]{99}), broken);

        // An unknown path ends the extractor at once, an unsupported format the decoder.
        for (String path : new String[]{"/sdcard/missing.mp4", "/sdcard/broken.mp4"}) {
            player.setFilePath(path);
            player.start();
            // Each failing start must leave no player thread alive before the next one begins.
            awaitThreadsEnd();
        }
        player.setFilePath("/sdcard/a.mp4");
        player.start();

        // The broken file's frame is still queued and goes first, to the new decoder.
        videos.awaitFrames(6);
        assertEquals(List.of(99, 0, 1, 2, 3, 4), videos.frames);
    }

    private void startNextOnComplete(long gapMs) {
        // The listener runs on each completion, and only the first, which drops the count to one,
        // starts b on its own thread after gapMs.
        player.setOnCompleteListener(() -> {
            completed.countDown();
            if (completed.getCount() == 1) {
                new Thread(() -> {
                    try {
                        Thread.sleep(gapMs);
                    } catch (InterruptedException ignored) {
                    }
                    player.setFilePath("/sdcard/b.mp4");
                    player.start();
                }).start();
            }
        });
    }

    private static void awaitThreadsEnd() throws InterruptedException {
        // Waits up to 2 s of real time for the player's threads to end, then fails if one still
        // runs.
        long end = System.currentTimeMillis() + 2000;
        while (playerThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(playerThreadAlive());
    }

    private static boolean playerThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any thread whose class name starts with the player's name plus a dollar sign counts,
            // which covers its nested and anonymous Thread subclasses.
            if (thread.getClass().getName().startsWith(ContinuousVideoPlayer.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }
}
