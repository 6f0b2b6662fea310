/*
 * Gathers device, app and screen values once through collectStatic into one cached map, then
 * snapshot copies that map and adds the network type, timezone offset, session key and current
 * page values each time it runs. collectStatic must run before snapshot; until then the static
 * keys are absent and network_type stays unknown. setCurrentPage and refreshNetworkType can be
 * called at any time; snapshot reads whatever they last stored.
 */
package com.telmelio.ability.tracking.property

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.telmelio.ability.tracking.protocol.DeviceType
import com.telmelio.ability.tracking.protocol.NetworkType
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the static "preset" properties on [collectStatic], plus dynamic
 * network / timezone / page values on each snapshot. OS lookups are guarded
 * and fall back to defaults on failure.
 */
class PresetPropertyProvider(
    private val context: Context,
) {
    @Volatile private var pageId: String? = null
    @Volatile private var pageName: String? = null
    @Volatile private var pageProperties: Map<String, Any?> = emptyMap()
    /**
     * Stays empty until collectStatic runs, and is only ever replaced as a whole map, so a
     * concurrent snapshot sees either the old map or the new one.
     */
    @Volatile private var cached: Map<String, Any?> = emptyMap()
    /**
     * Changes only in refreshNetworkType, which collectStatic also calls, so the value can lag
     * behind real connectivity changes.
     */
    @Volatile private var networkType: String = NetworkType.UNKNOWN.wireValue

    fun collectStatic() {
        // Produces a pair of versionName and version code as strings; any failure in the lookup
        // yields a pair of empty strings instead.
        val pkgInfo = try {
            val pm = context.packageManager
            // API 33 and later take the PackageInfoFlags overload; older levels use the int flags
            // form.
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
            else @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0)
            val name = pkg.versionName ?: ""
            // longVersionCode exists from API 28; older levels only have the int versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pkg.longVersionCode.toString()
            else @Suppress("DEPRECATION") pkg.versionCode.toString()
            name to code
        } catch (_: Throwable) {
            "" to ""
        }
        // getRealMetrics reports the full display size; if it throws, the fallback takes the
        // resources metrics, which can be smaller.
        val display = DisplayMetrics()
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            @Suppress("DEPRECATION")
            val d = wm.defaultDisplay
            d.getRealMetrics(display)
        } catch (_: Throwable) {
            val dm = context.resources.displayMetrics
            display.widthPixels = dm.widthPixels
            display.heightPixels = dm.heightPixels
            display.densityDpi = dm.densityDpi
        }
        val isTablet = isTablet(display)
        val builtStatic: Map<String, Any?> = mapOf(
            "platform" to "android",
            "os" to "Android",
            "os_version" to Build.VERSION.RELEASE,
            "app_version" to pkgInfo.first,
            "app_build" to pkgInfo.second,
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "device_type" to (if (isTablet) DeviceType.TABLET else DeviceType.PHONE).wireValue,
            "screen_width" to display.widthPixels,
            "screen_height" to display.heightPixels,
            "language" to Locale.getDefault().toLanguageTag(),
        )
        cached = builtStatic
        refreshNetworkType()
    }

    fun currentPageId(): String? = pageId

    fun currentPageName(): String? = pageName

    /** Updates the active page snapshot that is injected into event properties. */
    fun setCurrentPage(pageId: String?, pageName: String?, properties: Map<String, Any?>? = null) {
        this.pageId = pageId
        this.pageName = pageName
        // toMap gives a new map, so later changes to the caller's map do not reach snapshot.
        pageProperties = properties?.toMap() ?: emptyMap()
    }

    fun refreshNetworkType() {
        networkType = readNetworkType()
    }

    /**
     * Returns the current preset snapshot: static properties plus the last
     * read network type, timezone offset, session key and page values.
     */
    fun snapshot(sessionId: String?): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        out.putAll(cached)
        out["network_type"] = networkType
        out["timezone_offset"] =
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        if (!sessionId.isNullOrEmpty()) out["client_session_key"] = sessionId
        // page_name is written only when page_id is non-empty, so a name set without an id never
        // appears.
        pageId?.takeIf { it.isNotEmpty() }?.let {
            out["page_id"] = it
            pageName?.let { name -> out["page_name"] = name }
        }
        // Added last, so page properties with the same key as a preset value, such as "platform",
        // replace it.
        if (pageProperties.isNotEmpty()) out.putAll(pageProperties)
        return out
    }

    // ---- internals ---------------------------------------------------

    private fun readNetworkType(): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return NetworkType.UNKNOWN.wireValue
            val net = cm.activeNetwork ?: return NetworkType.UNKNOWN.wireValue
            val caps = cm.getNetworkCapabilities(net) ?: return NetworkType.UNKNOWN.wireValue
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI.wireValue
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET.wireValue
                // Any cellular transport is reported as TYPE_4G, whatever the radio generation;
                // Wi-Fi wins when several transports are present.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.TYPE_4G.wireValue
                else -> NetworkType.UNKNOWN.wireValue
            }
        } catch (_: SecurityException) {
            NetworkType.UNKNOWN.wireValue
        } catch (_: Throwable) {
            NetworkType.UNKNOWN.wireValue
        }
    }

    /**
     * Shortest side in dp is pixels divided by densityDpi/160, e.g. 1080 px at 420 dpi gives 1080
     * / 2.625 ≈ 411 dp, a phone, while 1600 px at 320 dpi gives 800 dp, a tablet.
     */
    private fun isTablet(display: DisplayMetrics): Boolean {
        // 600dp smallest width rule of thumb
        val shortestDp = minOf(
            display.widthPixels.toFloat() / (display.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()),
            display.heightPixels.toFloat() / (display.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()),
        )
        return shortestDp >= 600f
    }
}
