package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Generated file: registers the app's plugins with the engine. */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.telmelio.ability.tracking.flutter.AbilityTrackingPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin ability_tracking, com.telmelio.ability.tracking.flutter.AbilityTrackingPlugin", e);
    }
  }
}
