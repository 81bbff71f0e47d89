/*
 * The reviewer's decision attached to one question of a review.
 */
package com.altatix.client.response

data class SessionDecisionResponse(
    val state: String,
    val note: String?,
    val at: String,
    val reviewedSeq: Long,
    val newSince: Boolean,
)
