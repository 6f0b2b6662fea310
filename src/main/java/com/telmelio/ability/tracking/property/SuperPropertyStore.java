package com.telmelio.ability.tracking.property;

import com.telmelio.ability.tracking.queue.EventQueue;
import com.telmelio.ability.tracking.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Pair;
import kotlin.text.StringsKt;

/**
 * Manages the registered Super Property store.
 *
 * <p>The static group is persisted in the KV row [KEY]. An optional dynamic provider is invoked
 * inside a try/catch; a null or failing provider degrades to an empty map.</p>
 */
public final class SuperPropertyStore {

    public static final String KEY = "super_properties";

    public static final Companion Companion = new Companion(null);

    private final EventQueue queue;
    /**
     * Guards staticProps only; dynamicProvider is volatile and changed without this lock.
     */
    private final Object lock = new Object();

    private Map<String, Object> staticProps = new LinkedHashMap<>();
    private volatile Function0<Map<String, Object>> dynamicProvider;

    public SuperPropertyStore(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * Loads the persisted static group from the KV row [KEY]. A missing or blank row starts an
     * empty group; a corrupt row throws {@link JSONException}.
     */
    public void load() throws JSONException {
        synchronized (lock) {
            String json = queue.getKv(KEY);
            Map<String, Object> loaded = new LinkedHashMap<>();
            if (json != null && !StringsKt.isBlank(json)) {
                // A corrupt row throws here, before the assignment below, so the previously loaded
                // group stays in place.
                loaded = JsonUtil.INSTANCE.jsonToMap(new JSONObject(json));
            }
            staticProps = loaded;
        }
    }

    /** Installs (or clears, when null) the dynamic-property provider. */
    public void setDynamicProvider(Function0<Map<String, Object>> provider) {
        dynamicProvider = provider;
    }

    /** Registers static Super Properties (overwrites per key) and persists the whole group. */
    public void register(Map<String, ? extends Object> properties) {
        synchronized (lock) {
            // The mutation and the persist share one lock hold, so the stored JSON always matches
            // the in-memory group. Concurrent registers are written in order.
            staticProps.putAll(properties);
            persist();
        }
    }

    /** Removes the static Super Property [key] and persists the whole group. */
    public void unregister(String key) {
        synchronized (lock) {
            staticProps.remove(key);
            persist();
        }
    }

    /** Clears all static Super Properties and persists an empty group. */
    public void clear() {
        synchronized (lock) {
            staticProps.clear();
            persist();
        }
    }

    /**
     * Returns a copy of the currently registered static Super Property group
     * (thread-safe). Mutating the result does not affect the store.
     */
    public Map<String, Object> snapshot() {
        synchronized (lock) {
            // The copy is taken under the lock, so it never reflects a half-applied register.
            return MapsKt.toMutableMap(staticProps);
        }
    }

    /**
     * Invokes the dynamic provider outside the store lock.
     *
     * @return a pair of the dynamic property map (empty when no provider is set or it returned
     *         null) and the thrown [Throwable] when the provider raised (null otherwise).
     */
    public Pair<Map<String, Object>, Throwable> invokeDynamic() {
        Map<String, Object> empty = MapsKt.emptyMap();
        // Reads the volatile once, so a concurrent setDynamicProvider(null) cannot clear it
        // between the check and the call.
        Function0<Map<String, Object>> provider = dynamicProvider;
        if (provider == null) return new Pair<>(empty, null);
        try {
            // Called without the lock, so a slow provider does not block register or snapshot. A
            // non-Map result throws ClassCastException, which is caught and returned like any
            // provider failure.
            Map result = (Map) provider.invoke();
            return new Pair<>(result != null ? result : empty, null);
        } catch (Throwable t) {
            return new Pair<>(empty, t);
        }
    }

    /** Persists the current static group to the KV row [KEY]. */
    private void persist() {
        // The whole group is rewritten on every change; this is called only while the lock is
        // held.
        String json = JsonUtil.INSTANCE.mapToJson(staticProps).toString();
        queue.putKv(KEY, json);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
