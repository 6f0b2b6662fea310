package com.telsarel.wallpaper_kit;

import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.Locale;

/**
 * On Huawei and Honor devices, ImageReader-backed Flutter surfaces misbehave; there the renderer is
 * switched to SurfaceTexture-backed surfaces. Other devices are left as they are.
 */
public final class HuaweiImageReaderWorkaround {

    public static final HuaweiImageReaderWorkaround INSTANCE = new HuaweiImageReaderWorkaround();

    private static final String TAG = "HuaweiImageReaderWorkaround";

    private HuaweiImageReaderWorkaround() {
    }

    /** Runs at each engine attach; never throws. */
    public void apply() {
        try {
            if (isHuaweiOrHonor(Build.MANUFACTURER) || isHuaweiOrHonor(Build.BRAND)) {
                FlutterRenderer.debugForceSurfaceProducerGlTextures = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "apply failed", e);
        }
    }

    private boolean isHuaweiOrHonor(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("huawei") || lower.contains("honor");
    }
}
