package com.galrevan.myplayer.video;

import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.galrevan.myplayer.stubs.StubMediaExtractor;

import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers stand-in videos and a decoder that notes each frame it is fed, with the time.
 */
class TestVideos {

    static final String MIME = "video/avc";
    static final int FPS = 10;

    /** First byte of each frame fed to the decoder, and when, in the order fed. */
    final List<Integer> frames = Collections.synchronizedList(new ArrayList<>());
    final List<Long> times = Collections.synchronizedList(new ArrayList<>());

    TestVideos() {
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            if (in.hasRemaining()) {
                frames.add((int) in.get(in.position()));
                times.add(System.currentTimeMillis());
            }
            out.put(in);
        }));
    }

    /** A video of count frames at FPS whose bytes are first, first + 1, ... */
    static MediaFormat add(String path, int width, int height, int count, int first) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        List<byte[]> samples = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            samples.add(new byte[]{(byte) (first + i), 7, 7});
        }
        StubMediaExtractor.addFile(path, samples, format);
        return format;
    }

    /** Waits up to 5 s of real time for count frames to reach the decoder. */
    void awaitFrames(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (frames.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(frames.size() >= count);
    }

    static List<Integer> range(int first, int count) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(first + i);
        }
        return list;
    }
}
