/*
 * Exercises the CSJ ad kit plugin through three channels of the cached engine: its methods
 * channel, its events channel and the platform-views channel. Before each test the SDK's static
 * started flag is reset, the activity is set up, and a Dart-side listener collects every event map
 * in arrival order. After each test every registered ad is destroyed and the engine is dropped.
 * The call helper idles 400 ms so that delayed loads finish before the reply is read. Raw
 * DartCall.call leaves a request pending, which the busy and cancel cases need. Ads show either as
 * a view tagged "AD" on top of the decor view, or inside platform views created by id.
 */
package com.telsarel.csj_ad_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.AdSdk;
import com.talmevio.game.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import testutil.DartCall;

@RunWith(RobolectricTestRunner.class)
public class CsjAdKitPluginTest {
    private static final String METHODS = "com.telsarel.csj_ad_kit/methods";
    private static final String VIEWS = "flutter/platform_views";

    private ActivityController<MainActivity> controller;
    private FlutterEngine engine;
    /**
     * Event maps in the order the plugin sent them. Tests clear the list just before the step
     * whose events they check.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();

    @Before
    public void startApp() {
        // The SDK's started state is process-wide; each test begins with an SDK not yet started.
        ReflectionHelpers.setStaticField(AdSdk.class, "started", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = FlutterEngineCache.getInstance().get("game_toolbox_main");
        // Listening from the Dart side makes the plugin's event stream deliver to this sink; error
        // and end-of-stream signals are ignored.
        new EventChannel(engine.getDartExecutor().getDartSide(), "com.telsarel.csj_ad_kit/events")
                .listen(null, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {
                        events.add((Map<?, ?>) event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void endOfStream() {
                    }
                });
    }

    @After
    public void dropEngine() {
        // The registry is a shared singleton, so ads left from one test would still be found by
        // handle in the next.
        CsjAdRegistry.INSTANCE.destroyAll();
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    /** Calls the plugin from the Dart side and lets the ad network fill the request. */
    private DartCall call(String method, Map<String, Object> args) {
        DartCall reply = DartCall.call(engine, METHODS, method, args);
        // 400 ms of main-looper time lets queued and delayed work run before the caller inspects
        // the reply.
        idle(400);
        return reply;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads alternating key/value pairs, e.g. args("appId", "5001") gives {appId=5001}. An odd
     * count reads past the end and throws. HashMap also allows null values.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<?, ?> map(DartCall reply) {
        // Fails the test when the call got no reply, before casting its value to a map.
        assertTrue(reply.replied);
        return (Map<?, ?>) reply.value;
    }

    private void start() {
        assertEquals(true, map(call("start", args("appId", "5001"))).get("success"));
    }

    private List<String> eventTypes() {
        List<String> types = new ArrayList<>();
        for (Map<?, ?> event : events) {
            types.add((String) event.get("type"));
        }
        return types;
    }

    /** The topmost view over the activity when it is an ad's placeholder. */
    private View adOverActivity() {
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        // The last child of the decor view is drawn on top. valueOf turns a missing description
        // into "null", which does not match "AD".
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return "AD".contentEquals(String.valueOf(top.getContentDescription())) ? top : null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> handles(DartCall reply) {
        return (List<String>) map(reply).get("handles");
    }

    @Test
    public void startAnswersEveryWaitingCallerThenSkipsAndFailsWithoutAppIdOrContext() {
        // A blank appId fails without being counted as skipped, and the SDK stays not ready.
        Map<?, ?> blank = map(call("start", args("appId", " ")));
        assertEquals(false, blank.get("success"));
        assertEquals(false, blank.get("skipped"));
        assertEquals(false, DartCall.call(engine, METHODS, "isReady", null).value);

        // Two starts before the SDK answers: both get the SDK's own result.
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getDartSide(), METHODS);
        DartCall first = new DartCall();
        DartCall second = new DartCall();
        channel.invokeMethod("start", args("appId", "5001", "privacy", args("canUseLocation", true)), first);
        channel.invokeMethod("start", args("appId", "5001"), second);
        idle(0);
        for (DartCall reply : new DartCall[] {first, second}) {
            assertEquals(true, map(reply).get("success"));
            assertEquals(false, map(reply).get("skipped"));
        }
        assertEquals(true, DartCall.call(engine, METHODS, "isReady", null).value);
        // Once the SDK is ready, a further start succeeds with skipped true.
        Map<?, ?> again = map(call("start", args("appId", "5001")));
        assertEquals(true, again.get("success"));
        assertEquals(true, again.get("skipped"));

        CsjAdKitPlugin plugin = (CsjAdKitPlugin) engine.getPlugins().get(CsjAdKitPlugin.class);
        // After detaching, the plugin has no context, so a direct onMethodCall start replies "no
        // context" with success false.
        plugin.onDetachedFromEngine(null);
        DartCall noContext = new DartCall();
        plugin.onMethodCall(new MethodCall("start", args("appId", "5001")), noContext);
        assertEquals("no context", map(noContext).get("message"));
        assertEquals(false, map(noContext).get("success"));
    }

    @Test
    public void splashLoadsHeldThenShowsOverTheActivityAndClosesOnTapOrCountdown() {
        // Before start, the load fails but the reply still names its handle as "splash_" plus the
        // requestId.
        Map<?, ?> early = map(call("loadSplash", args("requestId", "s1", "codeId", "887")));
        assertEquals(false, early.get("success"));
        assertEquals("splash_s1", early.get("handleId"));
        start();
        events.clear();

        assertEquals("not loaded", map(call("showPreparedSplash", args("requestId", "s1"))).get("message"));

        Map<?, ?> loaded = map(call("loadSplash", args("requestId", "s1", "codeId", "887")));
        assertEquals(true, loaded.get("success"));
        assertEquals("s1", loaded.get("requestId"));
        // A loaded splash is only held; nothing goes over the activity until showPreparedSplash.
        assertNull("held, not shown", adOverActivity());
        // A show with another requestId is skipped and keeps the held splash, which s1 then shows.
        Map<?, ?> mismatch = map(call("showPreparedSplash", args("requestId", "other")));
        assertEquals("requestId mismatch", mismatch.get("message"));
        assertEquals(true, mismatch.get("skipped"));

        Map<?, ?> shown = map(call("showPreparedSplash", args("requestId", "s1")));
        assertEquals(true, shown.get("shown"));
        View ad = adOverActivity();
        assertNotNull(ad);
        // Showing empties the prepared slot, so a show with no requestId now finds nothing loaded.
        assertEquals("not loaded", map(call("showPreparedSplash", args())).get("message"));
        events.clear();
        // A tap on the splash sends skip, then close carrying its handle, and removes the view.
        ad.performClick();
        idle(0);
        assertEquals(List.of("skip", "close"), eventTypes());
        assertEquals("splash_s1", events.get(1).get("handleId"));
        assertNull(ad.getParent());

        // A splash left on screen closes by itself when its countdown ends.
        call("loadSplash", args("requestId", "s2", "codeId", "887"));
        // A show with no requestId takes whatever splash is prepared.
        assertEquals(true, map(call("showPreparedSplash", args())).get("shown"));
        events.clear();
        // 6000 ms of looper time runs past the splash countdown, which sends close and removes it.
        idle(6000);
        assertEquals(List.of("close"), eventTypes());
        assertNull(adOverActivity());

        // A cancel answers the load still pending.
        DartCall pending = DartCall.call(engine, METHODS, "loadSplash", args("requestId", "s3", "codeId", "887"));
        assertEquals(true, DartCall.call(engine, METHODS, "cancelSplash", null).value);
        assertEquals(true, map(pending).get("skipped"));
        assertEquals(false, map(pending).get("success"));
    }

    @Test
    public void interstitialShowsOnceAtATimeAndCloseOrCancelFreesIt() {
        // Before start, an interstitial reply carries "sdk not ready".
        Map<?, ?> notReady = map(call("showInterstitial", args("requestId", "i0", "codeId", "945")));
        assertEquals("sdk not ready", notReady.get("message"));
        start();

        DartCall first = DartCall.call(engine, METHODS, "showInterstitial", args("requestId", "i1", "codeId", "945"));
        // A second request while the first is in flight is refused as "busy", but still reports
        // its own handle id.
        Map<?, ?> busy = map(DartCall.call(engine, METHODS, "showInterstitial", args("requestId", "i2", "codeId", "945")));
        assertEquals("busy", busy.get("message"));
        assertEquals("interstitial_i2", busy.get("handleId"));
        idle(400);
        assertEquals(true, map(first).get("shown"));
        assertEquals("interstitial_i1", map(first).get("handleId"));
        // Tapping the shown overlay closes it, after the show and close events.
        adOverActivity().performClick();
        idle(0);
        assertEquals(List.of("show", "close"), eventTypes());
        assertNull(adOverActivity());

        // cancelInterstitial before the ad arrives ends it with an error event; the next call runs.
        events.clear();
        DartCall cancelled = DartCall.call(engine, METHODS, "showInterstitial", args("requestId", "i3", "codeId", "945"));
        // Cancelling before the ad arrives answers the pending call with shown false, sends an
        // error event and leaves nothing on screen.
        assertEquals(true, DartCall.call(engine, METHODS, "cancelInterstitial", null).value);
        idle(400);
        assertEquals(false, map(cancelled).get("shown"));
        assertEquals(List.of("error"), eventTypes());
        assertNull(adOverActivity());

        // A blank codeId fails without skipping, and it does not leave the slot busy, since i5
        // shows next.
        Map<?, ?> blankCode = map(call("showInterstitial", args("requestId", "i4", "codeId", "")));
        assertEquals(false, blankCode.get("shown"));
        assertEquals(false, blankCode.get("skipped"));
        assertEquals(true, map(call("showInterstitial", args("requestId", "i5", "codeId", "945"))).get("shown"));

        // Once the activity is destroyed, requests reply "activity unavailable".
        controller.pause().stop().destroy();
        Map<?, ?> gone = map(call("showInterstitial", args("requestId", "i6", "codeId", "945")));
        assertEquals("activity unavailable", gone.get("message"));
    }

    @Test
    public void expressAndDrawAdsAreRegisteredAndShownByTheirPlatformViews() {
        // Before start, loadExpress returns an empty handle list.
        assertEquals(List.of(), handles(call("loadExpress", args("codeId", "950", "count", 2))));
        start();
        // A count of 2 gives two "express_" handles; loadDraw gives one "draw_" handle, and a
        // blank codeId gives none.
        List<String> express = handles(call("loadExpress",
                args("requestId", "e1", "codeId", "950", "widthDp", 360.0, "count", 2, "asBanner", true)));
        assertEquals(2, express.size());
        assertTrue(express.get(0).startsWith("express_"));
        List<String> draw = handles(call("loadDraw", args("codeId", "960", "widthPx", 1080, "heightPx", 1920)));
        assertEquals(1, draw.size());
        assertTrue(draw.get(0).startsWith("draw_"));
        assertEquals(List.of(), handles(call("loadDraw", args("codeId", " "))));

        ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        events.clear();
        // Creating view id 1 puts the ad's view inside a container whose parent is the screen.
        assertEquals(1, DartCall.call(engine, VIEWS, "create",
                args("id", 1, "viewType", "com.telsarel.csj_ad_kit/express", "params", args("handleId", express.get(0)))).value);
        View ad = CsjAdRegistry.INSTANCE.get(express.get(0)).getView();
        assertSame(screen, ad.getParent().getParent());
        // A click on the placed ad sends show then click, both carrying its requestId and handle.
        ad.performClick();
        idle(0);
        assertEquals(List.of("show", "click"), eventTypes());
        assertEquals("e1", events.get(1).get("requestId"));
        assertEquals(express.get(0), events.get(1).get("handleId"));
        // Disposing the platform view detaches the ad and its container but keeps the ad
        // registered.
        assertTrue(DartCall.call(engine, VIEWS, "dispose", args("id", 1)).replied);
        assertNull(ad.getParent());
        assertEquals(0, screen.getChildCount());
        assertNotNull("dispose keeps the ad", CsjAdRegistry.INSTANCE.get(express.get(0)));

        DartCall.call(engine, VIEWS, "create",
                args("id", 2, "viewType", "com.telsarel.csj_ad_kit/draw", "params", args("handleId", draw.get(0))));
        ViewGroup drawView = (ViewGroup) CsjAdRegistry.INSTANCE.get(draw.get(0)).getView().getParent();
        assertSame(screen, drawView.getParent());
        // destroy removes the ad from the registry and empties its container, which stays
        // attached.
        assertEquals(true, call("destroy", args("handleId", draw.get(0))).value);
        assertNull(CsjAdRegistry.INSTANCE.get(draw.get(0)));
        assertEquals(0, drawView.getChildCount());

        // The container created for this handle holds no view.
        DartCall.call(engine, VIEWS, "create",
                args("id", 3, "viewType", "com.telsarel.csj_ad_kit/draw", "params", args("handleId", "draw_0")));
        assertEquals(0, ((ViewGroup) screen.getChildAt(1)).getChildCount());
        // An unregistered view type makes create fail with "error".
        assertEquals("error", DartCall.call(engine, VIEWS, "create",
                args("id", 4, "viewType", "com.example/none", "params", args())).errorCode);
        // destroyAll also removes the second express ad, which was never placed.
        assertEquals(true, call("destroyAll", null).value);
        assertNull(CsjAdRegistry.INSTANCE.get(express.get(1)));
    }
}
