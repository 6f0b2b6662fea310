/*
 * Bridges a method channel to two native actions: a modal agree/disagree dialog over the currently
 * resumed activity, and launching AgreementWebViewActivity with a title and URL. The singleton
 * tracks the resumed activity itself through activity lifecycle callbacks and holds it weakly, so
 * a screen that has gone away can still be collected. registerLifecycleCallbacks must run before
 * calls arrive or the dialog finds no activity, and openAgreement falls back to the application
 * context, so setApplicationContext must be called first; setMethodChannel routes incoming calls
 * to onMethodCall.
 */
package com.telsarel.auth_kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/**
 * Serves the channel "auth_kit/privacy": the privacy dialog over the resumed activity, and the
 * agreement page.
 */
public final class PrivacyDialogHelper implements MethodChannel.MethodCallHandler, Application.ActivityLifecycleCallbacks {
    public static final PrivacyDialogHelper INSTANCE = new PrivacyDialogHelper();

    private Context applicationContext;

    private MethodChannel methodChannel;

    /**
     * Starts empty, so a call before any activity resumes gets NO_ACTIVITY, or the
     * application-context path for openAgreement.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    private PrivacyDialogHelper() {
    }

    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    public void setMethodChannel(MethodChannel channel) {
        this.methodChannel = channel;
        channel.setMethodCallHandler(this);
    }

    public void registerLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "showPrivacyDialog":
                showPrivacyDialog(call, result);
                break;
            case "openAgreement":
                openAgreement(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * The dialog is not cancelable, so it only goes away through a button, and each button answers
     * true or false exactly once.
     */
    private void showPrivacyDialog(MethodCall call, MethodChannel.Result result) {
        Activity activity = resumedActivity.get();
        // A finishing activity is treated the same as none.
        if (activity == null || activity.isFinishing()) {
            result.error("NO_ACTIVITY", "No resumed activity to show the privacy dialog over", null);
            return;
        }
        // Missing button labels fall back to the built-in defaults below; title and content are
        // passed as given, null included.
        String agreeText = call.argument("agreeText");
        String disagreeText = call.argument("disagreeText");
        new AlertDialog.Builder(activity)
                .setTitle(call.<String>argument("title"))
                .setMessage(call.<String>argument("content"))
                .setCancelable(false)
                .setPositiveButton(agreeText != null ? agreeText : "同意", (dialog, which) -> result.success(true))
                .setNegativeButton(disagreeText != null ? disagreeText : "不同意", (dialog, which) -> result.success(false))
                .show();
    }

    private void openAgreement(MethodCall call, MethodChannel.Result result) {
        String url = call.argument("url");
        // A null or empty URL answers false without launching anything.
        if (url == null || url.length() == 0) {
            result.success(false);
            return;
        }
        Activity activity = resumedActivity.get();
        // Starting from an activity keeps the page in that activity's task; starting from the
        // application context needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        Context context = activity != null ? activity : applicationContext;
        Intent intent = new Intent(context, AgreementWebViewActivity.class)
                .putExtra(AgreementWebViewActivity.EXTRA_TITLE, call.<String>argument("title"))
                .putExtra(AgreementWebViewActivity.EXTRA_URL, url);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // True only means the launch was requested, not that the page loaded.
        result.success(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume replaces the tracked activity, so the most recently resumed one wins.
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the pausing activity is the tracked one, so a late pause from an older
        // activity, arriving after a newer one resumed, does not wipe the newer reference.
        if (resumedActivity.get() == activity) {
            resumedActivity.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
