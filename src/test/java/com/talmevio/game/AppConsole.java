package com.talmevio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    /** The app's activities, the top one first. */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** The channels that the input has called, each with the Dart side's handler. */
    private final Set<String> dartChannels = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Each reply shows at once, also when the lines are typed.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        BinaryMessenger dart = FlutterEngineCache.getInstance().get("game_toolbox_main")
                .getDartExecutor().getDartSide();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].equals("screen")) {
                screen();
            } else if (parts[0].equals("tap") && parts.length > 1) {
                tap(line.trim().substring(3).trim());
                idle(() -> false, 200);
            } else if (parts[0].equals("background")) {
                activities.peek().pause().stop();
                idle(() -> false, 200);
            } else if (parts[0].equals("foreground")) {
                activities.peek().restart().resume();
                idle(() -> false, 200);
            } else if (parts.length < 2) {
                continue;
            } else if (parts[0].equals("listen")) {
                String channel = parts[1];
                new EventChannel(dart, channel).listen(arguments(parts), new EventChannel.EventSink() {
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
                String channel = parts[0];
                if (dartChannels.add(channel)) {
                    // The Dart side's handler: prints each call from the platform side, returns nothing.
                    new MethodChannel(dart, channel).setMethodCallHandler((call, result) -> {
                        System.out.println("call " + channel + " " + call.method
                                + (call.arguments != null ? " " + toJson(call.arguments) : ""));
                        result.success(null);
                    });
                }
                AtomicBoolean replied = new AtomicBoolean();
                new MethodChannel(dart, channel).invokeMethod(parts[1], arguments(parts), new MethodChannel.Result() {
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
                // A dialog that the call shows waits for the user: the reply comes with a tap.
                int dialogs = ShadowDialog.getShownDialogs().size();
                idle(() -> replied.get() || ShadowDialog.getShownDialogs().size() > dialogs, 10_000);
            }
            launchStartedActivities();
        }
        idle(() -> false, 1_000);
    }

    /**
     * Prints each activity intent that the app started, and launches one of the app's own activities
     * on top as the system would; a finished top activity is destroyed and the one below comes back.
     */
    private void launchStartedActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + describe(intent));
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                continue;
            }
            ActivityController<? extends Activity> below = activities.peek();
            below.pause();
            ActivityController<? extends Activity> top = Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).create();
            if (top.get().isFinishing()) {
                top.destroy();
                below.resume();
            } else {
                activities.push(top.start().postCreate(null).resume().visible());
                below.stop();
            }
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> top = activities.pop().pause();
            activities.peek().restart().resume();
            top.stop().destroy();
        }
    }

    private static String describe(Intent intent) {
        List<String> parts = new ArrayList<>();
        if (intent.getAction() != null) {
            parts.add(intent.getAction());
        }
        if (intent.getDataString() != null) {
            parts.add(intent.getDataString());
        }
        if (intent.getComponent() != null) {
            parts.add(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Map<String, Object> values = new TreeMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                values.put(key, value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
            }
            parts.add(toJson(values));
        }
        return String.join(" ", parts);
    }

    /** What the top window shows: the showing dialog if there is one, else the top activity. */
    private Object top() {
        Object top = activities.peek().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    private static View decorView(Object top) {
        return (top instanceof Dialog ? ((Dialog) top).getWindow() : ((Activity) top).getWindow()).getDecorView();
    }

    /** Prints the top window's class and each visible text and content description in it. */
    private void screen() {
        Object top = top();
        System.out.println("screen " + top.getClass().getName());
        for (View view : shown(decorView(top), new ArrayList<>())) {
            for (CharSequence label : labels(view)) {
                System.out.println("  " + label);
            }
        }
    }

    /** Clicks the topmost visible view of the top window that shows the text. */
    private void tap(String text) {
        View match = null;
        for (View view : shown(decorView(top()), new ArrayList<>())) {
            for (CharSequence label : labels(view)) {
                if (text.contentEquals(label)) {
                    match = view;
                }
            }
        }
        if (match == null) {
            System.out.println("no view shows " + text);
            return;
        }
        // The touch goes to the innermost clickable view under it.
        while (!match.isClickable() && match.getParent() instanceof View) {
            match = (View) match.getParent();
        }
        System.out.println("tapped " + text);
        match.performClick();
    }

    /** The visible views of the tree, in drawing order. */
    private static List<View> shown(View view, List<View> out) {
        if (!view.isShown()) {
            return out;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<CharSequence> labels(View view) {
        List<CharSequence> labels = new ArrayList<>();
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            labels.add(((TextView) view).getText());
        }
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            labels.add(view.getContentDescription());
        }
        return labels;
    }

    private static Object arguments(String[] parts) throws Exception {
        return parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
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
