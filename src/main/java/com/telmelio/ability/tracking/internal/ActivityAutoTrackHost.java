package com.telmelio.ability.tracking.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.telmelio.ability.tracking.core.AutoTrackLifecycleHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Auto-track lifecycle host over the app's activities.
 *
 * <p>While the SDK is enabled it follows every activity through {@link Application.ActivityLifecycleCallbacks}:
 * the first activity started brings the app to the foreground and the last one stopped sends it to
 * the background; a resumed activity whose class is not ignored is a native page, viewed until it
 * pauses. Everything goes through {@link AutoTrackBridge}.</p>
 */
public final class ActivityAutoTrackHost implements AutoTrackLifecycleHost, Application.ActivityLifecycleCallbacks {

    private Application application;

    /** Activities started since enable; the one that was showing at enable is not among them. */
    private final Set<Activity> started = new HashSet<>();

    /** Resume time of each native page on screen. */
    private final Map<Activity, Long> shownAt = new HashMap<>();

    /** The app is in the foreground when the SDK is enabled. */
    private boolean foreground = true;

    @Override
    public synchronized void onSdkEnabled(Context context) {
        onSdkDisabled();
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public synchronized void onSdkDisabled() {
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        application = null;
        started.clear();
        shownAt.clear();
        foreground = true;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        started.add(activity);
        if (!foreground) {
            foreground = true;
            AutoTrackBridge.onAppForeground();
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        started.remove(activity);
        // A configuration change stops the activity only to start it again.
        if (started.isEmpty() && foreground && !activity.isChangingConfigurations()) {
            foreground = false;
            AutoTrackBridge.onAppBackground();
        }
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        if (AutoTrackBridge.isPageClassIgnored(activity.getClass())) return;
        shownAt.put(activity, SystemClock.elapsedRealtime());
        AutoTrackBridge.onPageViewed(activity.getClass().getName(), null, null);
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        Long since = shownAt.remove(activity);
        if (since != null) {
            AutoTrackBridge.onPageLeft(activity.getClass().getName(), SystemClock.elapsedRealtime() - since, null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
