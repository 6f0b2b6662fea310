/*
 * Builds the JSON request body for a batch of queued events. packOutcome first sets aside rows
 * whose payload is not a JSON object, then packRecursive keeps cutting the list from the front
 * until the UTF-8 body fits in 1 MiB. rebuildWithSameRequestId re-encodes a packed batch for a
 * resend, and splitHalf divides an event list for callers that split a batch.
 */
package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.queue.QueuedEvent
import com.telmelio.ability.tracking.util.UuidV7
import org.json.JSONArray
import org.json.JSONObject

internal object BatchPacker {

    /**
     * The limit is on encoded UTF-8 bytes: 1024 * 1024 = 1,048,576.
     */
    private const val MAX_BODY_BYTES = 1024 * 1024
    private const val SCHEMA_VERSION = 2

    /** @param events FIFO 顺序；组包到 body ≤1MiB 为止（递归减半直到能编码）。 */
    fun pack(events: List<QueuedEvent>, uuidV7: UuidV7, nowMs: Long = System.currentTimeMillis()): PackedBatch? {
        return packOutcome(events, uuidV7, nowMs).batch
    }

    private fun packRecursive(
        events: List<QueuedEvent>,
        uuidV7: UuidV7,
        nowMs: Long
    ): PackedBatch? {
        if (events.isEmpty()) return null
        // Each attempt draws a new request id, so the returned batch carries the id of the attempt
        // that fit.
        val requestId = uuidV7.nextV7()
        val eventsArr = JSONArray()
        for (e in events) {
            eventsArr.put(
                JSONObject().apply {
                    put("client_event_id", e.eventId)
                    put("payload", JSONObject(e.payload))
                }
            )
        }
        val root = JSONObject().apply {
            put("schema_version", SCHEMA_VERSION)
            put("request_id", requestId)
            put("client_sent_at_ms", nowMs)
            put("events", eventsArr)
        }
        val jsonString = root.toString()
        val bodyBytes = jsonString.toByteArray(Charsets.UTF_8)
        if (bodyBytes.size <= MAX_BODY_BYTES) {
            return PackedBatch(requestId, events, bodyBytes, jsonString)
        }
        // A lone event over the limit yields null, so the whole pack yields no batch.
        if (events.size == 1) return null
        // Keeps the larger front half and drops the tail. For example, 5 events over the limit try
        // 3, then 2, then 1. The tail is absent from the returned events, so the caller can see
        // which rows were taken.
        val take = (events.size + 1) / 2
        return packRecursive(events.take(take), uuidV7, nowMs)
    }

    /**
     * 同 [pack]，并把 payload 非合法 JSON 的队列行单独分出，随结果一并返回。
     */
    fun packOutcome(
        events: List<QueuedEvent>,
        uuidV7: UuidV7,
        nowMs: Long = System.currentTimeMillis()
    ): PackOutcome {
        if (events.isEmpty()) {
            return PackOutcome(null)
        }
        val rejected = ArrayList<QueuedEvent>()
        val good = ArrayList<QueuedEvent>(events.size)
        for (e in events) {
            try {
                // Parsing here is only a check; rows that throw are returned as rejected instead
                // of being sent.
                JSONObject(e.payload)
                good.add(e)
            } catch (_: Exception) {
                rejected.add(e)
            }
        }
        if (good.isEmpty()) {
            return PackOutcome(null, rejected)
        }
        val batch = packRecursive(good, uuidV7, nowMs)
        return PackOutcome(batch, rejected)
    }

    /** 同 request_id + 同 events，仅更新 client_sent_at_ms。 */
    fun rebuildWithSameRequestId(batch: PackedBatch, nowMs: Long = System.currentTimeMillis()): PackedBatch {
        val eventsArr = JSONArray()
        for (e in batch.events) {
            // A payload that fails to parse is left out of the body, while the event stays in the
            // returned events.
            try {
                eventsArr.put(
                    JSONObject().apply {
                        put("client_event_id", e.eventId)
                        put("payload", JSONObject(e.payload))
                    }
                )
            } catch (_: Exception) {
            }
        }
        val root = JSONObject().apply {
            put("schema_version", SCHEMA_VERSION)
            put("request_id", batch.requestId)
            put("client_sent_at_ms", nowMs)
            put("events", eventsArr)
        }
        val s = root.toString()
        return PackedBatch(batch.requestId, batch.events, s.toByteArray(Charsets.UTF_8), s)
    }

    /** 对半拆分，前半至少含 1 个元素。 */
    fun splitHalf(list: List<QueuedEvent>): Pair<List<QueuedEvent>, List<QueuedEvent>> {
        val n = list.size
        val mid = n / 2
        // For example, n=5 gives 2 and 3, n=1 gives 1 and an empty list, and n=0 gives two empty
        // lists.
        val safeMid = if (mid < 1) 1 else mid
        val first = list.take(safeMid)
        val second = list.drop(safeMid)
        return Pair(first, second)
    }
}
