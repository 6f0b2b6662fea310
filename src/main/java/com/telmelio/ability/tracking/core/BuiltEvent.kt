package com.telmelio.ability.tracking.core

import org.json.JSONObject

/** 事件构建结果。 */
data class BuiltEvent(
    val eventId: String,
    val timeMs: Long,
    val data: JSONObject,
)
