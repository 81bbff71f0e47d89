/*
 * Session summary the replay API returns from getReplayDetail, without its steps.
 */
package com.altatix.client.response

data class ReplayDetailResponse(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val files: List<ReplayFileVersionResponse>,
    val lastSeq: Long,
)
