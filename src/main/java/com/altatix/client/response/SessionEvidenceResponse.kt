/*
 * One check, test or claim step cited as evidence, located by step id and seq.
 */
package com.altatix.client.response

data class SessionEvidenceResponse(
    val category: String,
    val outcome: String,
    val detail: String,
    val exitCode: Int? = null,
    val timing: String? = null,
    val stepId: String,
    val seq: Long,
)
