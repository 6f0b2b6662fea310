package com.telsarel.csj_ad_kit;

import android.app.Activity;
import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class CsjExpressAdViewKt {
    private CsjExpressAdViewKt() {
    }

    /** The attached activity while it is alive, else the context the view was created with. */
    public static final Context resolveHostContext(Function0<Activity> activityProvider, Context context) {
        Activity activity = activityProvider.invoke();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return context;
    }
}
