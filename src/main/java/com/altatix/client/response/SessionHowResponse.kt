/*
 * How a turn worked: its file changes plus read, command and failed-edit counts.
 */
package com.altatix.client.response

data class SessionHowResponse(
    val changes: List<SessionFileChangeResponse>,
    val reads: Int,
    val ranCommands: Int,
    val failedEdits: Int,
)
