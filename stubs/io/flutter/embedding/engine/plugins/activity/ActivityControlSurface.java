// Stand-in for the Flutter embedding (the host program, served by no registry here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();
}
