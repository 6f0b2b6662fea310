/*
 * Picks a settings page for the running device and starts it. open asks OemTipStore for the
 * device's OEM kind, and oemIntent maps that kind to an explicit component of that OEM's
 * permission editor. start launches an intent and turns a missing activity or a refused launch
 * into false, so open can fall back to the system's app details page. The only state is the shared
 * singleton, so calls may come in any order.
 */
package com.telsarel.wallpaper_kit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.telsarel.wallpaper_kit.store.OemTipStore;

/** Opens the page where the user grants this app the permissions live wallpapers need. */
public final class OemPermissionSettings {

    public static final OemPermissionSettings INSTANCE = new OemPermissionSettings();

    private static final String TAG = "OemPermissionSettings";

    private OemPermissionSettings() {
    }

    /**
     * Opens this device's OEM permission page for the app when one is known, else the app's
     * details page. Returns false when no page could be started.
     */
    public boolean open(Activity activity) {
        String packageName = activity.getPackageName();
        Intent oem = oemIntent(OemTipStore.INSTANCE.deviceKind(), packageName);
        // The OEM page is tried first. When its activity is absent or refuses the launch, control
        // falls through to the details page, so an unknown or moved OEM editor still leads
        // somewhere.
        if (oem != null && start(activity, oem)) {
            return true;
        }
        // Uri.fromParts gives package:<packageName>, which points the system settings app at this
        // app's own entry.
        Intent details = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
        );
        return start(activity, details);
    }

    /**
     * deviceKind returns a kind constant or "", never null, so the String switch cannot throw
     * here, and "" reaches default. Each case sets an explicit component plus the package extra
     * under the key that editor reads. The key spelling differs between cases (extra_pkgname,
     * packageName, packagename), so copy it exactly when adding a kind.
     */
    private Intent oemIntent(String kind, String packageName) {
        switch (kind) {
            case OemTipStore.KIND_XIAOMI:
                return new Intent("miui.intent.action.APP_PERM_EDITOR")
                        .setClassName("com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity")
                        .putExtra("extra_pkgname", packageName);
            case OemTipStore.KIND_HUAWEI:
                return new Intent()
                        .setClassName("com.huawei.systemmanager",
                                "com.huawei.permissionmanager.ui.MainActivity")
                        .putExtra("packageName", packageName);
            case OemTipStore.KIND_OPPO:
                return new Intent()
                        .setClassName("com.coloros.securitypermission",
                                "com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity")
                        .putExtra("packageName", packageName);
            case OemTipStore.KIND_VIVO:
                return new Intent()
                        .setClassName("com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                        .putExtra("packagename", packageName);
            default:
                return null;
        }
    }

    /**
     * Only the two exceptions startActivity throws are caught: no matching activity, and no
     * permission to launch the component. Either one is logged with the intent and reported as
     * false.
     */
    private boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startActivity not found " + intent, e);
        } catch (SecurityException e) {
            Log.e(TAG, "startActivity security " + intent, e);
        }
        return false;
    }
}
