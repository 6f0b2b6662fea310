package com.talmevio.game;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

import java.util.HashSet;

import unnamed.ActivityCallHandler;
import unnamed.Channel;
import unnamed.Engine;
import unnamed.EngineCache;
import unnamed.Messenger;
import unnamed.ShellArgs;
import unnamed.WindowHelper;

public final class MainActivity extends FlutterActivity {

    public static final int NONE;

    public final String oaidChannelName = "com.talmevio.game/oaid";

    public final String brightnessChannelName = "com.talmevio.game/brightness";

    public float brightness = -1;

    static {
        NONE = 0;
    }

    @Override
    public final Engine provideFlutterEngine(Context context) {
        context.getClass();

        // Reads the engine cached under "game_toolbox_main", the same key e() stores it under, so
        // a recreated activity reuses the running engine.
        return (Engine) EngineCache.getInstance().engines.get("game_toolbox_main");
    }

    @Override
    public final void e(Engine engine) {
        engine.getClass();
        super.e(engine);
        // 缓存引擎以便复用
        EngineCache.getInstance().engines.put("game_toolbox_main", engine);
        // All three channels share ActivityCallHandler; the integer picks the handler per channel:
        // 2 for the dialer, 0 for oaid, 1 for brightness.
        new Channel((Messenger) engine.messengerHost.messenger, "com.talmevio.game/phone_dialer")
                .setCallHandler(new ActivityCallHandler(this, 2));

        new Channel((Messenger) engine.messengerHost.messenger, oaidChannelName).setCallHandler(new ActivityCallHandler(this, 0));

        new Channel((Messenger) engine.messengerHost.messenger, brightnessChannelName).setCallHandler(new ActivityCallHandler(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 重建时取缓存的 Engine
            Engine engine = (Engine) EngineCache.getInstance().engines.get("game_toolbox_main");
        }

        super.onCreate(savedInstanceState);

        WindowHelper.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // These setters exist only from API 29. With contrast enforcement left on, the system may
        // draw a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    @Override
    public final boolean t() {
        return false;
    }

    @Override
    public final ShellArgs w() {
        ShellArgs r = super.w();
        // 防范 surface-control 特定开关：当存在时移除
        HashSet<String> arg = (HashSet<String>) r.args;
        // The set matches exact strings, so the flag is removed in all three spellings: =true,
        // =false and bare.
        arg.remove("--enable-hcpp-and-surface-control=true");
        arg.remove("--enable-hcpp-and-surface-control=false");
        arg.remove("--enable-hcpp-and-surface-control");
        return r;
    }
}
