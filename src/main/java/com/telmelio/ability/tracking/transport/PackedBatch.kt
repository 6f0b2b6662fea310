/*
 * One packed request: its id, the events it carries, and the serialized body.
 */
package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.queue.QueuedEvent

internal data class PackedBatch(
    val requestId: String,
    val events: List<QueuedEvent>,
    val bodyBytes: ByteArray,
    val bodyJson: String,
)
