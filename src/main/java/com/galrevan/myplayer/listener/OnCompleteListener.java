package com.galrevan.myplayer.listener;

/**
 * Called by the players when a file has been played to its end, or halted.
 */
public interface OnCompleteListener {

    void onComplete();
}
