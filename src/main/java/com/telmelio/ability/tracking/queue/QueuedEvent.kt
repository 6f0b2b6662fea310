package com.telmelio.ability.tracking.queue

/** A queue entry; [state] 0 is pending, 1 is in flight under [batchId]. */
data class QueuedEvent(
    val rowId: Long,
    val eventId: String,
    val createdAt: Long,
    val payload: String,
    val state: Int,
    val batchId: String?,
)
