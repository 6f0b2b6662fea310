package com.telsarel.auth_kit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import unnamed.ActivityAttachable;
import unnamed.ActivityBinding;
import unnamed.ActivityBindingImpl;
import unnamed.Channel;
import unnamed.EngineAttachable;
import unnamed.EngineBinding;

public final class AuthKitPlugin implements EngineAttachable, ActivityAttachable {
  private Activity activity;

  private boolean lifecycleRegistered;

  private Channel privacyChannel;

  @Override
  public void onAttachedToEngine(EngineBinding binding) {

    // Throws NullPointerException at once when binding is null.
    binding.getClass();
    Channel channel = new Channel(binding.messenger, "auth_kit/privacy");
    this.privacyChannel = channel;
    PrivacyDialogHelper privacyDialogHelper = PrivacyDialogHelper.INSTANCE;
    Context context = binding.applicationContext;
    context.getClass();
    privacyDialogHelper.setApplicationContext(context);
    Channel privacyChannel = this.privacyChannel;
    privacyChannel.getClass();
    // The singleton helper receives the application context and the channel before any Dart call
    // can reach it.
    privacyDialogHelper.setMethodChannel(privacyChannel);
  }

  @Override
  public void onDetachedFromEngine(EngineBinding binding) {
    binding.getClass();
    Channel privacyChannel = this.privacyChannel;
    // The null check covers a detach with no matching attach. Clearing the handler stops calls
    // after detach.
    if (privacyChannel != null) {
      privacyChannel.setCallHandler(null);
    }
    this.privacyChannel = null;
  }

  @Override
  public void onAttachedToActivity(ActivityBinding binding) {
    binding.getClass();
    ActivityBindingImpl bindingImpl = (ActivityBindingImpl) binding;
    Activity activity = (Activity) bindingImpl.activity;
    this.activity = activity;
    // Callbacks are registered at most once per plugin instance. The flag is never reset, so later
    // attaches to new activities do not register again.
    if (!this.lifecycleRegistered) {
      PrivacyDialogHelper privacyDialogHelper = PrivacyDialogHelper.INSTANCE;
      Application application = activity.getApplication();
      application.getClass();
      privacyDialogHelper.registerLifecycleCallbacks(application);
      this.lifecycleRegistered = true;
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Only the activity reference is dropped. onReattachedToActivityForConfigChanges restores it
    // without registering callbacks again.
    this.activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
    binding.getClass();
    ActivityBindingImpl bindingImpl = (ActivityBindingImpl) binding;
    this.activity = (Activity) bindingImpl.activity;
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }
}
