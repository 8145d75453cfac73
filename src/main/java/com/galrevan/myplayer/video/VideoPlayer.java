/*
 * Plays the video track of a file onto a Surface by decoding it on a background thread and pacing
 * frames against wall-clock time. The first play() starts a VideoThread; later calls resume after
 * pause(), and stop() asks the thread to end. The thread feeds samples from a MediaExtractor into
 * a MediaCodec, renders each decoded buffer, then waits until elapsed unpaused time catches up
 * with the frame's timestamp. The timing fields startMs, pauseTime, pauseCurrentTime, diff and
 * currentPosition are written by both the caller's thread and the decode thread.
 */
package com.galrevan.myplayer.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.galrevan.myplayer.listener.OnCompleteListener;

import java.nio.ByteBuffer;

public class VideoPlayer {
    private final String TAG = VideoPlayer.class.getSimpleName();

    private Surface surface;
    private String filePath;

    private IPlayerCallBack callBack;
    private OnCompleteListener onCompleteListener;

    /**
     * 单帧超时时间
     */
    private final static long TIMEOUT_US = 10000L;

    private boolean isDecode = false;
    /**
     * Read on every pass of the decode loop. While false the loop skips decoding but still checks
     * for a halt.
     */
    private volatile boolean isPlaying = false;

    private volatile VideoThread videoThread;

    /**
     * Total milliseconds spent paused, subtracted from elapsed time when pacing frames.
     */
    private long pauseTime = 0;
    /**
     * Holds the wall-clock time of pause(); play() turns it into the pause length and resets it,
     * so 0 means no pause is pending.
     */
    private long pauseCurrentTime = 0;
    /**
     * Extra lead in milliseconds that a frame may keep over elapsed time, set by play() on resume.
     * Example: position 5000, start 1000, now 8000, paused 2000 gives 5000 - 5000 = 0.
     */
    private long diff = 0;

    /**
     * Wall-clock milliseconds when decoding began on the current thread.
     */
    private long startMs;

    private long currentPosition = 0; //当前播放位置 毫秒 ms

    public VideoPlayer(Surface surface) {
        this.surface = surface;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCallBack(IPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Example of a resume: pause() at 10000 and play() at 13000 adds 3000 to pauseTime before diff
     * is recomputed.
     */
    public void play() {
        isPlaying = true;
        if (videoThread == null) {
            videoThread = new VideoThread();
            videoThread.start();
            // The new thread sets its own timing.
            return;
        }

        if (pauseCurrentTime != 0) {
            pauseCurrentTime = System.currentTimeMillis() - pauseCurrentTime;
            pauseTime += pauseCurrentTime;
            pauseCurrentTime = 0;
        }

        // For a running thread: offset between the last rendered position and the wall-clock time
        // elapsed without pauses. sleepRender keeps this gap when deciding how long to hold each
        // later frame.
        diff = currentPosition - (System.currentTimeMillis() - startMs - pauseTime);
    }

    /**
     * Leaves the thread running; a second pause() before play() overwrites the stamped start time.
     */
    public void pause() {
        isPlaying = false;
        pauseCurrentTime = System.currentTimeMillis();
    }

    /**
     * Only sets the halt flag and does not wait. The old thread then releases its own codec and
     * extractor, so a play() right after may run alongside it briefly.
     */
    public void stop() {
        if (videoThread != null) {
            videoThread.halt();
            videoThread = null;
        }
    }

    private class VideoThread extends Thread {

        /**
         * Volatile so that a halt() made from another thread is seen at the top of the next loop
         * pass.
         */
        private volatile boolean isHalted = false;

        public void halt() {
            isHalted = true;
        }

        @Override
        public void run() {
            if (surface == null || !surface.isValid()) {
                Log.e(TAG, "surface invalid!");
                if (videoThread == this) videoThread = null;
                return;
            }

            // Clears timing left from earlier playback, and zeroes startMs so it is stamped once
            // decoding starts.
            pauseTime = 0;
            pauseCurrentTime = 0;
            startMs = 0;
            diff = 0;

            // Overrides a pause() made between play() and the start of this thread.
            isPlaying = true;

            MediaExtractor videoExtractor = new MediaExtractor();

            MediaCodec videoCodec = null;

            try {
                Log.i(TAG, "filePath: " + filePath);
                videoExtractor.setDataSource(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "setDataSource Exception: " + e);
                videoExtractor.release();
                if (videoThread == this) videoThread = null;
                return;
            }

            int videoIndex = getMediaTrackIndex(videoExtractor, "video/");
            if (videoIndex >= 0) {
                MediaFormat format = videoExtractor.getTrackFormat(videoIndex);
                int w = format.getInteger(MediaFormat.KEY_WIDTH);
                int h = format.getInteger(MediaFormat.KEY_HEIGHT);

                float time = 0;
                try {
                    // KEY_DURATION is in microseconds and is divided down to milliseconds, the same
                    // unit MediaPlayer.getDuration returns in the fallback. If both lookups fail,
                    // time stays 0.
                    time = format.getLong(MediaFormat.KEY_DURATION) / 1000L;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Prepares synchronously only to read the duration, and is released on success
                    // and on failure.
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(filePath);
                        player.prepare();
                        time = player.getDuration();
                        player.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        player.release();
                    }
                }

                Log.i(TAG, "VideoPlayer time: " + time);

                if (callBack != null) {
                    // 设置显示比例
                    callBack.videoAspect(w, h, time);
                }
                // 选择当前配置
                videoExtractor.selectTrack(videoIndex);
                // 设置视频解码器配置并开始执行
                try {
                    // Creates a decoder for the track's MIME type that renders straight to the
                    // surface, with no crypto and flags 0.
                    videoCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    videoCodec.configure(format, surface, null, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "videoCodec configure: " + e);
                    if (videoCodec != null) videoCodec.release();
                    videoCodec = null;
                }
            }

            // Reached when there is no video track or the decoder cannot be created. The thread
            // then ends without calling onComplete, and the next play() starts a new one.
            if (videoCodec == null) {
                Log.i(TAG, "MediaCodec null");
                videoExtractor.release();
                if (videoThread == this) videoThread = null;
                return;
            }

            videoCodec.start();

            // 输出缓冲区信息
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            // 获取视频解码器中的队列
            ByteBuffer[] videoInputBuffers = videoCodec.getInputBuffers();

            boolean isVideoEOS = false;

            // startMs was zeroed above, so here it is stamped with the time decoding actually
            // starts.
            if (startMs == 0) {
                startMs = System.currentTimeMillis();
            }
            Log.d(TAG, "TV startMs: " + startMs);

            // Each pass queues at most one sample and then waits up to TIMEOUT_US for one decoded
            // frame.
            while (true) {
                if (isHalted)
                    break;

                if (!isPlaying)
                    continue;

                // After the end-of-stream marker is queued, feeding stops but output is still
                // drained until it carries that flag.
                if (!isVideoEOS)
                    isVideoEOS = putBufferToCoder(videoExtractor, videoCodec, videoInputBuffers);

                int outputIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_US);

                switch (outputIndex) {

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "output buffers changed");
                        break;

                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        Log.d(TAG, "format changed");
                        break;

                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        // No frame ready; a further 10 ms pause on top of the dequeue timeout.
                        SystemClock.sleep(10);
                        break;

                    default:
                        if (outputIndex >= 0) {
                            // Passing true renders the frame now, so the wait in sleepRender
                            // delays the next frame rather than this one.
                            videoCodec.releaseOutputBuffer(outputIndex, true);

                            // Microseconds to milliseconds, e.g. 3033333 us becomes 3033 ms.
                            currentPosition = videoBufferInfo.presentationTimeUs / 1000;

                            // 休眠渲染
                            sleepRender();
                        }
                        break;
                }// end switch

                // 所有数据都解码完成退出
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The flag is read from videoBufferInfo, which keeps the values of the last
                    // dequeued buffer across passes that return no buffer.
                    Log.d(TAG, "buffer stream end");
                    break;
                }
            }// end while

            // 停止并释放解码器
            try {
                // Stop and the two releases are wrapped separately so one failing still lets the
                // others run.
                videoCodec.stop();
            } catch (Exception e) {

            }

            try {
                videoCodec.release();
            } catch (Exception e) {

            }

            try {
                videoExtractor.release();
            } catch (Exception e) {

            }

            // Clearing the field lets the next play() start a new thread, unless stop() and play()
            // have already put a new one there. onComplete runs after both end of stream and halt().
            if (videoThread == this) videoThread = null;

            // Runs on the decode thread, not the thread that called play() or stop().
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        }

        /**
         * 获取媒体通道
         *
         * @param extractor 解析对象
         * @return 通道
         */
        private int getMediaTrackIndex(MediaExtractor extractor, String mediaType) {
            // Returns the first track whose MIME type starts with mediaType, or -1 when none
            // matches.
            int trackIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(mediaType)) {
                    trackIndex = i;
                    break;
                }
            }
            return trackIndex;
        }

        /**
         * 放进buffer数据
         *
         * @param mediaExtractor 数据源
         * @param mediaCodec     解码器
         * @param inputBuffers   buffer数组
         * @return 是否读取完成
         */
        private boolean putBufferToCoder(MediaExtractor mediaExtractor,
                                         MediaCodec mediaCodec,
                                         ByteBuffer[] inputBuffers) {
            // Returns true only on the pass that queues the end-of-stream marker.
            boolean isMediaEOS = false;
            // If no input buffer frees within TIMEOUT_US, nothing is read and the same sample is
            // tried on the next pass.
            int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);

            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                // 读取这一帧的数据
                int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);

                // A negative size means the extractor has no samples left; an empty buffer flagged
                // end of stream tells the decoder to flush.
                if (sampleSize < 0) {
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    isMediaEOS = true;
                    Log.d(TAG, "putBufferToCoder media eos");
                } else {
                    // The sample time in microseconds becomes the frame's presentation time;
                    // advancing only after queuing means no sample is skipped.
                    mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize,
                            mediaExtractor.getSampleTime(), 0);
                    // 移动到下一帧
                    mediaExtractor.advance();
                }
            }
            return isMediaEOS;
        }

        /**
         * 休眠渲染
         */
        private void sleepRender() {
            // Example: diff 0, startMs 1000, pauseTime 0, a frame at 2000 ms and now 2500 give
            // 2000 - 1500 = 500 > 0, so it sleeps in 10 ms steps until about 3000. Late frames
            // pass with no wait. Neither halt nor pause is checked inside this loop.
            while (currentPosition - (System.currentTimeMillis() - startMs - pauseTime) > diff) {
                SystemClock.sleep(10);
            }
        }

    }

}
