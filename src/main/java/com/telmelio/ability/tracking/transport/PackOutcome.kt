package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.queue.QueuedEvent

/**
 * 打包结果：可发送的批次（可能为空）及损坏事件列表。
 */
internal data class PackOutcome(
    val batch: PackedBatch?,
    val corruptEvents: List<QueuedEvent> = emptyList(),
)
