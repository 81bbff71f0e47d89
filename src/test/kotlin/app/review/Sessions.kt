/*
 * Builds small replay sessions for the review tests. turn, step, edit and version make response
 * objects with fixed filler in the fields the tests ignore, and context wraps them as a
 * ReplayContext. review then runs SessionReviewBuilder on that context directly, without a server.
 */
package app.review

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentscore.ScoreInput
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepChangeResponse
import com.altatix.client.response.ReplayStepItemResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse
import com.altatix.client.response.SessionReviewResponse
import com.altatix.sessionreview.FileEnds

// Small sessions for the tests.

fun turn(id: String, firstSeq: Long, lastSeq: Long, prompt: String = "prompt of $id") =
    ReplayTurnResponse(id, prompt, null, "2026-12-01T10:00:00Z", firstSeq, lastSeq)

fun step(
    id: String, seq: Long, type: String, turnId: String? = null, text: String? = null, command: String? = null,
    status: String? = null, changes: List<ReplayStepChangeResponse> = emptyList(), exitCode: Int? = null,
) = ReplayStepResponse(id, seq, ReplayStepItemResponse(type, turnId, "title of $id", text, command, exitCode, status, changes))

/**
 * Every path gets the same update change with the fixed numbers 2 and 1, and the step's status
 * defaults to passed.
 */
fun edit(id: String, seq: Long, vararg paths: String, status: String = "passed") =
    step(id, seq, "edit", status = status, changes = paths.map { ReplayStepChangeResponse(it, "update", 2, 1) })

/**
 * The numbers 3 and 1 are the same fixed filler in every version.
 */
fun version(path: String, seq: Long, stepId: String?, kind: String = "update", beforeUnknown: Boolean = false) =
    ReplayFileVersionResponse(path, seq, stepId, kind, 3, 1, beforeUnknown, false)

/**
 * The recording defaults to closed and not imported, and ScoreInput always gets an empty list in
 * its fifth place. lastSeq is the highest step seq, so steps must not be empty.
 */
fun context(turns: List<ReplayTurnResponse>, steps: List<ReplayStepResponse>, files: List<ReplayFileVersionResponse> = emptyList(),
            status: String = "closed", imported: Boolean = false) =
    ReplayContext(ScoreInput(ReplayRecordingResponse(status, imported), turns, steps, files, emptyList(), steps.maxOf { it.seq }))

fun review(context: ReplayContext, ends: Map<String, FileEnds> = emptyMap(), decisions: List<StoredDecision> = emptyList()):
    SessionReviewResponse = SessionReviewBuilder().buildReview(context, ends, decisions)

/** The review of one ended turn t1 that holds the given steps. */
fun reviewOf(vararg steps: ReplayStepResponse) = review(context(listOf(turn("t1", 1, 99)), steps.toList())).questions.single()
