/*
 * Adds each of the app's plugins to the given engine's plugin registry, in a fixed order. Each add
 * sits in its own try block. A plugin whose construction or registration throws is logged under
 * its plugin name and class and skipped, while the plugins after it are still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/** Generated file: registers the app's plugins with the engine. */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      // The catch covers both the constructor and the registry's add, but only Exception. An Error
      // would still propagate and stop every registration after it.
      flutterEngine.getPlugins().add(new com.telmelio.ability.tracking.flutter.AbilityTrackingPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin ability_tracking, com.telmelio.ability.tracking.flutter.AbilityTrackingPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.telsarel.auth_kit.AuthKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin auth_kit, com.telsarel.auth_kit.AuthKitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new unnamed.ChannelKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin channel_kit, unnamed.ChannelKitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.telsarel.csj_ad_kit.CsjAdKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin csj_ad_kit, com.telsarel.csj_ad_kit.CsjAdKitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.telsarel.wallpaper_kit.WallpaperKitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin wallpaper_kit, com.telsarel.wallpaper_kit.WallpaperKitPlugin", e);
    }
  }
}
