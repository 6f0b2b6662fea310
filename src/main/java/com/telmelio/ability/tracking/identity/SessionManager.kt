package com.telmelio.ability.tracking.identity

import com.telmelio.ability.tracking.util.UuidV7

/**
 * Owns the client_session_key.
 *
 * Rules:
 *   - A new session starts on foreground when there is no session yet.
 *   - If the process was backgrounded for more than [sessionTimeoutMs],
 *     a new session is assigned on next foreground.
 */
class SessionManager(
    private val uuid: UuidV7,
    private val sessionTimeoutMs: Long,
) {
    @Volatile var sessionId: String? = null
        private set
    @Volatile var isForeground: Boolean = false
        private set
    @Volatile private var backgroundAt: Long? = null

    /**
     * Returns the new session key only when a session starts; null means the current session
     * continues.
     */
    fun onAppForeground(nowMs: Long = System.currentTimeMillis()): String? {
        isForeground = true
        // backgroundAt is read and cleared first, so a repeated foreground without a background in
        // between never counts the same gap twice.
        val lastBackgroundAt = backgroundAt
        backgroundAt = null
        return if (sessionId == null) {
            startNewSession()
        } else if (lastBackgroundAt != null && (nowMs - lastBackgroundAt) > sessionTimeoutMs) {
            startNewSession()
        } else {
            null // same session
        }
    }

    fun onAppBackground(nowMs: Long = System.currentTimeMillis()) {
        isForeground = false
        backgroundAt = nowMs
    }

    fun onEnable(nowMs: Long = System.currentTimeMillis()): String {
        isForeground = true
        backgroundAt = null
        // Always starts a fresh session, even when one already exists.
        return startNewSession()
    }

    fun clear() {
        sessionId = null
        isForeground = false
        backgroundAt = null
    }

    fun forceSessionIdForTesting(sessionId: String) {
        this.sessionId = sessionId
        this.isForeground = true
        this.backgroundAt = null
    }

    private fun startNewSession(): String {
        // Keeps the first 24 characters of the dash-stripped id, so the key is always 29
        // characters including "sess-".
        val id = "sess-" + uuid.nextV7().replace("-", "").take(24)
        sessionId = id
        return id
    }
}
