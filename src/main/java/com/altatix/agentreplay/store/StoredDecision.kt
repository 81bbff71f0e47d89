package com.altatix.agentreplay.store

/** A reviewer's decision on a turn, stored with the turn's lastSeq at the time. */
data class StoredDecision(
    val turnId: String,
    val state: String,
    val note: String?,
    val updatedAt: String,
    val lastSeq: Long,
)
