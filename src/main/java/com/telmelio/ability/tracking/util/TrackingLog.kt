/*
 * Gates every SDK log call on one process-wide flag, so all three levels print under a single tag
 * or not at all.
 */
package com.telmelio.ability.tracking.util

import android.util.Log

/** SDK logging over android.util.Log; silent unless enabled through [setEnabled] (config.enableLog). */
object TrackingLog {
    private const val TAG = "AbilityTracking"

    /**
     * Volatile, so a flag set on one thread is seen by logging on any other thread.
     */
    @Volatile private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun d(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun w(message: String) {
        if (enabled) Log.w(TAG, message)
    }

    fun e(message: String, t: Throwable? = null) {
        if (enabled) Log.e(TAG, message, t)
    }
}
