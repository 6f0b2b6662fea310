/*
 * Applies wallpapers for a Flutter method channel: a static image goes to the home screen, lock
 * screen or both, and a video live wallpaper is either reloaded in place or handed to a picker
 * activity. Each public entry trims and checks its arguments, then replies once through the given
 * Result, reporting failures as a CODE_ constant paired with the MSG_ constant of matching name.
 * Static images are set on a new background thread, first by streaming the file and otherwise by
 * decoding a bitmap sampled down toward the display size. The live path checks three signs of an
 * already active service before opening the picker.
 */
package com.telsarel.wallpaper_kit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telsarel.wallpaper_kit.store.LiveWallpaperStore;
import com.telsarel.wallpaper_kit.store.WallpaperFileHelper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Central wallpaper logic (static + live).
 * A live wallpaper is applied in place when possible; the picker activity is opened only otherwise.
 */
public final class WallpaperSetter {

    /**
     * Single shared instance; the static worker reaches the private helpers through it, and no
     * call keeps state between runs, since every input arrives by parameter.
     */
    public static final WallpaperSetter INSTANCE = new WallpaperSetter();

    private WallpaperSetter() {
    }

    private static final String TAG = "WallpaperSetter";
    public static final String MSG_SET_FAILED = "设置图片壁纸失败";
    public static final String MSG_LOCK_FAILED = "设置锁屏图片失败";
    public static final String MSG_NO_ACTIVITY = "无法打开系统页面，请重试";
    public static final String MSG_INVALID_ARGS = "数据错误，无法设置";
    public static final String MSG_FILE_MISSING = "文件不存在";
    public static final String MSG_NO_LIVE_WALLPAPER = "设备不支持动态壁纸";

    private static final String TARGET_HOME = "home";
    private static final String TARGET_LOCK = "lock";
    private static final String TARGET_BOTH = "both";
    /**
     * Allowed values of the target argument; setStaticWallpaper rejects anything else before any
     * file check, and runStaticWallpaper branches on the same three strings.
     */
    private static final Set<String> TARGETS =
            SetsKt.setOf(new String[]{TARGET_HOME, TARGET_LOCK, TARGET_BOTH});

    /**
     * Sent as the first argument of Result.error, each paired with the MSG_ constant of the same
     * suffix.
     */
    public static final String CODE_SET_FAILED = "SET_FAILED";
    public static final String CODE_LOCK_FAILED = "LOCK_FAILED";
    public static final String CODE_NO_ACTIVITY = "NO_ACTIVITY";
    public static final String CODE_INVALID_ARGS = "INVALID_ARGS";
    public static final String CODE_FILE_MISSING = "FILE_MISSING";
    public static final String CODE_NO_LIVE_WALLPAPER = "NO_LIVE_WALLPAPER";

    public void setStaticWallpaper(
            Context context,
            String filePath,
            String target,
            Result result
    ) {
        // Null and whitespace-only inputs both become empty strings, so a path of only spaces is
        // reported as INVALID_ARGS rather than FILE_MISSING.
        String path = filePath != null ? StringsKt.trim(filePath).toString() : "";
        String type = target != null ? StringsKt.trim(target).toString() : "";
        if (path.length() == 0 || !TARGETS.contains(type)) {
            result.error(CODE_INVALID_ARGS, MSG_INVALID_ARGS, null);
            return;
        }
        if (!WallpaperFileHelper.INSTANCE.isValidFile(path)) {
            result.error(CODE_FILE_MISSING, MSG_FILE_MISSING, null);
            return;
        }
        // The wallpaper work leaves the calling thread, so this method returns at once and the
        // Result is answered later from the new thread.
        new Thread(
                () -> applyStaticWallpaper(context, type, path, result),
                "wallpaper-kit-set-static"
        ).start();
    }

    /**
     * Runs the whole static apply synchronously on the caller's thread and does no argument
     * checks, so callers must pass a trimmed path and one of the three targets.
     */
    public static void applyStaticWallpaper(Context context, String target, String path, Result result) {
        runStaticWallpaper(context, target, path, result);
    }

    public void prepareAndSetLiveWallpaper(
            Activity activity,
            Context appContext,
            String filePath,
            Result result
    ) {
        // The application context is preferred; the activity only supplies one when appContext is
        // null, and with neither the call ends as NO_ACTIVITY.
        Context context = appContext != null ? appContext : activity != null ? activity.getApplicationContext() : null;
        if (context == null) {
            result.error(CODE_NO_ACTIVITY, MSG_NO_ACTIVITY, null);
            return;
        }
        String path = filePath != null ? StringsKt.trim(filePath).toString() : "";
        if (path.length() == 0) {
            result.error(CODE_INVALID_ARGS, MSG_INVALID_ARGS, null);
            return;
        }
        if (!WallpaperFileHelper.INSTANCE.isValidFile(path)) {
            result.error(CODE_FILE_MISSING, MSG_FILE_MISSING, null);
            return;
        }

        // Reload in place when this app's live wallpaper is already in use; otherwise open the picker.
        if (canApplyLiveInPlace(context)) {
            VideoWallpaperService.Companion.requestReload(context);
            // The reply tells the Dart side which route was taken: here nothing was opened and the
            // wallpaper counts as applied.
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair("opened", Boolean.FALSE),
                    new Pair("applied", Boolean.TRUE)
            }));
            return;
        }

        // The picker is only opened from an activity that is still alive.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Intent intent = new Intent(activity, LiveWallpaperPickerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
                // Zero transition resources together with FLAG_ACTIVITY_NO_ANIMATION let the
                // picker activity appear without an animation.
                activity.overridePendingTransition(0, 0);
                result.success(MapsKt.mapOf(new Pair[]{
                        new Pair("opened", Boolean.TRUE),
                        new Pair("applied", Boolean.FALSE)
                }));
                return;
            } catch (Throwable e) {
                // Any failure to start the picker is reported as NO_LIVE_WALLPAPER, with the
                // exception message as details.
                Log.e(TAG, "prepareAndSetLiveWallpaper startActivity failed", e);
                result.error(CODE_NO_LIVE_WALLPAPER, MSG_NO_LIVE_WALLPAPER, e.getMessage());
                return;
            }
        }
        // Reached when the activity is null, finishing or destroyed, even though a usable context
        // was found.
        result.error(CODE_NO_ACTIVITY, MSG_NO_ACTIVITY, null);
    }

    /** True when this app's live wallpaper is set, its service is running, or the store marks it active. */
    private boolean canApplyLiveInPlace(Context context) {
        ComponentName component =
                new ComponentName(context, VideoWallpaperService.class);
        List<WallpaperInfo> infos = collectWallpaperInfos(context);
        boolean active = infos.stream().anyMatch(info -> matchesLiveComponent(info, component));
        boolean running = isLiveServiceRunning(context);
        boolean stored = LiveWallpaperStore.INSTANCE.isActive(context);
        // Any one of the three signals is enough, so the stored flag alone can choose the reload
        // route when neither the system nor the service list shows the wallpaper.
        return active || running || stored;
    }

    /**
     * Each query is guarded on its own, so one failing call still lets the others add their
     * result; on API 34 and later the home and lock wallpapers are also asked for separately.
     */
    private List<WallpaperInfo> collectWallpaperInfos(Context context) {
        WallpaperManager wm;
        try {
            wm = WallpaperManager.getInstance(context);
        } catch (Throwable e) {
            Log.e(TAG, "WallpaperManager.getInstance failed", e);
            return CollectionsKt.emptyList();
        }
        ArrayList<WallpaperInfo> infos = new ArrayList<WallpaperInfo>();
        try { infos.add(wm.getWallpaperInfo()); } catch (Throwable e) { Log.e(TAG, "wallpaperInfo failed", e); }
        if (Build.VERSION.SDK_INT >= 34) {
            try { infos.add(wm.getWallpaperInfo(WallpaperManager.FLAG_SYSTEM)); } catch (Throwable e) { Log.e(TAG, "wallpaperInfo FLAG_SYSTEM failed", e); }
            try { infos.add(wm.getWallpaperInfo(WallpaperManager.FLAG_LOCK)); } catch (Throwable e) { Log.e(TAG, "wallpaperInfo FLAG_LOCK failed", e); }
        }
        // getWallpaperInfo gives null when no live wallpaper is set, so nulls are dropped;
        // duplicates may remain, which anyMatch tolerates.
        ArrayList<WallpaperInfo> out = new ArrayList<WallpaperInfo>();
        for (WallpaperInfo info : infos) {
            if (info != null) out.add(info);
        }
        return out;
    }

    private boolean matchesLiveComponent(WallpaperInfo info, ComponentName liveComponent) {
        ComponentName component = info.getComponent();
        if (component == null) return false;
        // A matching class name alone is enough here, so on that branch the package of the
        // component is not compared.
        return component.equals(liveComponent)
                || Intrinsics.areEqual(component.getClassName(), liveComponent.getClassName());
    }

    private boolean isLiveServiceRunning(Context context) {
        Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = service instanceof ActivityManager
                ? (ActivityManager) service
                : null;
        if (am == null) return false;
        String className = VideoWallpaperService.class.getName();
        try {
            // Integer.MAX_VALUE places no limit on the count; on recent Android versions only the
            // caller's own services are listed, which still covers this check.
            java.util.List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services == null) services = CollectionsKt.emptyList();
            if (services.isEmpty()) {
                return false;
            }
            for (ActivityManager.RunningServiceInfo svc : services) {
                // Unlike matchesLiveComponent, both class name and package must match.
                if (Intrinsics.areEqual(svc.service.getClassName(), className)
                        && Intrinsics.areEqual(svc.service.getPackageName(), context.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getRunningServices failed", e);
        }
        return false;
    }

    /**
     * The direct intent preselects VideoWallpaperService in the system live-wallpaper screen; the
     * generic set-wallpaper chooser is tried only if that launch fails, and true means one of them
     * started.
     */
    public boolean startLiveWallpaperPicker$com_telsarel_wallpaper_kit_wallpaper_kit_release(Activity activity) {
        ComponentName component =
                new ComponentName(activity, VideoWallpaperService.class);
        Intent direct = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        direct.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                component
        );
        if (launchIgnoringVisibility(activity, direct)) {
            return true;
        }

        Intent fallback = new Intent(Intent.ACTION_SET_WALLPAPER);
        return launchIgnoringVisibility(activity, fallback);
    }

    /**
     * Only ActivityNotFoundException and SecurityException become false; any other exception from
     * startActivity reaches the caller.
     */
    private boolean launchIgnoringVisibility(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startActivity not found action=" + intent.getAction(), e);
        } catch (SecurityException e) {
            Log.e(TAG, "startActivity security action=" + intent.getAction(), e);
        }
        return false;
    }

    // region Static wallpaper

    private static void runStaticWallpaper(
            Context context,
            String target,
            String path,
            Result result
    ) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // A target outside the three cases reaches default and still gets the ok reply without
            // any wallpaper call.
            switch (target) {
                case TARGET_HOME:
                    if (!INSTANCE.setFromFile(
                            context, wallpaperManager, path,
                            WallpaperManager.FLAG_SYSTEM, CODE_SET_FAILED,
                            MSG_SET_FAILED, result
                    )) {
                        return;
                    }
                    break;
                case TARGET_LOCK:
                    if (!INSTANCE.setFromFile(
                            context, wallpaperManager, path,
                            WallpaperManager.FLAG_LOCK, CODE_LOCK_FAILED,
                            MSG_LOCK_FAILED, result
                    )) {
                        return;
                    }
                    break;
                // Home is set first: if it fails the lock screen is left untouched and SET_FAILED
                // is sent, while if only the lock step fails the home wallpaper has already
                // changed and LOCK_FAILED is sent.
                case TARGET_BOTH:
                    if (!INSTANCE.setFromFile(
                            context, wallpaperManager, path,
                            WallpaperManager.FLAG_SYSTEM, CODE_SET_FAILED,
                            MSG_SET_FAILED, result
                    )) {
                        return;
                    }
                    if (!INSTANCE.setFromFile(
                            context, wallpaperManager, path,
                            WallpaperManager.FLAG_LOCK, CODE_LOCK_FAILED,
                            MSG_LOCK_FAILED, result
                    )) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Reached only when every requested setFromFile returned true, so no error has been
            // sent yet.
            result.success(
                    Collections.singletonMap("ok", Boolean.TRUE)
            );
        } catch (Throwable e) {
            Log.e(TAG, "setStaticWallpaper failed target=" + target, e);
            // Catches failures outside setFromFile, such as WallpaperManager.getInstance; the code
            // is LOCK_FAILED only for the lock target and SET_FAILED for home or both.
            INSTANCE.errorForTarget(target, result, e);
        }
    }

    /**
     * Returns true once the wallpaper is set; on false it has already sent the given code and
     * message through result, so callers must only return.
     */
    private boolean setFromFile(
            Context context,
            WallpaperManager wallpaperManager,
            String path,
            int which,
            String errorCode,
            String errorMessage,
            Result result
    ) {
        // Try the raw file stream first; fall back to a downsampled bitmap.
        if (setStreamFlag(wallpaperManager, path, which)) {
            return true;
        }
        // Declared outside the try so the finally block can recycle the decoded bitmap on every
        // exit, whether setBitmap succeeded or not.
        Bitmap bitmap = null;
        try {
            Pair<Integer, Integer> size = requestDecodeSize(context);
            bitmap = decodeSampledBitmap(path, size.getFirst(), size.getSecond());
            if (bitmap == null) {
                result.error(errorCode, errorMessage, null);
                return false;
            }
            // setBitmap returns a wallpaper id, and 0 is treated as failure, the same test
            // setStreamFlag applies.
            if (wallpaperManager.setBitmap(bitmap, null, true, which) == 0) {
                Log.e(TAG, "setBitmap returned 0 which=" + which);
                result.error(errorCode, errorMessage, null);
                return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "setBitmap threw which=" + which, e);
            result.error(errorCode, errorMessage, e.getMessage());
            return false;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Never throws and never touches result: any exception, a missing or unreadable file included,
     * is logged and turned into false so setFromFile can try the bitmap route.
     */
    private boolean setStreamFlag(WallpaperManager wallpaperManager, String path, int which) {
        try {
            FileInputStream inputStream = new FileInputStream(path);
            boolean applied = true;
            try {
                int id = wallpaperManager.setStream(inputStream, null, true, which);
                if (id == 0) {
                    Log.e(TAG, "setStream returned 0 which=" + which);
                    applied = false;
                }
            } catch (Throwable e) {
                // On failure the stream is closed while keeping the original exception as the
                // primary one, which is then rethrown to the outer catch.
                CloseableKt.closeFinally(inputStream, e);
                throw e;
            }
            // A failing close lands in the outer catch too, making the method return false even
            // after setStream succeeded.
            inputStream.close();
            return applied;
        } catch (Throwable e) {
            Log.e(TAG, "setStream threw which=" + which, e);
            return false;
        }
    }

    private Bitmap decodeSampledBitmap(String path, int targetWidth, int targetHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read and no pixels are allocated; outWidth
        // and outHeight stay non-positive when the file cannot be parsed.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            // Without known bounds a full decode is tried, which yields null for undecodable data;
            // setFromFile reports that null as its error.
            return BitmapFactory.decodeFile(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = INSTANCE.calculateInSampleSize(bounds, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of 4, halving memory at the cost of alpha and
        // colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    private Pair<Integer, Integer> requestDecodeSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Clamped to at least 1 because a zero target would keep the loop in calculateInSampleSize
        // true forever.
        int width = metrics.widthPixels >= 1 ? metrics.widthPixels : 1;
        int height = metrics.heightPixels >= 1 ? metrics.heightPixels : 1;
        return new Pair<>(width, height);
    }

    /**
     * Doubles the power-of-two sample size while both halved sides, divided by it, still reach the
     * target. Example: 4320x7680 image, 1080x2400 display: halves 2160 and 3840 pass at 1, so the
     * size becomes 2; at 2, 1920 is below 2400, so 2 is returned and the image decodes at
     * 2160x3840.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (height <= targetHeight && width <= targetWidth) {
            return 1;
        }
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while (halfHeight / sampleSize >= targetHeight && halfWidth / sampleSize >= targetWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The exception message, or null, is sent as the error details.
     */
    private void errorForTarget(String target, Result result, Throwable e) {
        if (Intrinsics.areEqual(target, TARGET_LOCK)) {
            result.error(CODE_LOCK_FAILED, MSG_LOCK_FAILED, e != null ? e.getMessage() : null);
        } else {
            result.error(CODE_SET_FAILED, MSG_SET_FAILED, e != null ? e.getMessage() : null);
        }
    }

    // endregion
}
