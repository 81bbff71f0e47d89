/*
 * A session's review: its questions, decision tallies, recording end and notes.
 */
package com.altatix.client.response

data class SessionReviewResponse(
    val recording: ReplayRecordingResponse,
    val recordingEnd: Long,
    val questions: List<SessionQuestionResponse>,
    val reviewed: Int,
    val followUp: Int,
    val unreviewed: Int,
    val notes: List<String>,
)
