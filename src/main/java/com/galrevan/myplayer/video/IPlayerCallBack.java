/*
 * Reports a video track's pixel size and its duration in milliseconds.
 */
package com.galrevan.myplayer.video;

public interface IPlayerCallBack {

    void videoAspect(int width, int height, float time);
}
