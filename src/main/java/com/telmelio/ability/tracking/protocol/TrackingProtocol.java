/*
 * Holds fixed protocol values shared by the tracking code: the schema version, name patterns,
 * identity keys, special event names, SDK identifiers and three lookup collections. The
 * collections are private static fields built once during class setup. They are reached only
 * through instance getters, so callers go through INSTANCE, for example
 * TrackingProtocol.INSTANCE.getRESERVED_NAMES(). contains on these sets compares exact,
 * case-sensitive strings.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/** 埋点协议常量：schema 版本、名称规则、身份键、SDK 标识、保留名、预设属性与枚举属性绑定。 */
public final class TrackingProtocol {

    /** 协议 schema 版本。 */
    public static final int SCHEMA_VERSION = 2;

    /** 自定义事件 / 属性名规则。 */
    public static final String CUSTOM_NAME_PATTERN = "^[A-Za-z][A-Za-z0-9_]*$";
    /**
     * Stricter than the custom name pattern: only lowercase letters, digits and underscores,
     * starting with a letter, with a length of 1 to 64. "user_id" matches; "UserId" and "9id" do
     * not.
     */
    public static final String IDENTITY_CUSTOM_KEY_PATTERN = "^[a-z][a-z0-9_]{0,63}$";
    /** 身份键：登录账号。 */
    public static final String IDENTITY_KEY_LOGIN_ID = "account";
    /** 身份键：匿名身份。 */
    public static final String IDENTITY_KEY_ANONYMOUS_ID = "anonymous";
    /** 注册事件名。 */
    public static final String EVENT_TRACK_SIGNUP = "identity_registered";
    /** 身份绑定事件名。 */
    public static final String EVENT_TRACK_ID_BIND = "identity_bound";
    /** 身份解绑事件名。 */
    public static final String EVENT_TRACK_ID_UNBIND = "identity_unbound";

    /** 各端 SDK 标识。 */
    public static final String LIB_ANDROID = "ability-android";
    public static final String LIB_IOS = "ability-ios";
    public static final String LIB_SERVER = "ability-server";
    public static final String LIB_WEB = "ability-web";

    /**
     * The constructor is private and empty, so this is the only instance. It exists to carry the
     * getters below.
     */
    public static final TrackingProtocol INSTANCE = new TrackingProtocol();

    // ─── 端侧预设属性名表 ───
    public static final String PRESET_PREFIX = "";
    /**
     * Holds 28 names. platform, network_type and device_type also appear as keys of
     * ENUM_PROPERTY_BINDINGS, and none of the 28 appears in RESERVED_NAMES.
     */
    private static final Set<String> PRESET_PROPERTIES = SetsKt.setOf(new String[]{
            "platform",
            "os",
            "os_version",
            "app_version",
            "app_build",
            "manufacturer",
            "model",
            "network_type",
            "device_type",
            "carrier",
            "screen_width",
            "screen_height",
            "browser",
            "browser_version",
            "client_session_key",
            "page_id",
            "page_name",
            "page_url",
            "page_path",
            "referrer",
            "language",
            "timezone_offset",
            "element_id",
            "element_name",
            "campaign",
            "country",
            "province",
            "city"
    });

    /** 保留名，不可用作自定义属性名。 */
    private static final Set<String> RESERVED_NAMES = SetsKt.setOf(new String[]{
            "event_kind",
            "event_time_ms",
            "event_name",
            "attributes",
            "analysis_space",
            "environment",
            "entity_type",
            "entity_key",
            "observed_user_key",
            "previous_user_key",
            "anonymous_user_key",
            "account_user_key",
            "observed_user_kind",
            "identity_claims",
            "sdk_context",
            "historical_import",
            "client_flush_at_ms",
            "client_trace_number"
    });

    /** 枚举属性绑定表 —— 标准事件属性名 → 枚举类型名。 */
    private static final Map<String, String> ENUM_PROPERTY_BINDINGS = MapsKt.mapOf(
            new Pair<>("platform", "ClientPlatform"),
            new Pair<>("network_type", "NetworkType"),
            new Pair<>("device_type", "DeviceType"),
            new Pair<>("feature_name", "FeatureName"),
            new Pair<>("action", "TrackingAction"),
            new Pair<>("result", "TrackingResult"),
            new Pair<>("auth_method", "AuthMethod"),
            new Pair<>("auth_action", "AuthAction"),
            new Pair<>("service_region", "ServiceRegion"),
            new Pair<>("interaction_action", "InteractionAction"),
            new Pair<>("status", "MonitorStatus")
    );

    private TrackingProtocol() {}

    /**
     * The values are type names held as plain strings, not class references. Renaming an enum such
     * as TrackingAction does not update this table.
     */
    public final Map<String, String> getENUM_PROPERTY_BINDINGS() {
        return ENUM_PROPERTY_BINDINGS;
    }

    public final Set<String> getPRESET_PROPERTIES() {
        return PRESET_PROPERTIES;
    }

    public final Set<String> getRESERVED_NAMES() {
        return RESERVED_NAMES;
    }
}
