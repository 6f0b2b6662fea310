// Stand-in for the app-log SDK's entry point (served by no registry here): takes the init (refused
// without a context or an app id) and keeps the config, the context and the activity it was given;
// a.r is the SDK's switch that the caller turns on before the init.
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class qa {
    public static final qa a = new qa();
    public static AppLogConfig config;
    public static Context context;
    public static Activity activity;
    public boolean r;

    private qa() {
    }

    public static void a(Context context, AppLogConfig config, Activity activity) {
        if (context == null || config == null || config.appId == null || config.appId.isEmpty()) {
            throw new IllegalArgumentException("app id and context are required");
        }
        qa.config = config;
        qa.context = context.getApplicationContext();
        qa.activity = activity;
    }
}
