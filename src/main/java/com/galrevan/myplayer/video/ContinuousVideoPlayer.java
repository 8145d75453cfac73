/*
 * Plays the video tracks of several files one after another on a Surface, keeping one presentation
 * timeline across files. start() launches an extractor thread that reads compressed samples into a
 * small shared queue and shifts each timestamp by the running offset in start. The same thread
 * launches a decoder thread when none is running. That decoder drains the queue into a MediaCodec
 * that renders to the surface, and it paces each frame against the wall clock. When a file runs
 * out, the extractor advances start by its last sample time and calls onComplete, so a caller can
 * set the next path and call start() again while a running decoder keeps draining. pause() and
 * play() share isPlaying, pauseTime, pauseCurrentTime and diff with the pacing loop.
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
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class ContinuousVideoPlayer {

    private final String TAG = ContinuousVideoPlayer.class.getSimpleName();
    /**
     * Wait limit for every dequeueInputBuffer and dequeueOutputBuffer call, in microseconds: 10000
     * is 10 ms.
     */
    private final static long TIMEOUT_US = 10000;
    private Surface surface;
    private String filePath;
    private IPlayerCallBack callBack;
    private OnCompleteListener onCompleteListener;
    /**
     * Written from the caller's thread and from both worker threads, and read by the decode loops,
     * hence volatile. While it is false the decode loops skip both feeding and rendering.
     */
    private volatile boolean isPlaying = false;
    private VideoThread videoThread;
    /**
     * Non-null while an extractor run is alive. Each run nulls it when it exits, which lets
     * start() create a fresh run for the next file.
     */
    private VideoExtractorThread videoExtractorThread;
    /**
     * Non-null while a decoder is running. The extractor creates one only when this is null, so a
     * later file's samples go to the decoder already configured with the format it was built from.
     */
    private VideoDecodeThread videoDecodeThread;

    //记录暂停的差值时间，毫秒
    private long pauseTime = 0;
    //暂停的当前时间
    private long pauseCurrentTime = 0;
    /**
     * Milliseconds by which the frame position led the elapsed clock when play() was last called.
     * sleepRender releases a frame once its lead is at most this value.
     */
    private long diff = 0;
    //当前播放的视频帧对应的时间，毫秒
    private long currentPosition = 0;
    /**
     * Wall-clock milliseconds that map to timeline position zero. Elapsed playback is now minus
     * startMs minus pauseTime.
     */
    private long startMs;
    //所有的视频帧
    private Queue<VideoBuffer> datas = new LinkedBlockingDeque<>();
    /**
     * Reused 500 KB read buffer for the extractor. Each sample is copied out into its own array
     * before the next readSampleData overwrites it.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(500 * 1024);

    public ContinuousVideoPlayer(Surface surface) {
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
     * 开始播放，解析线程已存在时不会重复创建
     */
    public void start() {
        // isPlaying is set before the thread check, so this call resumes the decode loop even when
        // an extractor run is already active and no new thread is made.
        isPlaying = true;
        //开启视频解析线程
        if (videoExtractorThread == null) {
            // The run reads filePath when it starts, so the path set before start() is the one it
            // opens.
            videoExtractorThread = new VideoExtractorThread();
            videoExtractorThread.start();
        }
    }

    /**
     * 播放
     */
    public void play() {
        isPlaying = true;
        // pauseCurrentTime is non-zero only between pause() and the next play(). Without a pause
        // this block is skipped and pauseTime is left unchanged.
        if (pauseCurrentTime != 0) {
            //计算本次真正的暂停时间并累加
            pauseCurrentTime = System.currentTimeMillis() - pauseCurrentTime;
            // Example: pause() at 5000 ms and play() at 7000 ms turn pauseCurrentTime into 2000,
            // which is then added to pauseTime.
            pauseTime += pauseCurrentTime;
            pauseCurrentTime = 0;
        }
        // Example: startMs 1000, now 9000, pauseTime 2000 and currentPosition 6200 give 6000 ms
        // elapsed and diff 200. Pacing then lets frames run up to 200 ms ahead of the clock.
        diff = currentPosition - (System.currentTimeMillis() - startMs - pauseTime);
    }

    public void pause() {
        isPlaying = false;
        // Records when the pause began. A second pause() before play() replaces this time.
        pauseCurrentTime = System.currentTimeMillis();
    }

    /**
     * Only raises the halt flags. Each thread finishes its current step, releases its own objects
     * and nulls its reference. start is not reset, so a later start() continues the timeline from
     * where the extractor stopped.
     */
    public void stop() {
        isPlaying = false;
        if (videoDecodeThread != null) {
            videoDecodeThread.halt();
        }
        if (videoExtractorThread != null) {
            videoExtractorThread.halt();
        }
    }

    private void offer(VideoBuffer data) {
        synchronized (datas) {
            datas.offer(data);
        }
    }

    /**
     * Returns the oldest sample, or null when the queue is empty. The size check and the poll
     * share one hold of the lock.
     */
    private VideoBuffer poll() {
        synchronized (datas) {
            //取出最前面的一个，FIFO
            if (datas.size() > 0) {
                return datas.poll();
            }
        }
        return null;
    }

    /**
     * The extractor waits while more than 10 samples are queued, so the queue holds at most 11.
     * The decoder sleeps while it is empty.
     */
    private int dataSize() {
        synchronized (datas) {
            return datas.size();
        }
    }

    private void clearData() {
        synchronized (datas) {
            datas.clear();
        }
    }

    /**
     * Producer side. It opens filePath, reports the video size and duration, starts a decoder if
     * needed, and fills the queue until the track ends or halt() is called. It then releases the
     * extractor and advances the timeline.
     */
    private class VideoExtractorThread extends Thread {

        /**
         * Presentation time in microseconds of the last sample read from this file, relative to
         * the file. It stays 0 if no sample was read.
         */
        long sampleTime = 0;
        /**
         * Set by stop() from another thread and read by the loop, hence volatile.
         */
        private volatile boolean isHalted = false;

        public void halt() {
            isHalted = true;
        }

        @Override
        public void run() {
            MediaExtractor videoExtractor = new MediaExtractor();
            try {
                Log.i(TAG, "filePath: " + filePath);
                videoExtractor.setDataSource(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "setDataSource Exception: " + e);
                videoExtractor.release();
                // Clearing the reference lets a later start() make a new run. onComplete is not
                // called on this path.
                videoExtractorThread = null;
                return;
            }
            //找到视频的格式
            int videoTrackIndex = getMediaTrackIndex(videoExtractor, "video/");
            // Without a video track the loop is skipped, yet the run still releases the extractor,
            // advances start by 0 and calls onComplete below.
            if (videoTrackIndex >= 0) {
                MediaFormat mediaFormat = videoExtractor.getTrackFormat(videoTrackIndex);
                int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                float time = 0;
                try {
                    // KEY_DURATION is in microseconds, and the long division yields whole
                    // milliseconds before widening to float: 12345678 becomes 12345.0. If getLong
                    // throws, the duration comes from a prepared MediaPlayer, also in
                    // milliseconds.
                    time = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
                } catch (Exception e) {
                    Log.i(TAG, "VideoExtractorThread Exception: " + e.toString());
                    e.printStackTrace();
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        time = mediaPlayer.getDuration();
                        mediaPlayer.release();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // If the MediaPlayer also fails, time stays 0 and is still reported.
                        mediaPlayer.release();
                    }
                }
                Log.i(TAG, "VideoExtractorThread time: " + time);
                //回调给上一层
                if (callBack != null) {
                    // Reports pixel width, pixel height and duration in milliseconds, on this
                    // worker thread.
                    callBack.videoAspect(width, height, time);
                }
                // After this, readSampleData returns only samples of the chosen track.
                videoExtractor.selectTrack(videoTrackIndex);
                if (videoDecodeThread == null) {
                    // The decoder reads start in its field initializer, so it keeps the timeline
                    // offset in effect at this moment.
                    videoDecodeThread = new VideoDecodeThread(mediaFormat);
                    videoDecodeThread.start();
                }
                while (true) {
                    if (isHalted) {
                        break;
                    }
                    //防止多次循环添加数据，导致播放器内存不够
                    if (dataSize() > 10) {
                        // Checks again every 10 ms until the decoder has drained the queue to 10
                        // or fewer.
                        SystemClock.sleep(10);
                        continue;
                    }
                    int sampleSize = videoExtractor.readSampleData(byteBuffer, 0);
                    // A negative size means the track has no more samples.
                    if (sampleSize < 0) {
                        break;
                    }
                    byte[] buffer = new byte[sampleSize];
                    //buffer里存了一帧数据
                    byteBuffer.get(buffer);
                    sampleTime = videoExtractor.getSampleTime();
                    // Shifting by start keeps times rising across files. Example: if the previous
                    // file left start at 9960000, this file's first frame at 0 is queued at
                    // 9960000 microseconds.
                    offer(new VideoBuffer(sampleSize, start + sampleTime, buffer));
                    // Resets position and limit so the next read starts at offset 0 of the full
                    // buffer.
                    byteBuffer.clear();
                    //读取下一组数据
                    videoExtractor.advance();
                }
            }
            try {
                videoExtractor.release();
            } catch (Exception e) {
            }
            videoExtractor = null;
            // Nulling the reference here is what lets the next start() create a new run.
            videoExtractorThread = null;
            // The timeline moves on by the last sample's time, not by the file's duration. This
            // also runs after halt(), so it counts only the samples read so far. Example: start 0
            // and a last sample at 9960000 give start 9960000.
            start = start + sampleTime;
            Log.e(TAG, "VideoExtractorThread start: " + start);
            if (onCompleteListener != null) {
                // Reached on normal end, after halt and when there is no video track, and runs on
                // this worker thread.
                onCompleteListener.onComplete();
            }
        }

        /**
         * Index of the first track whose MIME type starts with mediaType, or -1 when there is
         * none.
         */
        private int getMediaTrackIndex(MediaExtractor extractor, String mediaType) {
            int trackIndex = -1;
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                MediaFormat format = extractor.getTrackFormat(index);
                //mime 格式
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(mediaType)) {
                    trackIndex = index;
                    break;
                }
            }
            return trackIndex;
        }
    }

    /**
     * Consumer side. It configures a decoder on the surface from the format it was built with,
     * feeds it queued samples one at a time, and renders each output frame once the clock reaches
     * it.
     */
    private class VideoDecodeThread extends Thread {

        private MediaCodec videoCodec;
        private MediaFormat mediaFormat;
        /**
         * Timeline offset in microseconds when the extractor made this decoder. Frames left in the
         * queue are before it and the new file's frames after it.
         */
        private final long startOffset = start;

        public VideoDecodeThread(MediaFormat mediaFormat) {
            this.mediaFormat = mediaFormat;
            Log.i(TAG, "VideoDecodeThread " + mediaFormat.toString());
        }

        /**
         * Set by stop() from another thread, hence volatile.
         */
        private volatile boolean isHalted = false;

        public void halt() {
            isHalted = true;
        }

        @Override
        public void run() {
            // Each new decoder starts with no pause time or offset carried over. Setting isPlaying
            // to true overrides a pause() made before it started.
            pauseTime = 0;
            pauseCurrentTime = 0;
            startMs = 0;
            diff = 0;
            isPlaying = true;
            // Quits before making a codec when the format or surface is unusable. Clearing the
            // reference lets the next extractor run try again.
            if (mediaFormat == null || surface == null || !surface.isValid()) {
                Log.e(TAG, "VideoDecodeThread surface invalid!");
                videoDecodeThread = null;
                return;
            }
            //初始化MediaCodec
            try {
                videoCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                videoCodec.configure(mediaFormat, surface, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "VideoDecodeThread videoCodec configure: " + e);
                if (videoCodec != null) videoCodec.release();
                videoCodec = null;
            }
            if (videoCodec == null) {
                // Lets the next extractor run create a decoder again.
                videoDecodeThread = null;
                return;
            }
            videoCodec.start();
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();

            //输入缓存数组
            ByteBuffer[] inputBuffers = videoCodec.getInputBuffers();

            // startMs was just zeroed above, so the clock starts once the codec is running, at
            // startOffset: after stop() and start() the next file does not wait out the ones before.
            if (startMs == 0)
                startMs = System.currentTimeMillis() - startOffset / 1000;
            // Example: with startOffset 12000000 microseconds, startMs is now minus 12000 ms, so a
            // frame stamped 12000 ms is due at once.
            Log.e(TAG, "VideoDecodeThread startMs: " + startMs);

            while (true) {

                //判断线程是否退出
                if (isHalted) {
                    break;
                }

                // While paused, the loop checks again straight away without sleeping.
                if (!isPlaying) {
                    continue;
                }

                // An empty queue takes no input buffer, which it would never give back.
                if (dataSize() == 0) {
                    SystemClock.sleep(10);
                    continue;
                }
                // Waits up to 10 ms for a free input slot. If none is free, the loop sleeps
                // another 10 ms and retries.
                int inputBufferIndex = videoCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inputBufferIndex < 0) {
                    SystemClock.sleep(10);
                    continue;
                }
                // inputBuffers was fetched once before the loop and is indexed by the slot number.
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                VideoBuffer videoBuffer = poll();
                if (videoBuffer == null) {
                    SystemClock.sleep(10);
                    continue;
                }
                inputBuffer.clear();
                // Copies exactly sampleSize bytes, the length of the array made when the sample
                // was read.
                inputBuffer.put(videoBuffer.getBuffer(), 0, videoBuffer.getSampleSize());
                // The queued time already includes the timeline offset, so it returns as
                // presentationTimeUs on the output frame.
                videoCodec.queueInputBuffer(inputBufferIndex, 0, videoBuffer.getSampleSize(), videoBuffer.getSampleTime(), 0);
                // At most one output frame is taken per queued sample. A frame that is not ready
                // yet is collected on a later pass.
                int outputBufferIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_US);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.e(TAG, "VideoDecodeThread format changed");
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    SystemClock.sleep(10);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.e(TAG, "VideoDecodeThread output buffers changed");
                } else if (outputBufferIndex >= 0) {
                    // If a valid surface was specified when configuring the codec,
                    // passing true renders this output buffer to the surface.
                    //true才会显示
                    videoCodec.releaseOutputBuffer(outputBufferIndex, true);
                    //实际时间，毫秒
                    currentPosition = videoBufferInfo.presentationTimeUs / 1000;
                    // Blocks this thread until the clock reaches the frame, so no further sample
                    // is fed before then. This is what paces playback.
                    sleepRender();
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e(TAG, "VideoDecodeThread buffer stream end");
                    break;
                }
            }
            try {
                videoCodec.stop();
            } catch (Exception e) {
            }
            try {
                videoCodec.release();
            } catch (Exception e) {
            }
            // After the loop the codec is freed, isPlaying is cleared and the reference is nulled,
            // so a later start() with a new extractor run builds a fresh decoder.
            isPlaying = false;
            videoCodec = null;
            videoDecodeThread = null;
        }

        /**
         * Sleeps in 10 ms steps while the frame's lead over elapsed unpaused time exceeds diff.
         * Example: startMs 1000, now 1500, pauseTime 0, diff 0 and a frame at 600 ms give a lead
         * of 100, so it waits until about 1600.
         */
        private void sleepRender() {
            //当前帧时间超前于已播放时间（加上差值）时，等待
            while (currentPosition - (System.currentTimeMillis() - startMs - pauseTime) > diff) {
                SystemClock.sleep(10);
            }
        }
    }

    /**
     * Plays one file without the queue. A single thread reads samples straight into codec input
     * slots and renders them, using file-relative times and a clock that starts at zero.
     */
    private class VideoThread extends Thread {

        private boolean isHalted = false;

        public void halt() {
            isHalted = true;
        }

        @Override
        public void run() {
            if (surface == null || !surface.isValid()) {
                Log.e(TAG, "surface invalid!");
                return;
            }

            // Resets the shared pause and pacing state so nothing carries over from an earlier
            // playback.
            pauseTime = 0;
            pauseCurrentTime = 0;
            startMs = 0;
            diff = 0;
            isPlaying = true;
            MediaExtractor videoExtractor = new MediaExtractor();
            MediaCodec videoCodec = null;
            try {
                Log.i(TAG, "filePath: " + filePath);
                videoExtractor.setDataSource(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "setDataSource Exception: " + e);
                return;
            }


            //找到视频的格式
            int videoTrackIndex = getMediaTrackIndex(videoExtractor, "video/");
            if (videoTrackIndex >= 0) {
                MediaFormat mediaFormat = videoExtractor.getTrackFormat(videoTrackIndex);
                int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                float time = 0;
                try {
                    time = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
                } catch (Exception e) {
                    Log.i(TAG, "VideoPlayer Exception: " + e.toString());
                    e.printStackTrace();
                    try {
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        time = mediaPlayer.getDuration();
                        mediaPlayer.release();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                Log.i(TAG, "VideoPlayer time: " + time);
                //回调给上一层
                if (callBack != null) {
                    callBack.videoAspect(width, height, time);
                }
                videoExtractor.selectTrack(videoTrackIndex);
                //初始化MediaCodec
                try {
                    videoCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                    videoCodec.configure(mediaFormat, surface, null, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "videoCodec configure: " + e);
                    videoCodec = null;
                }
            }
            // Reached with a null codec both when there is no video track and when configure
            // failed. Neither path calls onComplete.
            if (videoCodec == null) {
                Log.i(TAG, "MediaCodec null");
                return;
            }
            videoCodec.start();
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();

            //输入缓存数组
            ByteBuffer[] inputBuffers = videoCodec.getInputBuffers();
            // Once true, input feeding stops and the loop only drains output until the
            // end-of-stream flag comes out.
            boolean isVideoEOS = false;

            // startMs was zeroed above, so the clock starts now and frames are timed from the
            // file's own zero.
            if (startMs == 0)
                startMs = System.currentTimeMillis();
            Log.d(TAG, "startMs: " + startMs);
            while (true) {

                //判断线程是否退出
                if (isHalted) {
                    break;
                }

                if (!isPlaying) {
                    continue;
                }

                if (!isVideoEOS) {
                    isVideoEOS = putBufferToCoder(videoExtractor, videoCodec, inputBuffers);
                }
                int outputBufferIndex = videoCodec.dequeueOutputBuffer(videoBufferInfo, TIMEOUT_US);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d(TAG, "format changed");
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    SystemClock.sleep(10);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(TAG, "output buffers changed");
                } else if (outputBufferIndex >= 0) {
                    // If a valid surface was specified when configuring the codec,
                    // passing true renders this output buffer to the surface.
                    //true才会显示
                    videoCodec.releaseOutputBuffer(outputBufferIndex, true);
                    //实际时间，毫秒
                    currentPosition = videoBufferInfo.presentationTimeUs / 1000;
                    sleepRender();
                }

                // All decoded frames have been rendered, we can stop playing now
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "buffer stream end");
                    break;
                }
            }
            try {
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
            // Reached after end of stream or halt, and only after the codec and extractor are
            // released.
            videoThread = null;
            if (onCompleteListener != null) {
                onCompleteListener.onComplete();
            }
        }

        private int getMediaTrackIndex(MediaExtractor extractor, String mediaType) {
            int trackIndex = -1;
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                MediaFormat format = extractor.getTrackFormat(index);
                //mime 格式
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith(mediaType)) {
                    trackIndex = index;
                    break;
                }
            }
            return trackIndex;
        }

        /**
         * Feeds at most one sample per call. It returns true once the extractor is out of samples,
         * after queueing an empty input with the end-of-stream flag. It returns false when no slot
         * freed within 10 ms or a sample was queued.
         */
        private boolean putBufferToCoder(MediaExtractor extractor, MediaCodec decoder, ByteBuffer[] decodeInputBuffers) {
            boolean isMediaEOS = false;
            //最多等待TIMEOUT_US微秒
            int inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = decodeInputBuffers[inputBufferIndex];
                // The sample is read straight into the codec's input slot, with no intermediate
                // array.
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                if (sampleSize < 0) {
                    // We shouldn't stop the playback at this point, just pass the EOS
                    // flag to the decoder, we will get it again from the
                    // dequeueOutputBuffer
                    decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    isMediaEOS = true;
                    Log.d(TAG, "putBufferToCoder media eos");
                } else {
                    // advance() comes after queueing so that getSampleTime still refers to the
                    // sample just read.
                    decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                    extractor.advance();
                }
            }
            return isMediaEOS;
        }

        /**
         * Uses the same pacing rule as the decoder thread's sleepRender.
         */
        private void sleepRender() {
            //当前帧时间超前于已播放时间（加上差值）时，等待
            while (currentPosition - (System.currentTimeMillis() - startMs - pauseTime) > diff) {
                SystemClock.sleep(10);
            }
        }
    }

    /**
     * Timeline offset in microseconds. It is added to every queued sample time, read by each new
     * decoder's startOffset and advanced at the end of each extractor run. It is never reset, so
     * it keeps growing across files and stop() calls.
     */
    private long start = 0;

}
