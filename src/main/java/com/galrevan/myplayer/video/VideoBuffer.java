/*
 * Holds one compressed video sample from the extractor: its byte count, its presentation time in
 * microseconds already shifted by the player's timeline offset, and a copy of its bytes.
 */
package com.galrevan.myplayer.video;

public class VideoBuffer {

    private int sampleSize;
    private long sampleTime;
    private byte[] buffer;

    public VideoBuffer(int sampleSize, long sampleTime, byte[] buffer) {
        this.sampleSize = sampleSize;
        this.sampleTime = sampleTime;
        this.buffer = buffer;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public String toString() {
        // Prints the array's length rather than its contents.
        return "VideoBuffer{" +
                "sampleSize=" + sampleSize +
                ", sampleTime=" + sampleTime +
                ", buffer=" + buffer.length +
                '}';
    }
}
