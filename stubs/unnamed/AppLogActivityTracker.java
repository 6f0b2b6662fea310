// Stand-in for the app-log SDK's activity tracking start (served by no registry here): refused
// before the SDK's init (AppLog.init), else keeps the activity it tracks from.
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class AppLogActivityTracker {
    public static Activity tracked;

    private AppLogActivityTracker() {
    }

    public static void startTracking(Context context, Activity activity) {
        if (AppLog.config == null) {
            throw new IllegalStateException("app log is not initialized");
        }
        tracked = activity;
    }
}
