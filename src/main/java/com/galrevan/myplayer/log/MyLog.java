/*
 * Writes info-level messages to Android's log under one fixed tag.
 */
package com.galrevan.myplayer.log;

import android.util.Log;

public class MyLog {

    private static final String TAG = "MyPlayer";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
