/*
 * Why a turn changed code: its prompt, later corrections and the agent's reason.
 */
package com.altatix.client.response

data class SessionWhyResponse(
    val initial: SessionQuoteResponse,
    val corrections: List<SessionQuoteResponse>,
    val reason: SessionQuoteResponse?,
)
