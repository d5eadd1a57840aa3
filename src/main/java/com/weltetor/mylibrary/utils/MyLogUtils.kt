package com.weltetor.mylibrary.utils

import android.util.Log

/**
 * The SDK's log, under one tag.
 */
object MyLogUtils {

    private const val TAG = "MySdk"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
