// Stand-in for the app-log SDK's entry point (served by no registry here): takes the init (refused
// without a context or an app id) and keeps the config, the context and the activity it was given;
// INSTANCE.r is the SDK's switch that the caller turns on before the init.
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class AppLog {
    public static final AppLog INSTANCE = new AppLog();
    public static AppLogConfig config;
    public static Context context;
    public static Activity activity;
    public boolean r;

    private AppLog() {
    }

    public static void init(Context context, AppLogConfig config, Activity activity) {
        if (context == null || config == null || config.appId == null || config.appId.isEmpty()) {
            throw new IllegalArgumentException("app id and context are required");
        }
        AppLog.config = config;
        AppLog.context = context.getApplicationContext();
        AppLog.activity = activity;
    }
}
