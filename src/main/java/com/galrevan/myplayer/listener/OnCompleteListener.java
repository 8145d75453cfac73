package com.galrevan.myplayer.listener;

/**
 * Called by the players when they are done with a file, and after a stop.
 */
public interface OnCompleteListener {

    void onComplete();
}
