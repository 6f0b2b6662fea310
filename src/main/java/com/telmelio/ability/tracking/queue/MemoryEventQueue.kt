/*
 * Keeps queued events in memory, keyed by eventId, with pending entries (state 0) moved to in
 * flight (state 1) by markInFlight, then either deleted, reset to pending or moved to the dead
 * list. Every read and write takes the same lock, so each method acts atomically on events, kv and
 * dead together. Nothing survives the process.
 */
package com.telmelio.ability.tracking.queue

import java.util.concurrent.atomic.AtomicLong

class MemoryEventQueue : EventQueue {
    private val lock = Any()
    /**
     * Gives each new entry a rising rowId that fixes send order; purgeAll does not reset it.
     */
    private val seq = AtomicLong(0L)
    private val events = LinkedHashMap<String, QueuedEvent>()
    private val kv = LinkedHashMap<String, String>()
    private val dead = ArrayList<QueuedEvent>()

    override fun enqueue(eventId: String, createdAt: Long, payload: String) {
        synchronized(lock) {
            // A repeated eventId is ignored, so the first payload and its current state, even in
            // flight, are kept.
            if (!events.containsKey(eventId)) {
                events[eventId] = QueuedEvent(
                    rowId = seq.incrementAndGet(),
                    eventId = eventId,
                    createdAt = createdAt,
                    payload = payload,
                    state = 0,
                    batchId = null,
                )
            }
        }
    }

    /**
     * Oldest first by rowId; a limit of 0 gives an empty list and a negative one makes take throw.
     */
    override fun peekPending(limit: Int): List<QueuedEvent> = synchronized(lock) {
        events.values.filter { it.state == 0 }.sortedBy { it.rowId }.take(limit)
    }

    override fun markInFlight(eventIds: List<String>, batchId: String) {
        synchronized(lock) {
            for (id in eventIds) {
                val old = events[id] ?: continue
                // Replacing the value of an existing key keeps its place in the LinkedHashMap;
                // unknown ids are skipped.
                events[id] = old.copy(state = 1, batchId = batchId)
            }
        }
    }

    override fun deleteByEventIds(eventIds: List<String>) {
        synchronized(lock) {
            for (id in eventIds) {
                events.remove(id)
            }
        }
    }

    override fun resetInFlightToPending() {
        synchronized(lock) {
            // Loops over a copy of the keys because the map is written to inside the loop.
            for (id in events.keys.toList()) {
                val e = events[id] ?: continue
                if (e.state == 1) {
                    events[id] = e.copy(state = 0, batchId = null)
                }
            }
        }
    }

    /**
     * The parameter shadows the field, hence this.events; reason and errorCodes are not kept, and
     * dead grows until purgeAll.
     */
    override fun moveToDeadLetter(events: List<QueuedEvent>, reason: String, errorCodes: String?) {
        synchronized(lock) {
            for (e in events) {
                dead.add(e)
                this.events.remove(e.eventId)
            }
        }
    }

    override fun pendingCount(): Int = synchronized(lock) {
        events.values.count { it.state == 0 }
    }

    override fun unackedCount(): Int = synchronized(lock) {
        // Counts pending plus in-flight entries, i.e. all not yet deleted or dead-lettered.
        events.values.count { it.state == 0 || it.state == 1 }
    }

    override fun dropExpired(createdBefore: Long): List<QueuedEvent> = synchronized(lock) {
        // Only pending entries expire; in-flight ones stay however old they are.
        val list = events.values.filter { it.state == 0 && it.createdAt < createdBefore }
        for (e in list) events.remove(e.eventId)
        list
    }

    override fun dropOldestPending(limit: Int): List<QueuedEvent> = synchronized(lock) {
        // Removes and returns the entries with the lowest rowIds, the same ones peekPending would
        // hand out first.
        val list = events.values.filter { it.state == 0 }.sortedBy { it.rowId }.take(limit)
        for (e in list) events.remove(e.eventId)
        list
    }

    /**
     * Also clears the key-value store and the dead list, not just queued events.
     */
    override fun purgeAll() {
        synchronized(lock) {
            events.clear()
            dead.clear()
            kv.clear()
        }
    }

    override fun putKv(key: String, value: String) {
        synchronized(lock) {
            kv[key] = value
        }
    }

    override fun getKv(key: String): String? = synchronized(lock) {
        kv[key]
    }

    override fun removeKv(key: String) {
        synchronized(lock) {
            kv.remove(key)
        }
    }

    override fun close() {
        // no-op: nothing to release for in-memory state
    }
}
