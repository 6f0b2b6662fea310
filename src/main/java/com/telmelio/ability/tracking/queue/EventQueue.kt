package com.telmelio.ability.tracking.queue

/**
 * The event store: pending (state 0) and in-flight (state 1) events, a dead-letter area and a
 * key-value table. SqliteEventQueue persists it; MemoryEventQueue is the fallback.
 */
interface EventQueue {
    fun enqueue(eventId: String, createdAt: Long, payload: String)

    fun peekPending(limit: Int): List<QueuedEvent>

    fun markInFlight(eventIds: List<String>, batchId: String)

    fun deleteByEventIds(eventIds: List<String>)

    fun resetInFlightToPending()

    fun moveToDeadLetter(events: List<QueuedEvent>, reason: String, errorCodes: String?)

    fun pendingCount(): Int

    fun unackedCount(): Int

    fun dropExpired(createdBefore: Long): List<QueuedEvent>

    fun dropOldestPending(limit: Int): List<QueuedEvent>

    fun purgeAll()

    fun putKv(key: String, value: String)

    fun getKv(key: String): String?

    fun removeKv(key: String)

    fun close()
}
