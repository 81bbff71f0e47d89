package com.altatix.client.response

/** What a step did: type is "prompt", "message", "read", "edit" or "command". */
data class ReplayStepItemResponse(
    val type: String,
    val turnId: String? = null,
    val title: String? = null,
    val text: String? = null,
    val command: String? = null,
    val exitCode: Int? = null,
    val status: String? = null,
    val changes: List<ReplayStepChangeResponse> = emptyList(),
)
