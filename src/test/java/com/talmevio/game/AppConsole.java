package com.talmevio.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (MainActivity under Robolectric with the Flutter stand-in) and acts as its Dart
 * side. Each line of standard input is a channel call, {@code CHANNEL METHOD [JSON arguments]}, or a
 * listen on an event channel, {@code listen CHANNEL [JSON arguments]}; each reply and each event of
 * a listened channel is printed, until the input ends. Not a test: the README's start command runs
 * it through {@link #main}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(AppConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Each reply shows at once, also when the lines are typed.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = FlutterEngineCache.getInstance().get("game_toolbox_main")
                .getDartExecutor().getDartSide();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            if (parts[0].equals("listen")) {
                String channel = parts[1];
                new EventChannel(dart, channel).listen(arguments, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        System.out.println("event " + channel + " " + toJson(event));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("event " + channel + " error " + code + ": " + message);
                    }

                    @Override
                    public void endOfStream() {
                        System.out.println("event " + channel + " end");
                    }
                });
                idle(() -> false, 200);
            } else {
                AtomicBoolean replied = new AtomicBoolean();
                new MethodChannel(dart, parts[0]).invokeMethod(parts[1], arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        System.out.println(toJson(result));
                        replied.set(true);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        System.out.println("error " + code + ": " + message);
                        replied.set(true);
                    }

                    @Override
                    public void notImplemented() {
                        System.out.println("notImplemented");
                        replied.set(true);
                    }
                });
                idle(replied::get, 10_000);
            }
        }
        idle(() -> false, 1_000);
    }

    /**
     * Runs the main looper, where replies and events are posted, until done or the time is up; its
     * clock goes on with the real one, so that delayed work runs too.
     */
    private static void idle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String toJson(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }
}
