/*
 * One turn put up for review: place, time, seq range, why and how, evidence, gaps and any reviewer
 * decision.
 */
package com.altatix.client.response

data class SessionQuestionResponse(
    val id: String,
    val rank: Int,
    val where: String?,
    val at: String,
    val ended: Boolean,
    val firstSeq: Long,
    val lastSeq: Long,
    val why: SessionWhyResponse,
    val how: SessionHowResponse,
    val evidence: List<SessionEvidenceResponse>,
    val gaps: List<SessionGapResponse>,
    val decision: SessionDecisionResponse?,
)
