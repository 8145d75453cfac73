/*
 * Stand-in for the device's media files: a Robolectric shadow of android.media.MediaExtractor
 * that reads files registered with addFile instead of real ones. A file is its track formats and
 * the samples of its track, one sample a frame; a sample's time is its index times
 * 1,000,000 / the track format's KEY_FRAME_RATE. robolectric.properties installs it.
 */
package com.galrevan.myplayer.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaExtractor.class)
public class StubMediaExtractor {

    /** Registered files by path, each held in the fields an open extractor reads. */
    private static final Map<String, StubMediaExtractor> files = new ConcurrentHashMap<>();

    private MediaFormat[] tracks;
    private List<byte[]> samples;
    private MediaFormat selected;
    private int index;

    /**
     * Registers path as a file with these track formats, whose track holds these samples.
     */
    public static void addFile(String path, List<byte[]> samples, MediaFormat... tracks) {
        StubMediaExtractor file = new StubMediaExtractor();
        file.tracks = tracks;
        file.samples = samples;
        files.put(path, file);
    }

    @Resetter
    public static void reset() {
        files.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        StubMediaExtractor file = files.get(path);
        if (file == null) {
            throw new IOException("Failed to instantiate extractor.");
        }
        tracks = file.tracks;
        samples = file.samples;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.length;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int track) {
        return tracks[track];
    }

    @Implementation
    protected void selectTrack(int track) {
        selected = tracks[track];
        index = 0;
    }

    /**
     * Copies the current sample in at offset, leaving the buffer's position at offset and its limit
     * after the sample. Returns -1 after the last sample.
     */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (selected == null || index >= samples.size()) {
            return -1;
        }
        byte[] sample = samples.get(index);
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        if (selected == null || index >= samples.size()) {
            return -1;
        }
        return index * 1_000_000L / selected.getInteger(MediaFormat.KEY_FRAME_RATE);
    }

    @Implementation
    protected boolean advance() {
        if (index < samples.size()) {
            index++;
        }
        return index < samples.size();
    }
}
