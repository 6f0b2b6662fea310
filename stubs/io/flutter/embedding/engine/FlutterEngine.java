// Stand-in for the Flutter engine (the host program, served by no registry here): it runs no Dart
// code; it holds the messenger, the plugins and their bindings to the engine and to the activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final String[] dartVmArgs;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private Activity activity;
    private boolean detachedForConfigChanges;
    private boolean destroyed;

    private final PluginRegistry pluginRegistry = new PluginRegistry() {
        @Override
        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                Log.w("FlutterEngine", "Attempted to register plugin (" + plugin + ") but it was "
                        + "already registered with this FlutterEngine.");
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }
    };

    private final ActivityPluginBinding activityBinding = () -> activity;

    private final ActivityControlSurface activityControlSurface = new ActivityControlSurface() {
        @Override
        public void attachToActivity(Activity newActivity) {
            activity = newActivity;
            boolean reattach = detachedForConfigChanges;
            detachedForConfigChanges = false;
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    if (reattach) {
                        ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
                    } else {
                        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                    }
                }
            }
        }

        @Override
        public void detachFromActivityForConfigChanges() {
            detachedForConfigChanges = true;
            // This loop runs even when no activity is attached, whereas the real engine then logs
            // an error and notifies no plugin.
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                }
            }
            activity = null;
        }

        @Override
        public void detachFromActivity() {
            for (FlutterPlugin plugin : plugins.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activity = null;
        }
    };

    /**
     * Unlike the real engine, this constructor loads no native code, runs no Dart and registers no
     * generated plugins on its own.
     */
    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.dartVmArgs = dartVmArgs;
        this.pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(),
                dartExecutor, platformViewsController.getRegistry());
        platformViewsController.attach(dartExecutor);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return activityControlSurface;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public String[] getDartVmArgs() {
        return dartVmArgs;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Detaches every plugin from the activity and the engine. */
    public void destroy() {
        if (activity != null) {
            activityControlSurface.detachFromActivity();
        }
        // Only the plugins are released here; the real engine also detaches its Dart executor and
        // platform views and frees its native resources.
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
        destroyed = true;
    }
}
