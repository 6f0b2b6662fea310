package com.telmelio.ability.tracking.internal;

import com.telmelio.ability.tracking.core.AbilityTracking;
import com.telmelio.ability.tracking.protocol.AutoTrackType;
import com.telmelio.ability.tracking.protocol.StandardTrackingEvent;
import com.telmelio.ability.tracking.util.TrackingLog;

import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Auto-track interop bridge.
 *
 * <p>Each method forwards to the initialized SDK engine. Failures are swallowed (queries return
 * false, hooks log the error) so a bridge error never propagates into the host's interaction.</p>
 */
public final class AutoTrackBridge {

    public static final AutoTrackBridge INSTANCE = new AutoTrackBridge();

    private AutoTrackBridge() {}

    /** Whether the given auto-track type is enabled; false when the engine is unavailable. */
    public static final boolean isAutoTrackEnabled(AutoTrackType type) {
        // Forces a NullPointerException for a null argument outside the try, so null arguments
        // reach the caller while engine failures do not.
        type.getClass();
        try {
            // Any failure, including failure to obtain the engine, yields false.
            return AbilityTracking.INSTANCE.engine$tracking_core_release().isAutoTrackEnabled(type);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the element is ignored by auto-tracking. */
    public static final boolean isElementIgnored(int elementId) {
        try {
            return AbilityTracking.INSTANCE.engine$tracking_core_release().isElementIgnored(elementId);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the page class is ignored by auto-tracking. */
    public static final boolean isPageClassIgnored(Class<?> pageClass) {
        try {
            return AbilityTracking.INSTANCE.engine$tracking_core_release().isPageClassIgnored(pageClass);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the page id is ignored by auto-tracking. */
    public static final boolean isPageIgnored(String pageId) {
        pageId.getClass();
        try {
            return AbilityTracking.INSTANCE.engine$tracking_core_release().isPageIgnored(pageId);
        } catch (Throwable t) {
            return false;
        }
    }

    /** App returned to the foreground; forwarded to the engine. */
    public static final void onAppForeground() {
        try {
            AbilityTracking.INSTANCE.engine$tracking_core_release().onAppForeground();
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("AutoTrackBridge.onAppForeground failed", t);
        }
    }

    /** App moved to the background; forwarded to the engine. */
    public static final void onAppBackground() {
        try {
            AbilityTracking.INSTANCE.engine$tracking_core_release().onAppBackground();
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("AutoTrackBridge.onAppBackground failed", t);
        }
    }

    /**
     * A page was viewed: records it as the current page and tracks the page-viewed event.
     *
     * @param pageId page identifier.
     * @param pageName optional human-readable page name (omitted from the properties map when null).
     * @param extra optional host-supplied event properties to merge in.
     */
    public static final void onPageViewed(String pageId, String pageName, Map<String, ? extends Object> extra) {
        pageId.getClass();
        try {
            // Both checks swallow their own errors and return false. A failing ignore lookup
            // therefore lets the event through, while a failing enabled lookup drops it.
            if (!isAutoTrackEnabled(AutoTrackType.PAGE_VIEW) || isPageIgnored(pageId)) return;
            Map<String, Object> props = MapsKt.mutableMapOf(new Pair<>("page_id", pageId));
            if (pageName != null) props.put("page_name", pageName);
            // Host extras are merged last and replace any key set above, including page_id and
            // page_name.
            if (extra != null) props.putAll(extra);
            AbilityTracking tracking = AbilityTracking.INSTANCE;
            // Reached only for enabled, non-ignored pages, so an ignored page never becomes the
            // current page. The page is set before the event is tracked.
            tracking.engine$tracking_core_release().setCurrentPage(pageId, pageName, null);
            // The third argument names the keys this method always sets.
            tracking.engine$tracking_core_release().trackAuto(StandardTrackingEvent.PAGE_VIEWED.getWireValue(), props, CollectionsKt.listOf("page_id"));
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("AutoTrackBridge.onPageViewed failed", t);
        }
    }

    /** Pairs with onPageViewed; tracks the page-left event with page_id and duration_ms. */
    public static final void onPageLeft(String pageId, long durationMs, Map<String, ? extends Object> extra) {
        pageId.getClass();
        try {
            if (!isAutoTrackEnabled(AutoTrackType.PAGE_VIEW) || isPageIgnored(pageId)) return;
            // durationMs is passed as given, with no range check; negative values go through
            // unchanged.
            Map<String, Object> props = MapsKt.mutableMapOf(new Pair<>("page_id", pageId), new Pair<>("duration_ms", Long.valueOf(durationMs)));
            if (extra != null) props.putAll(extra);
            AbilityTracking.INSTANCE.engine$tracking_core_release().trackAuto(StandardTrackingEvent.PAGE_LEFT.getWireValue(), props, ArraysKt.asList(new String[]{"page_id", "duration_ms"}));
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("AutoTrackBridge.onPageLeft failed", t);
        }
    }

    /**
     * Element interaction. "exposure" actions are gated by ELEMENT_EXPOSURE, all others by
     * ELEMENT_INTERACT.
     *
     * @param pageId current page identifier.
     * @param elementId identifier of the element.
     * @param elementName optional human-readable element name.
     * @param interactionAction the interaction action.
     * @param extra optional host-supplied event properties to merge in.
     */
    public static final void onElementInteracted(String pageId, String elementId, String elementName, String interactionAction, Map<String, ? extends Object> extra) {
        pageId.getClass();
        elementId.getClass();
        interactionAction.getClass();
        try {
            // The match is exact and case-sensitive; any other spelling, such as "Exposure", is
            // gated by ELEMENT_INTERACT.
            boolean allowed = interactionAction.equals("exposure") ? isAutoTrackEnabled(AutoTrackType.ELEMENT_EXPOSURE) : isAutoTrackEnabled(AutoTrackType.ELEMENT_INTERACT);
            if (!allowed || isPageIgnored(pageId)) return;
            Map<String, Object> props = MapsKt.mutableMapOf(new Pair<>("page_id", pageId), new Pair<>("element_id", elementId), new Pair<>("interaction_action", interactionAction));
            if (elementName != null) props.put("element_name", elementName);
            // Extras override the required keys set above.
            if (extra != null) props.putAll(extra);
            AbilityTracking.INSTANCE.engine$tracking_core_release().trackAuto(StandardTrackingEvent.ELEMENT_INTERACTED.getWireValue(), props, ArraysKt.asList(new String[]{"page_id", "element_id", "interaction_action"}));
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("AutoTrackBridge.onElementInteracted failed", t);
        }
    }
}
