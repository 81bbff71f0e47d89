/*
 * Something a turn left unchecked or unknown, optionally tied to a step.
 */
package com.altatix.client.response

data class SessionGapResponse(
    val category: String,
    val message: String,
    val detail: String? = null,
    val stepId: String? = null,
    val seq: Long? = null,
)
