/*
 * One file's change in a turn; net is "changed", "reverted" or "unknown".
 */
package com.altatix.client.response

data class SessionFileChangeResponse(
    val path: String,
    val kind: String,
    val added: Int,
    val removed: Int,
    val net: String,
    val revisions: Int,
    val seq: Long,
    val stepId: String?,
)
