// Stand-in for the Flutter embedding (the host program, served by no registry here): keeps the
// registered factories and serves the Dart side's "flutter/platform_views" channel: "create"
// {id, viewType, params} puts a view of a registered type on the screen of the activity that shows
// the engine, "dispose" {id} takes it off.
package io.flutter.plugin.platform;

import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private ViewGroup flutterView;
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(this::onMethodCall);
    }

    /** The activity's view where the engine's UI shows; the views created so far move there. */
    public void attachToView(ViewGroup view) {
        flutterView = view;
        for (PlatformView platformView : views.values()) {
            view.addView(platformView.getView());
        }
    }

    public void detachFromView() {
        for (PlatformView platformView : views.values()) {
            flutterView.removeView(platformView.getView());
        }
        flutterView = null;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"create".equals(call.method) && !"dispose".equals(call.method)) {
            result.notImplemented();
            return;
        }
        int id = ((Number) call.argument("id")).intValue();
        if ("create".equals(call.method)) {
            String viewType = call.argument("viewType");
            PlatformViewFactory factory = factories.get(viewType);
            if (factory == null) {
                result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
            } else if (flutterView == null || views.containsKey(id)) {
                result.error("error", "Cannot create a platform view with id " + id + " now", null);
            } else {
                PlatformView view = factory.create(flutterView.getContext(), id, call.argument("params"));
                views.put(id, view);
                flutterView.addView(view.getView());
                result.success(id);
            }
        } else {
            PlatformView view = views.remove(id);
            if (view == null) {
                result.error("error", "Trying to dispose a platform view with unknown id: " + id, null);
                return;
            }
            if (flutterView != null) {
                flutterView.removeView(view.getView());
            }
            view.dispose();
            result.success(null);
        }
    }
}
