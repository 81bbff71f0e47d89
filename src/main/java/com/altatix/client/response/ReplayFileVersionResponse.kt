package com.altatix.client.response

/** One recorded version of a file; kind is "add", "update" or "delete". */
data class ReplayFileVersionResponse(
    val path: String,
    val seq: Long,
    val stepId: String?,
    val kind: String,
    val added: Int,
    val removed: Int,
    val beforeUnknown: Boolean,
    val afterUnknown: Boolean,
)
