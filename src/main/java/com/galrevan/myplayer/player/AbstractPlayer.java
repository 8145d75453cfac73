package com.galrevan.myplayer.player;

public abstract class AbstractPlayer {

    /**
     * Told each video size, so a view can fit itself to it.
     */
    public interface PlayerEventListener {

        void onVideoSizeChanged(int width, int height);
    }
}
