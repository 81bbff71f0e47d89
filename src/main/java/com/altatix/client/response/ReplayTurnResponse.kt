/*
 * One turn; its inclusive firstSeq..lastSeq range places steps naming no known turn.
 */
package com.altatix.client.response

data class ReplayTurnResponse(
    val id: String,
    val prompt: String,
    val where: String?,
    val at: String,
    val firstSeq: Long,
    val lastSeq: Long,
)
