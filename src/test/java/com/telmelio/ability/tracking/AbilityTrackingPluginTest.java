package com.telmelio.ability.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import collector.TrackingCollector;
import com.talmevio.game.MainActivity;
import com.telmelio.ability.tracking.core.AbilityTracking;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testutil.DartCall;

/** The tracking jobs through the plugin on its channel, with events reaching the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AbilityTrackingPluginTest {
    private static final String CHANNEL = "com.telmelio.ability/tracking";
    private static final String TOKEN = "ingest-token";

    private TrackingCollector collector;
    private FlutterEngine engine;
    private final List<Map<?, ?>> diagnostics = new CopyOnWriteArrayList<>();

    @Before
    public void startAppAndCollector() throws IOException {
        collector = new TrackingCollector(0, TOKEN);
        Robolectric.buildActivity(MainActivity.class).setup();
        engine = FlutterEngineCache.getInstance().get("game_toolbox_main");
        new MethodChannel(engine.getDartExecutor().getDartSide(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (call.method.equals("onDiagnostic")) diagnostics.add((Map<?, ?>) call.arguments);
            result.success(null);
        });
        call("setDiagnosticListener", Map.of("enabled", true));
    }

    @After
    public void stop() {
        call("disable", null);
        AbilityTracking.INSTANCE.engine$tracking_core_release().shutdownForTesting();
        collector.close();
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    private Object call(String method, Object args) {
        DartCall reply = DartCall.call(engine, CHANNEL, method, args);
        assertTrue(method + " replied", reply.replied);
        assertNull(method + " failed: " + reply.errorMessage, reply.errorCode);
        return reply.value;
    }

    private void setupAndEnable(String sendMode) {
        Map<String, Object> config = new HashMap<>();
        config.put("appId", "game-toolbox");
        config.put("ingestEndpoint", collector.endpoint());
        config.put("ingestToken", TOKEN);
        config.put("sendMode", sendMode);
        call("setup", config);
        call("setConsent", Map.of("granted", true));
        call("enable", null);
        assertEquals(true, call("isEnabled", null));
    }

    /** Runs the main looper and the clock until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1500) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private List<String> namesReceived() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> e : collector.accepted()) names.add(String.valueOf(e.get("event_name")));
        return names;
    }

    private Map<String, Object> received(String name) {
        for (Map<String, Object> e : collector.accepted()) if (name.equals(e.get("event_name"))) return e;
        return null;
    }

    @Test
    public void immediateModeSendsEachEventToTheCollector() {
        setupAndEnable("IMMEDIATE");
        call("track", Map.of("event", "level_up", "properties", Map.of("level", 3)));
        waitFor("level_up", () -> received("level_up") != null);
        Map<String, Object> event = received("level_up");
        assertEquals("event", event.get("event_kind"));
        assertEquals(3L, ((Map<?, ?>) event.get("attributes")).get("level"));
        assertEquals(call("getDistinctId", null), event.get("observed_user_key"));
        assertTrue(namesReceived().contains("session_started"));
    }
}
