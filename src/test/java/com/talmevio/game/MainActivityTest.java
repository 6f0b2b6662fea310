/*
 * Robolectric tests launch MainActivity and talk to it over the Flutter method channels of the
 * engine it caches under "game_toolbox_main", the way the Dart side would. Each test reads that
 * engine back from FlutterEngineCache and sends calls through DartCall. It then checks both the
 * reply and the Android effect: window flags, started intents, settings reads and brightness. The
 * cache entry is removed after every test, so the next activity does not find an engine left over
 * from an earlier test.
 */
package com.talmevio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Window;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import java.util.Collections;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import testutil.DartCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The cache outlives a single test, so removing the key means the next launched activity
     * starts with no cached engine.
     */
    @After
    public void dropEngine() {
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    /**
     * Reads the engine that a set-up MainActivity placed in the cache; before setup, and after
     * dropEngine, FlutterEngineCache gives null for this key.
     */
    private static FlutterEngine engine() {
        return FlutterEngineCache.getInstance().get("game_toolbox_main");
    }

    @Test
    public void startCachesTheEngineAndARecreatedActivityReusesIt() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talmevio.game");
        // Resolving the package's launcher intent checks that the manifest makes MainActivity the
        // entry point.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        FlutterEngine engine = engine();
        assertSame(engine, controller.get().getFlutterEngine());

        MainActivity first = controller.get();
        // recreate destroys the activity and creates it again, as on a configuration change; the
        // assertions require a new instance bound to the same engine.
        controller.recreate();
        assertNotSame(first, controller.get());
        assertSame(engine, controller.get().getFlutterEngine());

        // The channels now serve the new activity.
        DartCall.call(engine, "com.talmevio.game/brightness", "setBrightness",
                Collections.singletonMap("brightness", 0.25));
        // The value lands in the brightness field of the recreated activity, so the channel
        // handlers follow the current activity and not the one it replaced.
        assertEquals(0.25f, controller.get().brightness, 0f);

        controller.pause().stop().destroy();
        // Destroying the activity must leave the cached engine alive, because the cache still
        // holds it for the next activity.
        assertFalse(engine.isDestroyed());
    }

    @Test
    public void systemBarsAreTransparentAndDrawnBehind() {
        Window window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        // Contrast enforcement would tint the bars even when their color is transparent.
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
        // This window field is false once the activity lays out edge to edge, drawing behind the
        // system bars.
        assertFalse(ReflectionHelpers.<Boolean>getField(window, "mDecorFitsSystemWindows"));
    }

    @Test
    public void shellArgsLoseTheSurfaceControlSwitchInEverySpelling() {
        Intent intent = new Intent().putExtra("enable-hcpp-and-surface-control", true)
                .putExtra("trace-startup", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Extras become --key=value shell arguments, and only trace-startup survives, so the
        // surface control switch is dropped while other switches pass through.
        assertArrayEquals(new String[] {"--trace-startup=true"}, engine().getDartVmArgs());

        activity.setIntent(new Intent().putExtra("enable-hcpp-and-surface-control", false));
        // The switch is also dropped when it is false or given as a string, which leaves no
        // arguments at all.
        assertEquals(0, activity.getFlutterShellArgs().toArray().length);
        activity.setIntent(new Intent().putExtra("enable-hcpp-and-surface-control", "bare"));
        assertEquals(0, activity.getFlutterShellArgs().toArray().length);
    }

    @Test
    public void dialOpensTheDialerAndRefusesAnEmptyNumber() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String channel = "com.talmevio.game/phone_dialer";

        // A non-empty number replies true and starts an ACTION_DIAL intent with a tel: URI, which
        // opens the dialer without placing a call.
        assertEquals(true, DartCall.call(engine(), channel, "dial", Map.of("phone", "10086")).value);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // An empty number is refused with false and starts nothing; an unknown method such as call
        // replies notImplemented.
        assertEquals(false, DartCall.call(engine(), channel, "dial", Map.of("phone", "")).value);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(DartCall.call(engine(), channel, "call", null).notImplemented);
    }

    @Test
    public void oaidIsTheDevicesOrEmpty() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String channel = "com.talmevio.game/oaid";
        // With no oaid entry in Settings.Secure, the reply is an empty string rather than null.
        assertEquals("", DartCall.call(engine(), channel, "getOaid", null).value);

        Settings.Secure.putString(activity.getContentResolver(), "oaid", "0f1e2d3c");
        assertEquals("0f1e2d3c", DartCall.call(engine(), channel, "getOaid", null).value);
    }

    @Test
    public void brightnessFollowsTheWindowAndFallsBackToTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String channel = "com.talmevio.game/brightness";
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // With no window override, the reply is the system setting scaled from the 0 to 255 range
        // into 0 to 1: 51 / 255 = 0.2.
        assertEquals(0.2, (Double) DartCall.call(engine(), channel, "getBrightness", null).value, 1e-6);

        assertEquals(true, DartCall.call(engine(), channel, "setBrightness", Map.of("brightness", 0.8)).value);
        // setBrightness writes the window's screenBrightness, and getBrightness then reports that
        // window value instead of the system one.
        assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
        assertEquals(0.8, (Double) DartCall.call(engine(), channel, "getBrightness", null).value, 1e-6);

        DartCall.call(engine(), channel, "setBrightness", Map.of("brightness", -1));
        // -1 is the window value for no override, so getBrightness falls back to the system's 0.2
        // again.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0.2, (Double) DartCall.call(engine(), channel, "getBrightness", null).value, 1e-6);

        // Without a brightness argument, the call replies false and changes nothing.
        assertEquals(false, DartCall.call(engine(), channel, "setBrightness", Map.of()).value);
    }
}
