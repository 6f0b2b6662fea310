// Stand-in for the Flutter embedding's activity (the host program, served by no registry here):
// it shows no Flutter UI, but runs the host's real start and stop of the engine and its plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean engineFromHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        engineFromHost = flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this, getFlutterShellArgs().toArray());
        }
        flutterEngine.getActivityControlSurface().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
        // Where the real host shows its FlutterView, with the platform views over it.
        FrameLayout flutterView = new FrameLayout(this);
        setContentView(flutterView);
        flutterEngine.getPlatformViewsController().attachToView(flutterView);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlatformViewsController().detachFromView();
        if (isChangingConfigurations()) {
            flutterEngine.getActivityControlSurface().detachFromActivityForConfigChanges();
        } else {
            flutterEngine.getActivityControlSurface().detachFromActivity();
        }
        if (shouldDestroyEngineWithHost()) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /** Registers the app's plugins, unless the engine came from the host with them registered. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        if (engineFromHost) {
            return;
        }
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w("FlutterActivity", "Tried to automatically register plugins with FlutterEngine ("
                    + flutterEngine + ") but could not find or invoke the GeneratedPluginRegistrant.");
        }
    }

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    public FlutterShellArgs getFlutterShellArgs() {
        return FlutterShellArgs.fromIntent(getIntent());
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
