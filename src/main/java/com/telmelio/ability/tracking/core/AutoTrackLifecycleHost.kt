package com.telmelio.ability.tracking.core

import android.content.Context

/** The host's auto-track lifecycle hooks, handed in through AbilityTracking.setAutoTrackLifecycleHost. */
interface AutoTrackLifecycleHost {
    fun onSdkEnabled(context: Context)

    fun onSdkDisabled()
}
