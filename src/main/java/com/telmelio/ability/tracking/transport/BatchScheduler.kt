/*
 * Sends queued tracking events to the server in batches, with only one request outstanding at a
 * time. Every trigger (enqueue under the current send mode, app backgrounding, a manual flush, and
 * the periodic tick in AUTO_BATCH) goes through tryFlush. tryFlush claims the inFlight flag, peeks
 * up to 100 pending events, packs them, marks them in flight and hands the body to
 * networkExecutor. The response is posted back to workerHandler, where the ack decision deletes,
 * splits, retries with backoff under the same request id, or dead-letters the batch before the
 * shared state is cleared. start must be called before the tick runs, and stop blocks new flushes
 * and pending retries.
 */
package com.telmelio.ability.tracking.transport

import android.os.Handler

import com.telmelio.ability.tracking.config.TrackingConfig
import com.telmelio.ability.tracking.diagnostic.DiagnosticCode
import com.telmelio.ability.tracking.diagnostic.DiagnosticEvent
import com.telmelio.ability.tracking.protocol.TrackingProtocol
import com.telmelio.ability.tracking.protocol.TrackingSendMode
import com.telmelio.ability.tracking.queue.EventQueue
import com.telmelio.ability.tracking.queue.QueuedEvent
import com.telmelio.ability.tracking.util.TrackingLog
import com.telmelio.ability.tracking.util.UuidV7

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

/**
 * 批处理调度：负责重试状态、定时 flush、回调整体串行化。
 */
internal class BatchScheduler(
    private val config: TrackingConfig,
    private val queue: EventQueue,
    private val uuid: UuidV7,
    private val workerHandler: Handler,
    private val networkExecutor: ExecutorService,
    private val transport: HttpTransport,
    private val retryController: RetryController,
    private val diagnostic: (DiagnosticEvent) -> Unit,
) {
    /**
     * Set by whichever of tryFlush or sendSplit wins the compare-and-set, and released only when
     * that batch is finished or abandoned, so at most one request is outstanding.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * Batch currently being sent, with its request id below; both are reset together in
     * clearInFlight.
     */
    @Volatile private var currentBatch: List<QueuedEvent> = emptyList()

    @Volatile private var currentRequestId: String? = null

    /**
     * Retries already made for the current batch; it is reset to zero for each new batch and
     * checked against the retry limit before each backoff.
     */
    @Volatile private var retryAttempt: Int = 0

    /**
     * Read from the network thread and from posted runnables, hence volatile.
     */
    @Volatile private var stopped = false

    /**
     * Only AUTO_BATCH flushes on this tick, and start posts it only in that mode.
     */
    private val flushTick =
        object : Runnable {
            override fun run() {
                if (stopped) return
                when (config.sendMode) {
                    TrackingSendMode.MANUAL_FLUSH -> {}
                    TrackingSendMode.AUTO_BATCH -> tryFlush("interval")
                    TrackingSendMode.IMMEDIATE -> {}
                }
                // Re-posted even when a flush was skipped, so the loop keeps running until stop
                // removes it or a run sees stopped.
                workerHandler.postDelayed(this, config.flushIntervalMs)
            }
        }

    /** 事件入队后调用，按发送模式决定是否 flush。 */
    fun onEnqueued() {
        when (config.sendMode) {
            TrackingSendMode.IMMEDIATE -> tryFlush("immediate")
            TrackingSendMode.AUTO_BATCH -> {
                // For example, with a flushBatchSize of 20, the twentieth pending event triggers a
                // flush; if a batch is already in flight, the attempt is only logged.
                if (queue.pendingCount() >= config.flushBatchSize) {
                    tryFlush("batch_size")
                }
            }
            TrackingSendMode.MANUAL_FLUSH -> {}
        }
    }

    /** 应用进入后台时尝试 flush。 */
    fun onAppBackground() {
        tryFlush("background")
    }

    /** 用户手动触发。 */
    fun flush() {
        tryFlush("manual")
    }

    fun start() {
        stopped = false
        if (config.sendMode == TrackingSendMode.AUTO_BATCH) {
            // Posting is delayed by one interval, so the first timed flush is not immediate.
            workerHandler.postDelayed(flushTick, config.flushIntervalMs)
        }
    }

    fun stop() {
        stopped = true
        // This removes only the tick; retry runnables already posted check stopped themselves.
        workerHandler.removeCallbacks(flushTick)
    }

    private fun tryFlush(reason: String) {
        if (stopped) return
        // A losing caller does not queue up; the chained tryFlush after an ack picks its events up
        // later.
        if (!inFlight.compareAndSet(false, true)) {
            TrackingLog.d("skip flush ($reason): batch in flight")
            return
        }
        // Events are peeked rather than removed, so they stay queued until an ack deletes them or
        // they are dead-lettered.
        val pending = queue.peekPending(100)
        if (pending.isEmpty()) {
            inFlight.set(false)
            return
        }
        val packed = BatchPacker.pack(pending, uuid)
        // A null pack is handled as the first event alone being too large: only that event is
        // dead-lettered, and flushing restarts on a fresh post so the remaining events get another
        // try.
        if (packed == null) {
            val badEvent = pending.take(1)
            queue.moveToDeadLetter(badEvent, "EVENT_VALIDATION_FAILED", null)
            diagnostic(
                DiagnosticEvent(
                    code = DiagnosticCode.EVENT_VALIDATION_FAILED,
                    message = "single event request exceeds 1MiB",
                    eventId = badEvent.firstOrNull()?.eventId,
                ),
            )
            inFlight.set(false)
            workerHandler.post { tryFlush("after_dead_letter") }
            return
        }
        currentBatch = packed.events
        currentRequestId = packed.requestId
        // A fresh batch starts its retry count at zero.
        retryAttempt = 0
        queue.markInFlight(packed.events.map { it.eventId }, packed.requestId)
        sendPacked(packed)
    }

    /**
     * 重试时复用同一 `request_id` 与各事件已存的 payload，仅重建 HTTP 信封并更新 `client_sent_at_ms`。
     */
    private fun rebuildWithSameRequestId(template: PackedBatch): PackedBatch {
        val eventsArray = JSONArray()
        for (ev in template.events) {
            val item = JSONObject()
            item.put("client_event_id", ev.eventId)
            // The stored payload string is parsed back into an object so it nests as JSON and not
            // as a quoted string.
            item.put("payload", JSONObject(ev.payload))
            eventsArray.put(item)
        }
        val outer = JSONObject()
        outer.put("schema_version", TrackingProtocol.SCHEMA_VERSION)
        outer.put("request_id", template.requestId)
        // Only the send timestamp changes between retries; the request id and events stay the
        // same.
        outer.put("client_sent_at_ms", System.currentTimeMillis())
        outer.put("events", eventsArray)
        val json = outer.toString()
        return PackedBatch(
            requestId = template.requestId,
            events = template.events,
            bodyBytes = json.toByteArray(Charsets.UTF_8),
            bodyJson = json,
        )
    }

    /** 调用前 inFlight 已为 true；请求在 networkExecutor 上执行，回调切回 workerHandler 串行处理。 */
    private fun sendPacked(packed: PackedBatch) {
        networkExecutor.execute {
            try {
                val response =
                    transport.post(
                        config.eventsUrl(),
                        config.ingestToken,
                        packed.bodyBytes,
                        config.enableGzip,
                    )
                // handleResponse runs on workerHandler, so queue updates and state resets stay on
                // one thread.
                workerHandler.post { handleResponse(packed, response) }
            } catch (t: Throwable) {
                // 防止异常导致 inFlight 一直为 true。
                TrackingLog.e("sendPacked transport threw", t)
                // Without this path, inFlight would stay true and block every later flush; the
                // rows go back to pending for the next flush.
                workerHandler.post {
                    try {
                        queue.resetInFlightToPending()
                    } catch (e: Exception) {
                        TrackingLog.e("resetInFlightToPending failed after transport throw", e)
                    }
                    diagnostic(
                        DiagnosticEvent(
                            code = DiagnosticCode.NETWORK_ERROR,
                            message = "transport threw: ${t.message ?: t.javaClass.simpleName}",
                            eventId = packed.requestId,
                        ),
                    )
                    clearInFlight()
                }
            }
        }
    }

    private fun clearInFlight() {
        currentBatch = emptyList()
        currentRequestId = null
        retryAttempt = 0
        inFlight.set(false)
    }

    private fun handleResponse(batch: PackedBatch, response: HttpResponse) {
        val decision =
            AckProcessor.decide(
                statusCode = if (response.networkError) null else response.statusCode,
                response = response.body,
                retryAfterHeader = response.retryAfter,
                networkFailed = response.networkError,
                eventCount = batch.events.size,
            )

        decision.diagnostics.forEach { code ->
            diagnostic(
                DiagnosticEvent(
                    code = code,
                    message = "batch ack: ${decision.action}",
                    eventId = batch.requestId,
                    detail = mapOf("httpStatus" to response.statusCode, "eventResults" to decision.eventResults?.toString()),
                ),
            )
        }

        when (decision.action) {
            ClientAction.DELETE_BATCH -> {
                queue.deleteByEventIds(batch.events.map { it.eventId })
                clearInFlight()
                // Chaining a flush drains any backlog that built up while this batch was in
                // flight.
                workerHandler.post { tryFlush("after_ack") }
            }
            ClientAction.SPLIT_BATCH -> {
                // All in-flight rows return to pending, and only the first part from splitHalf is
                // resent; the rest wait for a later flush.
                queue.resetInFlightToPending()
                val (first, _) = BatchPacker.splitHalf(batch.events)
                // This must come before sendSplit, whose compare-and-set needs inFlight to be
                // false.
                clearInFlight()
                sendSplit(first)
            }
            ClientAction.RETRY_BACKOFF -> {
                // The limit is checked before incrementing, so attempt 0 means the first retry.
                if (!retryController.canRetry(retryAttempt)) {
                    queue.moveToDeadLetter(
                        batch.events,
                        "BATCH_RETRY_EXHAUSTED",
                        null,
                    )
                    diagnostic(
                        DiagnosticEvent(
                            DiagnosticCode.BATCH_RETRY_EXHAUSTED,
                            "retry exhausted after 6 attempts",
                            batch.requestId,
                        ),
                    )
                    clearInFlight()
                    return
                }
                // A server-supplied retryAfterSeconds replaces the backoff table value; either
                // way, jitter is applied.
                val delay = retryController.delayMs(retryAttempt, decision.retryAfterSeconds)
                retryAttempt++
                workerHandler.postDelayed({
                    // If stopped during the wait, the rows go back to pending instead of being
                    // sent.
                    if (stopped) {
                        queue.resetInFlightToPending()
                        clearInFlight()
                    } else {
                        // Reusing the request id lets the server recognise the resent batch.
                        sendPacked(rebuildWithSameRequestId(batch))
                    }
                }, delay)
            }
            ClientAction.DEAD_LETTER -> {
                queue.moveToDeadLetter(batch.events, "BATCH_REJECTED_PERMANENT", null)
                clearInFlight()
            }
        }
    }

    private fun sendSplit(events: List<QueuedEvent>) {
        // Returns without touching state; inFlight was already cleared by the caller.
        if (events.isEmpty()) return
        if (!inFlight.compareAndSet(false, true)) return
        val packed = BatchPacker.pack(events, uuid)
        // Unlike tryFlush, the whole split part is dead-lettered here, with no diagnostic and no
        // follow-up flush.
        if (packed == null) {
            queue.moveToDeadLetter(events, "EVENT_VALIDATION_FAILED", null)
            inFlight.set(false)
            return
        }
        currentBatch = packed.events
        currentRequestId = packed.requestId
        retryAttempt = 0
        queue.markInFlight(packed.events.map { it.eventId }, packed.requestId)
        sendPacked(packed)
    }
}
