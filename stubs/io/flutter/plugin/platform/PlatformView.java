// Stand-in for the Flutter embedding (the host program, served by no registry here).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
