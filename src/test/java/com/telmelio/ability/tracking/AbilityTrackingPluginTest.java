/*
 * Robolectric tests run the tracking plugin end to end. MainActivity is launched to get the cached
 * Flutter engine, calls reach the plugin over its method channel as Dart would send them, and a
 * local TrackingCollector on a free port receives the ingest requests. A handler on the Dart side
 * of the same channel records the onDiagnostic callbacks the plugin sends back, so tests can
 * assert on diagnostic codes. Each test sets the send mode, grants consent and enables tracking
 * before it tracks events. It then polls the collector's accepted events and HTTP statuses while
 * waitFor moves the main looper's clock forward.
 */
package com.telmelio.ability.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import collector.TrackingCollector;
import com.talmevio.game.MainActivity;
import com.telmelio.ability.tracking.config.TrackingConfig;
import com.telmelio.ability.tracking.core.AbilityTracking;
import com.telmelio.ability.tracking.protocol.TrackingSendMode;
import com.telsarel.auth_kit.AgreementWebViewActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import testutil.DartCall;

/** The tracking jobs through the plugin on its channel, with events reaching the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AbilityTrackingPluginTest {
    private static final String CHANNEL = "com.telmelio.ability/tracking";
    /**
     * The collector is built with this token and setup sends the same one; a different token is
     * refused with 401, as aRejectedTokenDeadLettersTheBatchWithoutRetry shows.
     */
    private static final String TOKEN = "ingest-token";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private TrackingCollector collector;
    private ActivityController<MainActivity> main;
    private FlutterEngine engine;
    /**
     * The channel handler appends to this list while the test thread iterates it, and a
     * copy-on-write list allows both.
     */
    private final List<Map<?, ?>> diagnostics = new CopyOnWriteArrayList<>();

    @Before
    public void startAppAndCollector() throws IOException {
        // Port 0 lets the collector take any free port, and endpoint() then reports the address
        // the config has to use.
        collector = new TrackingCollector(0, TOKEN);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        engine = FlutterEngineCache.getInstance().get("game_toolbox_main");
        // The handler sits on the Dart side of the plugin's own channel, so calls the plugin sends
        // toward Dart land here; each one gets a null success reply.
        new MethodChannel(engine.getDartExecutor().getDartSide(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (call.method.equals("onDiagnostic")) diagnostics.add((Map<?, ?>) call.arguments);
            result.success(null);
        });
        // The listener is turned on before any test step, so diagnostics from setup onward reach
        // the list.
        call("setDiagnosticListener", Map.of("enabled", true));
    }

    @After
    public void stop() {
        // Tracking is disabled first and awaitBridgeWork lets queued bridge tasks finish; only
        // then are the tracking engine shut down and the collector closed.
        call("disable", null);
        AbilityTracking.awaitBridgeWork();
        AbilityTracking.INSTANCE.engine$tracking_core_release().shutdownForTesting();
        collector.close();
        // Removing the cached Flutter engine makes the next test's MainActivity start with a new
        // one.
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    /**
     * Fails the test when there is no reply or the reply has an error code, so callers only get
     * successful values; tests that expect an error call DartCall directly.
     */
    private Object call(String method, Object args) {
        DartCall reply = DartCall.call(engine, CHANNEL, method, args);
        assertTrue(method + " replied", reply.replied);
        assertNull(method + " failed: " + reply.errorMessage, reply.errorCode);
        return reply.value;
    }

    private Map<String, Object> config(String sendMode) {
        Map<String, Object> config = new HashMap<>();
        config.put("appId", "game-toolbox");
        config.put("ingestEndpoint", collector.endpoint());
        config.put("ingestToken", TOKEN);
        config.put("sendMode", sendMode);
        return config;
    }

    private void setupAndEnable(String sendMode) {
        setupAndEnable(config(sendMode));
    }

    /**
     * Setup, consent and enable run in this order, because enable without granted consent leaves
     * tracking off, as revokingConsentDisablesAndDeletesLocalData shows.
     */
    private void setupAndEnable(Map<String, Object> config) {
        call("setup", config);
        call("setConsent", Map.of("granted", true));
        call("enable", null);
        assertEquals(true, call("isEnabled", null));
    }

    /** Runs the main looper and the clock until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Each pass moves the main looper forward 500 ms of virtual time and sleeps 10 ms of real
        // time for background threads; after 1501 passes, about 750 s of virtual time and at least
        // 15 s of real time, the wait fails.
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
        // String.valueOf turns a missing event_name into "null" instead of throwing.
        for (Map<String, Object> e : collector.accepted()) names.add(String.valueOf(e.get("event_name")));
        return names;
    }

    private int pending() {
        // Counts the events the plugin still holds, and the tests treat 0 as every sent batch
        // having been answered.
        return (Integer) call("debugPendingCountForTesting", null);
    }

    private List<String> diagnosticCodes() {
        List<String> codes = new ArrayList<>();
        for (Map<?, ?> d : diagnostics) codes.add((String) d.get("code"));
        return codes;
    }

    private int count(List<?> list, Object value) {
        int n = 0;
        for (Object o : list) if (value.equals(o)) n++;
        return n;
    }

    private Map<String, Object> received(String name) {
        // Returns the first accepted event with that name, or null while none has arrived.
        for (Map<String, Object> e : collector.accepted()) if (name.equals(e.get("event_name"))) return e;
        return null;
    }

    @Test
    public void immediateModeSendsEachEventToTheCollector() {
        setupAndEnable("IMMEDIATE");
        call("track", Map.of("event", "level_up", "properties", Map.of("level", 3)));
        waitFor("level_up", () -> received("level_up") != null);
        Map<String, Object> event = received("level_up");
        // The collector gives numbers back as Long, so level 3 is compared as 3L; the event
        // carries the distinct id as observed_user_key, and a session_started event arrives with
        // it.
        assertEquals("event", event.get("event_kind"));
        assertEquals(3L, ((Map<?, ?>) event.get("attributes")).get("level"));
        assertEquals(call("getDistinctId", null), event.get("observed_user_key"));
        assertTrue(namesReceived().contains("session_started"));
    }

    @Test
    public void manualFlushKeepsEventsQueuedUntilFlush() {
        setupAndEnable("MANUAL_FLUSH");
        call("track", Map.of("event", "level_up"));
        // Two events wait here, the session_started emitted on enable and level_up, and nothing
        // reaches the collector before flush.
        assertEquals(2, pending());
        assertTrue(collector.statuses().isEmpty());

        call("flush", null);
        waitFor("level_up", () -> received("level_up") != null);
        // Receiving the events is not enough, because pending drops to 0 only after the
        // collector's reply has been processed.
        waitFor("acks", () -> pending() == 0);
        assertEquals(Arrays.asList("session_started", "level_up"), namesReceived());
    }

    @Test
    public void autoBatchSendsAtTheBatchSizeAndOnTheInterval() {
        Map<String, Object> config = config("AUTO_BATCH");
        config.put("flushBatchSize", 3);
        config.put("flushIntervalMs", 60_000);
        setupAndEnable(config);
        // Waiting for the ack empties the queue, so the batch count below starts from zero.
        waitFor("session_started acked", () -> received("session_started") != null && pending() == 0);
        // The flush that follows the ack runs before the next events are queued.
        AbilityTracking.awaitBridgeWork();
        call("track", Map.of("event", "a"));
        call("track", Map.of("event", "b"));
        // Two queued events are still under the batch size of 3, so the collector has seen only
        // the session_started request.
        assertEquals(1, collector.statuses().size());

        call("track", Map.of("event", "c"));
        // The third event reaches the batch size, and a, b and c go out in one request, the second
        // status overall.
        waitFor("a batch of three", () -> received("c") != null);
        assertEquals(Arrays.asList("session_started", "a", "b", "c"), namesReceived());
        assertEquals(2, collector.statuses().size());

        call("track", Map.of("event", "d"));
        // d alone is under the batch size, so it goes out only when the 60 000 ms interval passes,
        // which waitFor's 500 ms steps reach after about 120 passes.
        waitFor("the interval flush", () -> received("d") != null);
    }

    @Test
    public void unavailableStorageIsRetriedUntilAccepted() {
        File dir = new File(tmp.getRoot(), "spool");
        // The spool file sits in a folder that does not exist yet, and the test waits for a 503
        // before it creates that folder.
        collector.setSpool(new File(dir, "events.jsonl"));
        setupAndEnable("MANUAL_FLUSH");
        call("track", Map.of("event", "level_up"));
        call("flush", null);
        waitFor("a 503", () -> collector.statuses().contains(503));
        assertTrue(dir.mkdir());

        // Once the folder exists, the plugin's own retry succeeds without another flush call,
        // ending with a 200 and the event written to the spool file.
        waitFor("delivery", () -> received("level_up") != null);
        waitFor("acks", () -> pending() == 0);
        assertEquals(200, (int) collector.statuses().get(collector.statuses().size() - 1));
        assertTrue(new File(dir, "events.jsonl").length() > 0);
    }

    @Test
    public void retriesEndInTheDeadLetterAfterSixAttempts() throws IOException {
        // Here the spool is a folder, and the assertions below expect every send to be answered
        // with 503.
        collector.setSpool(tmp.newFolder());
        collector.setRetryAfterSeconds(0);
        setupAndEnable("MANUAL_FLUSH");
        call("flush", null);
        waitFor("retry exhausted", () -> diagnosticCodes().contains("BATCH_RETRY_EXHAUSTED"));
        // Only session_started is queued; seven 503 answers are expected before
        // BATCH_RETRY_EXHAUSTED, and after that the batch leaves the queue instead of staying
        // pending.
        assertEquals(7, count(collector.statuses(), 503));
        assertEquals(0, pending());
    }

    @Test
    public void aRejectedTokenDeadLettersTheBatchWithoutRetry() {
        Map<String, Object> config = config("MANUAL_FLUSH");
        config.put("ingestToken", "revoked-token");
        setupAndEnable(config);
        call("track", Map.of("event", "level_up"));
        call("flush", null);
        waitFor("rejection", () -> diagnosticCodes().contains("BATCH_REJECTED_PERMANENT"));
        assertEquals(0, pending());
        // A 401 is final: there is one request, no retry and nothing accepted, and the batch is
        // dropped from the queue with BATCH_REJECTED_PERMANENT.
        assertEquals(Arrays.asList(401), collector.statuses());
        assertTrue(collector.accepted().isEmpty());
    }

    @Test
    public void aTooLargeBatchIsSplitUntilEveryEventIsAccepted() {
        // With a 3000-byte limit, three events each holding a 1000-character note plus
        // session_started do not fit in one body, so the first flush gets a 413. The batch then
        // has to be split into smaller requests until all four events are accepted in their
        // original order.
        collector.setMaxBodyBytes(3000);
        setupAndEnable("MANUAL_FLUSH");
        String note = "x".repeat(1000);
        for (String name : new String[] {"a", "b", "c"}) {
            call("track", Map.of("event", name, "properties", Map.of("note", note)));
        }
        call("flush", null);
        waitFor("all events", () -> collector.accepted().size() == 4);
        assertTrue(collector.statuses().contains(413));
        waitFor("acks", () -> pending() == 0);
        assertEquals(Arrays.asList("session_started", "a", "b", "c"), namesReceived());
    }

    @Test
    public void revokingConsentDisablesAndDeletesLocalData() {
        setupAndEnable("MANUAL_FLUSH");
        call("track", Map.of("event", "level_up"));
        File db = RuntimeEnvironment.getApplication().getDatabasePath("ability_tracking.db");
        assertTrue(db.exists());

        // Revoking consent disables tracking and deletes the database file, and enable is refused
        // until consent is granted again.
        call("setConsent", Map.of("granted", false));
        assertEquals(false, call("isEnabled", null));
        assertEquals(false, call("isConsentGranted", null));
        assertFalse(db.exists());
        call("enable", null);
        assertEquals(false, call("isEnabled", null));

        call("setConsent", Map.of("granted", true));
        call("enable", null);
        // Only the new session_started is queued, since level_up was deleted with the database and
        // never reaches the collector.
        assertEquals(1, pending());
        call("flush", null);
        waitFor("session_started", () -> received("session_started") != null);
        assertNull(received("level_up"));
    }

    @Test
    public void deleteAllLocalDataDropsQueuedEvents() {
        setupAndEnable("MANUAL_FLUSH");
        call("track", Map.of("event", "level_up"));
        call("deleteAllLocalData", null);
        call("enable", null);
        // After the deletion, the only pending event is the session_started from the new enable.
        assertEquals(1, pending());
    }

    @Test
    public void loginEmitsTheSignupOncePerLoginId() {
        setupAndEnable("MANUAL_FLUSH");
        String anonymous = (String) call("getAnonymousId", null);
        call("login", Map.of("loginId", "player-1"));
        // login takes effect asynchronously, so the test polls getLoginId instead of reading it
        // once.
        waitFor("login", () -> "player-1".equals(call("getLoginId", null)));
        assertEquals("player-1", call("getDistinctId", null));
        call("logout", null);
        waitFor("logout", () -> anonymous.equals(call("getDistinctId", null)));
        // Logging in again with the same id must not emit a second identity_registered.
        call("login", Map.of("loginId", "player-1"));
        call("bindIdentity", Map.of("key", "phone", "value", "13800000000"));
        call("resetAnonymousId", null);
        waitFor("a new anonymous id", () -> !anonymous.equals(call("getAnonymousId", null)));

        call("flush", null);
        waitFor("bind", () -> received("identity_bound") != null);
        // The single signup event carries, as previous_user_key, the anonymous id from before the
        // first login.
        assertEquals(1, count(namesReceived(), "identity_registered"));
        Map<String, Object> signup = received("identity_registered");
        assertEquals("identity_signup", signup.get("event_kind"));
        assertEquals(anonymous, signup.get("previous_user_key"));
        assertEquals("13800000000", ((Map<?, ?>) received("identity_bound").get("identity_claims")).get("phone"));
    }

    @Test
    public void superPropertiesArePersistedAcrossEnable() {
        setupAndEnable("MANUAL_FLUSH");
        call("registerSuperProperties", Map.of("properties", Map.of("channel", "store_a", "tier", "free")));
        call("unregisterSuperProperty", Map.of("key", "tier"));
        AbilityTracking.registerDynamicSuperProperties(() -> Map.of("fps", 60));
        call("disable", null);
        // Disable and enable keep the registered super properties minus the unregistered tier. The
        // dynamic provider is absent from getSuperProperties, but its fps value is added to the
        // tracked event.
        call("enable", null);
        assertEquals(Map.of("channel", "store_a"), call("getSuperProperties", null));

        call("track", Map.of("event", "level_up"));
        call("flush", null);
        waitFor("level_up", () -> received("level_up") != null);
        Map<?, ?> attributes = (Map<?, ?>) received("level_up").get("attributes");
        assertEquals("store_a", attributes.get("channel"));
        assertEquals(60L, attributes.get("fps"));
    }

    @Test
    public void rejectionsRaiseDiagnostics() {
        collector.blockEvent("cheat_flag");
        setupAndEnable("IMMEDIATE");
        // password is removed from the attributes and reported by a PROPERTY_REJECTED diagnostic
        // naming the key, while amount goes through.
        call("track", Map.of("event", "checkout", "properties", Map.of("password", "x", "amount", 5)));
        waitFor("checkout", () -> received("checkout") != null);
        Map<?, ?> attributes = (Map<?, ?>) received("checkout").get("attributes");
        assertEquals(5L, attributes.get("amount"));
        assertFalse(attributes.containsKey("password"));
        assertEquals("password", ((Map<?, ?>) diagnostics.get(diagnosticCodes().indexOf("PROPERTY_REJECTED")).get("detail")).get("key"));

        // An unknown standard event fails the call itself with INVALID_EVENT. A known one with
        // action start is accepted by the call but later raises EVENT_VALIDATION_FAILED and is not
        // delivered.
        assertEquals("INVALID_EVENT", DartCall.call(engine, CHANNEL, "trackStandard", Map.of("event", "no_such")).errorCode);
        call("trackStandard", Map.of("event", "feature_used", "properties", Map.of("action", "start")));
        waitFor("validation diagnostic", () -> diagnosticCodes().contains("EVENT_VALIDATION_FAILED"));

        // The collector blocks cheat_flag, and that shows up as SERVER_EVENT_ERRORS instead of a
        // delivered event.
        call("track", Map.of("event", "cheat_flag"));
        waitFor("server rejection", () -> diagnosticCodes().contains("SERVER_EVENT_ERRORS"));
        assertNull(received("cheat_flag"));
        assertNull(received("feature_used"));
    }

    @Test
    public void pageViewsCarryPageIdAndName() {
        setupAndEnable("IMMEDIATE");
        call("trackPageView", Map.of("pageId", "home", "pageName", "Home"));
        waitFor("page_viewed", () -> received("page_viewed") != null);
        Map<?, ?> attributes = (Map<?, ?>) received("page_viewed").get("attributes");
        // pageId and pageName arrive as the page_id and page_name attributes.
        assertEquals("home", attributes.get("page_id"));
        assertEquals("Home", attributes.get("page_name"));
    }

    @Test
    public void profileItemAndContextCallsReachTheCollector() {
        setupAndEnable("IMMEDIATE");
        call("setEnvironment", Map.of("environment", "test"));
        call("setAnalysisSpace", Map.of("space", "season_1"));
        assertEquals("test", call("getEnvironment", null));
        call("profileSet", Map.of("properties", Map.of("nickname", "neo")));
        call("profileIncrement", Map.of("properties", Map.of("coins", 5)));
        call("profileAppend", Map.of("properties", Map.of("tags", List.of("vip"))));
        call("profileUnset", Map.of("keys", List.of("nickname")));
        call("itemSet", Map.of("itemType", "skin", "itemId", "s1", "properties", Map.of("rarity", "gold")));
        call("itemDelete", Map.of("itemType", "skin", "itemId", "s1"));
        // Seven accepted events are expected: session_started and the six profile and item calls,
        // in call order.
        waitFor("item delete", () -> collector.accepted().size() == 7);

        List<Object> kinds = new ArrayList<>();
        for (Map<String, Object> e : collector.accepted()) kinds.add(e.get("event_kind"));
        assertEquals(Arrays.asList("event", "user_profile_set", "user_profile_increment", "user_profile_append",
                "user_profile_unset", "entity_set", "entity_delete"), kinds);
        // Index 5 is the itemSet event, which also carries the environment and analysis space set
        // earlier.
        Map<String, Object> item = collector.accepted().get(5);
        assertEquals("skin", item.get("entity_type"));
        assertEquals("s1", item.get("entity_key"));
        assertEquals("test", item.get("environment"));
        assertEquals("season_1", item.get("analysis_space"));
    }

    @Test
    public void autoTrackFollowsTypesIgnoresAndTheAppLifecycle() throws InterruptedException {
        Map<String, Object> config = config("MANUAL_FLUSH");
        // Only PAGE_VIEW is auto-tracked, so the element interaction is not recorded, and the
        // ignored secret page is skipped.
        config.put("autoTrackTypes", List.of("PAGE_VIEW"));
        config.put("heartbeatIntervalMs", 1000);
        config.put("sessionTimeoutMs", 50);
        setupAndEnable(config);
        call("ignoreAutoTrackPage", Map.of("pageId", "secret"));
        call("autoOnPageViewed", Map.of("pageId", "shop"));
        call("autoOnPageViewed", Map.of("pageId", "secret"));
        call("autoOnElementInteracted", Map.of("pageId", "shop", "elementId", "buy"));
        // The 1000 ms heartbeat adds a third event to session_started and the shop page view.
        waitFor("a heartbeat", () -> pending() >= 3);

        // A native page of the app opens over MainActivity and closes again.
        main.pause();
        // These calls follow Android's order when one activity covers another: MainActivity
        // pauses, the new page is created and resumed, and MainActivity stops. Closing the page
        // runs the same steps in reverse.
        ActivityController<AgreementWebViewActivity> page = Robolectric.buildActivity(AgreementWebViewActivity.class,
                new Intent().putExtra("title", "terms").putExtra("url", "https://example.com/terms")).setup();
        main.stop();
        page.pause();
        main.restart().resume();
        page.stop().destroy();

        // Stopping MainActivity sends the app to the background, which the test expects to flush
        // the queue, including the heartbeat and page_left.
        main.pause().stop();
        waitFor("background flush", () -> received("session_heartbeat") != null && received("page_left") != null);
        assertEquals("auto", ((Map<?, ?>) received("page_viewed").get("sdk_context")).get("collection_mode"));
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> e : collector.accepted()) {
            if ("page_viewed".equals(e.get("event_name"))) pages.add(((Map<?, ?>) e.get("attributes")).get("page_id"));
        }
        // The native page is recorded by its class name, and the ignored secret page is absent.
        assertEquals(Arrays.asList("shop", AgreementWebViewActivity.class.getName()), pages);
        assertNotNull(((Map<?, ?>) received("page_left").get("attributes")).get("duration_ms"));
        assertNull(received("element_interacted"));
        waitFor("the flush acknowledged", () -> pending() == 0);
        // Three seconds of background clock would cover three 1000 ms heartbeats, yet none is
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("no heartbeat in the background", 0, pending());

        // The 100 ms sleep outlasts the 50 ms session timeout, so resuming is expected to start a
        // second session_started.
        Thread.sleep(100);
        main.restart().resume();
        call("flush", null);
        waitFor("a new session", () -> count(namesReceived(), "session_started") == 2);
    }

    @Test
    public void setupErrorsAndUnknownMethods() {
        Map<String, Object> config = config("IMMEDIATE");
        config.put("appId", "Not An Id");
        // An appId with spaces and capitals fails setup through the channel with SETUP_FAILED and
        // raises no diagnostic, since the list below holds only one code.
        assertEquals("SETUP_FAILED", DartCall.call(engine, CHANNEL, "setup", config).errorCode);
        assertTrue(DartCall.call(engine, CHANNEL, "noSuchMethod", null).notImplemented);
        // Calling setup directly with a TrackingConfig reports SETUP_INVALID_CONFIG through the
        // diagnostic listener instead of throwing, and tracking stays off afterwards.
        AbilityTracking.setup(RuntimeEnvironment.getApplication(), new TrackingConfig("game-toolbox", collector.endpoint(),
                TOKEN, TrackingSendMode.IMMEDIATE, 0, 15_000L, 10_000, 3_600_000L, true, 30_000L, 0L, Set.of(),
                30_000L, null, false, null, null));
        assertEquals(Arrays.asList("SETUP_INVALID_CONFIG"), diagnosticCodes());
        call("enable", null);
        assertEquals(false, call("isEnabled", null));
    }
}
