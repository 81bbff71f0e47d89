package com.altatix.agentscore

import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse

/** A recorded session as a whole: steps in full, files as their versions. */
data class ScoreInput(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val steps: List<ReplayStepResponse>,
    val files: List<ReplayFileVersionResponse>,
    val labels: List<String>,
    val lastSeq: Long,
)
