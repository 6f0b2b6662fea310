/*
 * Hosts the Flutter UI in an edge-to-edge window and keeps one engine alive across activity
 * instances through the shared engine cache. configureFlutterEngine stores the engine under
 * "game_toolbox_main", and provideFlutterEngine reads it back on later launches. Because
 * shouldDestroyEngineWithHost returns false, the cached engine survives this activity's
 * destruction. Three method channels route their calls to ActivityCallHandler instances bound to
 * this activity, each given its own integer selector. getFlutterShellArgs strips one engine flag
 * before the engine starts.
 */
package com.talmevio.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.view.WindowCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;

import unnamed.ActivityCallHandler;

public final class MainActivity extends FlutterActivity {

    public static final int NONE;

    public final String oaidChannelName = "com.talmevio.game/oaid";

    public final String brightnessChannelName = "com.talmevio.game/brightness";

    public float brightness = -1;

    static {
        NONE = 0;
    }

    /**
     * Returns null on a first launch when nothing is cached yet, which makes FlutterActivity
     * create a fresh engine that configureFlutterEngine then caches.
     */
    @Override
    public final FlutterEngine provideFlutterEngine(Context context) {
        // Reads the engine cached under "game_toolbox_main", the same key configureFlutterEngine()
        // stores it under, so a recreated activity reuses the running engine.
        return FlutterEngineCache.getInstance().get("game_toolbox_main");
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // 缓存引擎以便复用
        FlutterEngineCache.getInstance().put("game_toolbox_main", engine);
        // Each channel gets its own handler instance, told apart only by the integer passed with
        // the activity: 2 here, 0 for oaid and 1 for brightness.
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.talmevio.game/phone_dialer")
                .setMethodCallHandler(new ActivityCallHandler(this, 2));

        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), oaidChannelName).setMethodCallHandler(new ActivityCallHandler(this, 0));

        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), brightnessChannelName).setMethodCallHandler(new ActivityCallHandler(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turning off decor fitting lets Flutter draw behind the status and navigation bars, and
        // the transparent bar colors make that content show through.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29 (Q), so older devices skip them
        // to avoid a missing-method error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    @Override
    public final boolean shouldDestroyEngineWithHost() {
        // Keeping the engine when the activity is destroyed is what lets the cached engine be
        // reused by the next instance.
        return false;
    }

    @Override
    public final FlutterShellArgs getFlutterShellArgs() {
        FlutterShellArgs args = super.getFlutterShellArgs();
        // 防范 surface-control 特定开关：当存在时移除
        // The set matches exact strings, so the flag is removed in all three spellings: =true,
        // =false and bare.
        args.remove("--enable-hcpp-and-surface-control=true");
        args.remove("--enable-hcpp-and-surface-control=false");
        args.remove("--enable-hcpp-and-surface-control");
        return args;
    }
}
