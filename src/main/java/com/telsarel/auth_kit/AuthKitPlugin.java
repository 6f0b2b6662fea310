/*
 * Connects the PrivacyDialogHelper singleton to Flutter. On engine attach it creates the
 * "auth_kit/privacy" channel and hands the helper both the application context and that channel.
 * On the first activity attach it registers the helper's lifecycle callbacks on the Application,
 * and the activity field follows the current activity through configuration changes.
 */
package com.telsarel.auth_kit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel;

public final class AuthKitPlugin implements FlutterPlugin, ActivityAware {
  private Activity activity;

  private boolean lifecycleRegistered;

  private MethodChannel privacyChannel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {

    MethodChannel channel = new MethodChannel(binding.binaryMessenger, "auth_kit/privacy");
    this.privacyChannel = channel;
    PrivacyDialogHelper privacyDialogHelper = PrivacyDialogHelper.INSTANCE;
    Context context = binding.applicationContext;
    // Fails fast with a NullPointerException if the binding carries no context, before the helper
    // is configured.
    context.getClass();
    privacyDialogHelper.setApplicationContext(context);
    privacyDialogHelper.setMethodChannel(channel);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    binding.getClass();
    MethodChannel privacyChannel = this.privacyChannel;
    if (privacyChannel != null) {
      // Detaching any handler on the channel stops further calls from arriving once the engine is
      // gone.
      privacyChannel.setMethodCallHandler(null);
    }
    this.privacyChannel = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Activity activity = binding.getActivity();
    this.activity = activity;
    // The flag is never reset, so the lifecycle callbacks are registered once per plugin instance
    // even when an activity attaches again later.
    if (!this.lifecycleRegistered) {
      PrivacyDialogHelper privacyDialogHelper = PrivacyDialogHelper.INSTANCE;
      Application application = activity.getApplication();
      privacyDialogHelper.registerLifecycleCallbacks(application);
      this.lifecycleRegistered = true;
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    this.activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }
}
