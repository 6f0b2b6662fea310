package com.telmelio.ability.tracking.identity;

import com.telmelio.ability.tracking.queue.EventQueue;
import com.telmelio.ability.tracking.util.UuidV7;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;

/**
 * Holds the {@code anonymous_id} / {@code account} identity pair.
 *
 * <p>{@code login_id} is only removed on an explicit {@code logout}. Both ids are persisted in the
 * local KV table so {@code login_id} restores on relaunch and the host can read the current
 * identity.</p>
 */
public final class IdentityStore {

    /**
     * Persisted keys must stay unchanged: values already stored under these names are read back by
     * loadOrCreate on the next launch.
     */
    public static final String KEY_ANONYMOUS = "anonymous_id";
    public static final String KEY_LOGIN = "login_id";
    public static final String KEY_SIGNUP_EMITTED_IDS = "signup_emitted_ids";
    /** Legacy single-value one-shot flag; restored and migrated on load. */
    public static final String KEY_SIGNUP_EMITTED_LEGACY = "signup_emitted";

    /** Max login ids remembered in the persistent signup set before oldest are evicted. */
    public static final int MAX_SIGNUP_IDS = 100;

    public static final Companion Companion = new Companion(null);

    private final EventQueue queue;
    private final UuidV7 uuid;

    /**
     * Empty until loadOrCreate runs. Volatile so a new id written on one thread is seen by readers
     * on other threads.
     */
    private volatile String anonymousId = "";
    private volatile String loginId;

    /**
     * Insertion-ordered set of login_ids for which {@link #login(String, boolean)} has already
     * reported a signup. Persisted to the KV table as a JSON array under [KEY_SIGNUP_EMITTED_IDS],
     * so the "once per distinct login_id" guarantee survives cold start. Bounded to
     * [MAX_SIGNUP_IDS]; eviction drops the oldest (front) entries first.
     */
    private final LinkedHashSet<String> signupEmittedLoginIds = new LinkedHashSet<>();

    public IdentityStore(EventQueue queue, UuidV7 uuid) {
        this.queue = queue;
        this.uuid = uuid;
    }

    /** The current anonymous_id. */
    public String getAnonymousId() {
        return anonymousId;
    }

    /** Returns [loginId] when logged in, otherwise [anonymousId]. */
    public String getDistinctId() {
        // Reads the volatile once. A logout between the null check and the return therefore cannot
        // make this return null.
        String login = loginId;
        return login == null ? anonymousId : login;
    }

    /** The current login id, or null when logged out. */
    public String getLoginId() {
        return loginId;
    }

    /** Loads (or creates) the persisted anonymous id and any persisted login id. */
    public void loadOrCreate() {
        String existing = queue.getKv(KEY_ANONYMOUS);
        // A missing stored value, or one rejected by StringsKt.isBlank, is replaced by a new V4 id. The new
        // id is persisted at once, so later launches reuse it.
        if (existing == null || StringsKt.isBlank(existing)) {
            existing = uuid.nextV4();
            queue.putKv(KEY_ANONYMOUS, existing);
        }
        anonymousId = existing;

        // Must be restored before restoreSignupSet, because the legacy migration there adds the
        // current loginId to the set.
        loginId = queue.getKv(KEY_LOGIN);
        restoreSignupSet();
    }

    /**
     * Adopts [loginId] and persists it.
     *
     * <p>Returns a pair (changed, isSignup). changed is false when [loginId] is already the current
     * login id. isSignup is true only when [trackSignup] is set, no login id was set before, and
     * [loginId] is not yet in the persistent signup set; it is then added to that set.</p>
     */
    public Pair<Boolean, Boolean> login(String loginId, boolean trackSignup) {
        // Calls equals on the argument, so a null loginId throws. Repeating the current id writes
        // nothing and never reports a signup.
        if (loginId.equals(this.loginId)) return new Pair<>(Boolean.FALSE, Boolean.FALSE);
        // Captured before the overwrite. Switching directly from one account to another never
        // counts as a signup.
        boolean wasAnonymous = this.loginId == null;
        this.loginId = loginId;
        // Persisted whether or not a signup is reported.
        queue.putKv(KEY_LOGIN, loginId);
        boolean isSignup = false;
        if (trackSignup && wasAnonymous && !signupEmittedLoginIds.contains(loginId)) {
            isSignup = true;
            addSignupId(loginId);
            persistSignupSet();
        }
        return new Pair<>(Boolean.TRUE, Boolean.valueOf(isSignup));
    }

    /** Adds [loginId] to the persistent signup set (oldest evicted beyond [MAX_SIGNUP_IDS]). */
    private void addSignupId(String loginId) {
        signupEmittedLoginIds.add(loginId);
        Iterator<String> it = signupEmittedLoginIds.iterator();
        // LinkedHashSet.add leaves an existing id in its original place, so the front entries are
        // always the oldest. Example: adding a 101st id removes the first-inserted one, leaving
        // 100. Removing through the iterator, created after the add, avoids
        // ConcurrentModificationException.
        while (signupEmittedLoginIds.size() > MAX_SIGNUP_IDS && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    /** Persists the signup set as a JSON array in the KV table. */
    private void persistSignupSet() {
        JSONArray array = new JSONArray();
        for (String id : signupEmittedLoginIds) array.put(id);
        queue.putKv(KEY_SIGNUP_EMITTED_IDS, array.toString());
    }

    /**
     * Restores the signup set from the KV table. Also migrates the legacy single-value
     * [KEY_SIGNUP_EMITTED_LEGACY] flag: if it was `1` and a loginId is known, that login_id
     * is added to the set; the set is then persisted and the legacy key removed.
     */
    private void restoreSignupSet() {
        // Clearing first keeps a repeated loadOrCreate from merging stale entries.
        signupEmittedLoginIds.clear();
        String raw = queue.getKv(KEY_SIGNUP_EMITTED_IDS);
        if (raw != null && !StringsKt.isBlank(raw)) {
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    String id = array.optString(i, "");
                    // Empty entries are skipped. Going through addSignupId re-applies the
                    // MAX_SIGNUP_IDS cap if the stored array is longer.
                    if (id.length() > 0) addSignupId(id);
                }
            } catch (Throwable ignored) {
                // corrupt value -> keep what was restored so far
            }
        }
        // Runs after the JSON restore, so the legacy login becomes the newest entry.
        if ("1".equals(queue.getKv(KEY_SIGNUP_EMITTED_LEGACY))) {
            String currentLogin = this.loginId;
            if (currentLogin != null && !StringsKt.isBlank(currentLogin)) {
                addSignupId(currentLogin);
            }
            persistSignupSet();
            // Removed only after the set is written. If the write throws, the flag remains and is
            // migrated on the next load.
            queue.removeKv(KEY_SIGNUP_EMITTED_LEGACY);
        }
    }

    /** Clears the login id (logged out). */
    public void logout() {
        // The anonymous id and the signup set are kept. Logging in again with a remembered id
        // reports no signup.
        loginId = null;
        queue.removeKv(KEY_LOGIN);
    }

    /** Forces a specific anonymous_id value; for tests. */
    public void forceAnonymousIdForTesting(String value) {
        anonymousId = value;
        queue.putKv(KEY_ANONYMOUS, value);
    }

    /** Generates a new anonymous_id and persists it. The login id is left unchanged. */
    public void resetAnonymousId() {
        anonymousId = uuid.nextV4();
        queue.putKv(KEY_ANONYMOUS, anonymousId);
    }

    /** The current identity as the internal {"anonymous", "account"(optional)} map. */
    public Map<String, String> identitiesMap() {
        // "anonymous" is always present. "account" is added only while logged in, read once from
        // the volatile.
        Map<String, String> map = MapsKt.mutableMapOf(new Pair<>("anonymous", anonymousId));
        String login = loginId;
        if (login != null) map.put("account", login);
        return map;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
