package com.telsarel.wallpaper_kit.store;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The tip shown on OEM systems that hold back live wallpapers until a permission is granted, and
 * the user's choice to ignore it, per OEM kind.
 */
public final class OemTipStore {

    public static final OemTipStore INSTANCE = new OemTipStore();

    public static final String KIND_XIAOMI = "xiaomi";
    public static final String KIND_HUAWEI = "huawei";
    public static final String KIND_OPPO = "oppo";
    public static final String KIND_VIVO = "vivo";

    private static final String PREFS = "wallpaper_kit_oem_tip";
    private static final String KEY_IGNORED_PREFIX = "ignored_";

    private OemTipStore() {
    }

    /** {"kind": this device's OEM kind or "", "ignored": the stored flag for that kind}. */
    public Map<String, Object> state(Context context) {
        String kind = deviceKind();
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("kind", kind);
        state.put("ignored", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_IGNORED_PREFIX + kind, false));
        return state;
    }

    public void setIgnored(Context context, String kind, boolean ignored) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IGNORED_PREFIX + kind, ignored)
                .apply();
    }

    /** The OEM kind of this device (from Build.MANUFACTURER and Build.BRAND), or "". */
    public String deviceKind() {
        String id = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        if (id.contains("xiaomi") || id.contains("redmi") || id.contains("poco")) {
            return KIND_XIAOMI;
        }
        if (id.contains("huawei") || id.contains("honor")) {
            return KIND_HUAWEI;
        }
        if (id.contains("oppo") || id.contains("realme") || id.contains("oneplus")) {
            return KIND_OPPO;
        }
        if (id.contains("vivo") || id.contains("iqoo")) {
            return KIND_VIVO;
        }
        return "";
    }
}
