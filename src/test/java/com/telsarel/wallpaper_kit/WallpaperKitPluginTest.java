/*
 * Covers the wallpaper_kit channel and the Android components behind it. These are static
 * wallpaper setting, the SharedPreferences stores, the live-wallpaper picker flow,
 * manufacturer-specific tip state and settings pages, and the engine of VideoWallpaperService.
 * Setup records every MediaPlayer that Robolectric creates into players, then sets up
 * MainActivity. Wallpaper engines attached by attachEngine go into engines and are destroyed in
 * teardown. After that, the cached Flutter engine is removed and the renderer's forced GL-texture
 * flag is reset. Live tests follow one order: store the video path, attach an engine, then call
 * prepareAndSetLiveWallpaper.
 */
package com.telsarel.wallpaper_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;
import com.talmevio.game.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import testutil.DartCall;

@RunWith(RobolectricTestRunner.class)
public class WallpaperKitPluginTest {
    private static final String CHANNEL = "wallpaper_kit/methods";
    /**
     * OPENED means the picker activity was started; APPLIED means the app's wallpaper was found
     * running and the change took effect without the picker.
     */
    private static final Map<String, Object> OPENED = Map.of("opened", true, "applied", false);
    private static final Map<String, Object> APPLIED = Map.of("opened", false, "applied", true);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<IWallpaperEngine> engines = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        // Players are appended in creation order, so players.get(n) is the n-th player made by any
        // engine.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        // Engines are destroyed before idling so their posted teardown, including player release,
        // runs inside this test.
        for (IWallpaperEngine engine : engines) {
            engine.destroy();
        }
        idle();
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
        // This static flag outlives the test and is set by the brand test below, so it is put back
        // to false.
        FlutterRenderer.debugForceSurfaceProducerGlTextures = false;
    }

    private static FlutterEngine engine() {
        return FlutterEngineCache.getInstance().get("game_toolbox_main");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the args from alternating pairs into a HashMap, which, unlike Map.of, accepts the
     * null remoteUrl used below.
     */
    private static DartCall call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return DartCall.call(engine(), CHANNEL, method, args);
    }

    /** Static wallpapers are set on a worker thread; the reply comes back through the main looper. */
    private static DartCall awaitReply(DartCall reply) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling each round so the worker's posted
        // reply is delivered. It returns even without a reply, which leaves the assertions to
        // fail.
        for (int i = 0; i < 500 && !reply.replied; i++) {
            Thread.sleep(10);
            idle();
        }
        return reply;
    }

    private String file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private String video(String name) throws Exception {
        String path = file(name, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // ShadowMediaPlayer only prepares data sources registered here; this one lasts 3000 ms
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return path;
    }

    /** Binds VideoWallpaperService as the system does and attaches one engine to it. */
    private IWallpaperEngine attachEngine(boolean preview) throws Exception {
        VideoWallpaperService service = Robolectric.buildService(VideoWallpaperService.class).create().get();
        // Binding with SERVICE_INTERFACE returns the wallpaper service binder, as the system would
        // receive it.
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        // The connection captures the engine the service hands back. The preview flag, the 1080 by
        // 1920 size and FLAG_SYSTEM are passed as the system would pass them.
        binder.attach(new IWallpaperConnection.Default() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int displayId) {
                attached[0] = engine;
            }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 1920, new Rect(), 0,
                WallpaperManager.FLAG_SYSTEM, null);
        // Engine creation is posted to the main looper, so it must run before attached[0] is read.
        idle();
        engines.add(attached[0]);
        return attached[0];
    }

    /** Robolectric's display never commits a power state; a wallpaper is only shown on a screen that is on. */
    private static void screenOn() {
        // Copies the default display's info, marks it on, and pushes it through the shadow's
        // changeDisplay so the engine sees an on screen.
        DisplayInfo info = new DisplayInfo();
        DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY).getDisplayInfo(info);
        info.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
    }

    private static ComponentName serviceComponent() {
        return new ComponentName("com.talmevio.game", VideoWallpaperService.class.getName());
    }

    @Test
    public void staticWallpaperIsSetForHomeLockAndBothAndBadArgumentsAreRefused() throws Exception {
        // A 64 by 32 bitmap is written as PNG so the width read back later shows the file was
        // decoded.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File image = new File(app.getFilesDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallpaperManager manager = WallpaperManager.getInstance(app);
        String path = image.getPath();

        // The lock target sets only the lock-screen bitmap.
        assertEquals(Collections.singletonMap("ok", true),
                awaitReply(call("setStaticWallpaper", "localPath", path, "target", "lock")).value);
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // Resetting clears stored bitmaps so each target's result is checked alone.
        ShadowWallpaperManager.reset();
        assertEquals(Collections.singletonMap("ok", true),
                awaitReply(call("setStaticWallpaper", "localPath", " " + path + " ", "target", "home")).value);
        assertEquals(64, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));

        ShadowWallpaperManager.reset();
        assertEquals(Collections.singletonMap("ok", true),
                awaitReply(call("setStaticWallpaper", "localPath", path, "target", "both")).value);
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));

        // An unknown target and a missing file are answered at once with an error, without waiting
        // on the worker.
        assertEquals("INVALID_ARGS", call("setStaticWallpaper", "localPath", path, "target", "desk").errorCode);
        DartCall missing = call("setStaticWallpaper", "localPath", path + ".gone", "target", "home");
        assertEquals("FILE_MISSING", missing.errorCode);
        assertEquals(WallpaperSetter.MSG_FILE_MISSING, missing.errorMessage);
    }

    @Test
    public void storesKeepStaticAndLivePairsAndRefuseBadKinds() throws Exception {
        // The kind is trimmed, and each kind has its own preferences file with local_path and
        // remote_url keys.
        assertEquals(Collections.singletonMap("ok", true),
                call("saveWallpaperStore", "kind", " static ", "localPath", "/data/a.png", "remoteUrl", "https://x/a.png").value);
        assertEquals(Collections.singletonMap("ok", true),
                call("saveWallpaperStore", "kind", "live", "localPath", "/data/b.mp4", "remoteUrl", null).value);
        assertEquals(Map.of("local_path", "/data/a.png", "remote_url", "https://x/a.png"),
                app.getSharedPreferences("wallpaper_kit_static", Context.MODE_PRIVATE).getAll());
        // A null remoteUrl is stored as an empty string.
        assertEquals(Map.of("local_path", "/data/b.mp4", "remote_url", ""),
                app.getSharedPreferences("wallpaper_kit_live", Context.MODE_PRIVATE).getAll());

        // Kinds are case-sensitive: "Live" is refused and the live store keeps its earlier path.
        assertEquals("INVALID_ARGS", call("saveWallpaperStore", "kind", "Live", "localPath", "/data/c.mp4").errorCode);
        assertEquals("/data/b.mp4",
                app.getSharedPreferences("wallpaper_kit_live", Context.MODE_PRIVATE).getString("local_path", null));
    }

    @Test
    public void liveWallpaperOpensThePickerUntilThisAppsWallpaperRunsThenAppliesInPlace() throws Exception {
        String path = video("live.mp4");
        call("saveWallpaperStore", "kind", "live", "localPath", path, "remoteUrl", "");
        // A missing video is refused before any picker is started.
        assertEquals("FILE_MISSING", call("prepareAndSetLiveWallpaper", "localPath", path + ".gone").errorCode);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no engine of the app's wallpaper running, the call opens
        // LiveWallpaperPickerActivity.
        assertEquals(OPENED, call("prepareAndSetLiveWallpaper", "localPath", path).value);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveWallpaperPickerActivity.class.getName(), picker.getComponent().getClassName());

        // A preview engine (the system's picker showing it) is not this app's wallpaper in use.
        attachEngine(true);
        assertEquals(OPENED, call("prepareAndSetLiveWallpaper", "localPath", path).value);
        // Drains the intent started here so that the null check after APPLIED sees only new
        // starts.
        shadowOf(activity).getNextStartedActivity();

        // A non-preview engine counts as the wallpaper in use, so the next call applies in place
        // and starts nothing.
        IWallpaperEngine running = attachEngine(false);
        assertEquals(APPLIED, call("prepareAndSetLiveWallpaper", "localPath", path).value);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once that engine is destroyed, the call falls back to opening the picker.
        running.destroy();
        idle();
        assertEquals(OPENED, call("prepareAndSetLiveWallpaper", "localPath", path).value);

        // A running-service entry for VideoWallpaperService also counts as applied; it is cleared
        // afterwards so the next case stands alone.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = serviceComponent();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        assertEquals(APPLIED, call("prepareAndSetLiveWallpaper", "localPath", path).value);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());

        // The system's wallpaper info comes from the manifest's service and its res/xml/wallpaper.xml.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(serviceComponent());
        assertEquals(serviceComponent(), WallpaperManager.getInstance(app).getWallpaperInfo().getComponent());
        assertEquals(APPLIED, call("prepareAndSetLiveWallpaper", "localPath", path).value);
    }

    @Test
    public void pickerStartsThePreviewOfThisWallpaperElseTheChooserAndFinishes() {
        // On setup the picker starts the system's live-wallpaper preview for the service's
        // component, then finishes.
        LiveWallpaperPickerActivity picker = Robolectric.buildActivity(LiveWallpaperPickerActivity.class).setup().get();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(serviceComponent(), preview.getParcelableExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));
        assertTrue(picker.isFinishing());

        // With activity checking on, an intent that no activity resolves cannot start. The preview
        // therefore fails, and the picker falls back to ACTION_SET_WALLPAPER, which has a resolver
        // registered here.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SET_WALLPAPER), resolveInfo("com.android.wallpaper", "Chooser"));
        picker = Robolectric.buildActivity(LiveWallpaperPickerActivity.class).setup().get();
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(picker).getNextStartedActivity().getAction());
        assertTrue(picker.isFinishing());
    }

    private static ResolveInfo resolveInfo(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void oemTipStateGivesThisDevicesKindAndItsIgnoredFlag() {
        // The default test manufacturer maps to an empty kind that is not ignored.
        assertEquals(Map.of("kind", "", "ignored", false), call("oemLiveTipState").value);

        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer maps to a lower-case kind, and setOemLiveTipIgnored trims the kind it
        // is given before storing the flag.
        assertEquals(Map.of("kind", "xiaomi", "ignored", false), call("oemLiveTipState").value);
        assertEquals(Collections.singletonMap("ok", true),
                call("setOemLiveTipIgnored", "kind", " xiaomi ", "ignored", true).value);
        assertEquals(Map.of("kind", "xiaomi", "ignored", true), call("oemLiveTipState").value);

        ShadowBuild.setManufacturer("vivo");
        // Another manufacturer's kind keeps its own flag, false here.
        assertEquals(Map.of("kind", "vivo", "ignored", false), call("oemLiveTipState").value);
        // With no ignored argument, the stored flag is turned back off, as the check after
        // switching back shows.
        call("setOemLiveTipIgnored", "kind", "xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(Map.of("kind", "xiaomi", "ignored", false), call("oemLiveTipState").value);
    }

    @Test
    public void permissionSettingsOpenTheOemPageElseTheAppDetailsElseNoActivity() {
        // The default manufacturer gets the app-details settings page for this package.
        assertEquals(Collections.singletonMap("ok", true), call("openLiveWallpaperPermissionSettings").value);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.talmevio.game", details.getDataString());

        ShadowBuild.setManufacturer("Xiaomi");
        // For this manufacturer the call targets a component in its security app and passes the
        // package name as an extra.
        assertEquals(Collections.singletonMap("ok", true), call("openLiveWallpaperPermissionSettings").value);
        Intent miui = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.miui.securitycenter", miui.getComponent().getPackageName());
        assertEquals("com.talmevio.game", miui.getStringExtra("extra_pkgname"));

        // With activity checking on and nothing resolving, neither page can start, so the call
        // answers NO_ACTIVITY.
        shadowOf(app).checkActivities(true);
        assertEquals("NO_ACTIVITY", call("openLiveWallpaperPermissionSettings").errorCode);
    }

    @Test
    public void huaweiAndHonorDevicesMoveFlutterSurfacesOffImageReader() {
        assertFalse(FlutterRenderer.debugForceSurfaceProducerGlTextures);
        // The cached engine is removed and the brand set before a fresh setup, so MainActivity
        // creates the engine again and sets the renderer flag.
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
        ShadowBuild.setBrand("HONOR");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures);
    }

    @Test
    public void engineLoopsTheSavedVideoMutedPausesWhenHiddenAndReloads() throws Exception {
        String first = video("first.mp4");
        String second = video("second.mp4");
        call("saveWallpaperStore", "kind", "live", "localPath", first, "remoteUrl", "");
        // The screen is turned on before attaching, so the engine's visibility change starts
        // playback.
        screenOn();
        IWallpaperEngine engine = attachEngine(false);
        engine.setVisibility(true);
        idle();
        // The first player is loaded with the saved path, playing in a loop at zero volume on both
        // channels.
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(first), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

        // Hiding the engine pauses the player rather than releasing it.
        engine.setVisibility(false);
        idle();
        assertFalse(player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        call("saveWallpaperStore", "kind", "live", "localPath", second, "remoteUrl", "");
        // Applying in place releases the old player to END and creates a second one for the new
        // path. The new player does not play until the engine is visible again.
        assertEquals(APPLIED, call("prepareAndSetLiveWallpaper", "localPath", second).value);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        MediaPlayer reloaded = players.get(1);
        assertEquals(DataSource.toDataSource(second), shadowOf(reloaded).getDataSource());
        assertFalse(reloaded.isPlaying());
        engine.setVisibility(true);
        idle();
        assertTrue(reloaded.isPlaying());

        // A saved file that is gone leaves the wallpaper empty; the engine keeps running.
        call("saveWallpaperStore", "kind", "live", "localPath", first + ".gone", "remoteUrl", "");
        // A reload with the saved file gone releases the current player and creates none, so the
        // count stays at 2.
        VideoWallpaperService.Companion.requestReload(app);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reloaded).getState());
        assertEquals(2, players.size());

        call("saveWallpaperStore", "kind", "live", "localPath", first, "remoteUrl", "");
        // Restoring the path and reloading creates a third player, which plays at once because the
        // engine is still visible.
        VideoWallpaperService.Companion.requestReload(app);
        idle();
        assertTrue(players.get(2).isPlaying());
        // Destroying the engine releases its last player.
        engine.destroy();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
    }
}
