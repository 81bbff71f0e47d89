/*
 * Runs SessionReviewer against an in-process ReplayServer over HTTP. It checks that a review is
 * built from the server's turns, paged steps, file texts and stored decisions, and that a posted
 * decision comes back in the returned review. Each test goes through serving, which holds one live
 * session under the id "s 1" and stops the server even when the test throws. twoTurns fills that
 * session with a fixed two-turn script.
 */
package app.review

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.client.request.SessionReviewDecideRequest
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.RecordedFile
import stubs.RecordedSession
import stubs.ReplayServer

class SessionReviewerTest {
    /**
     * The session is live and holds a stored reviewed decision for t1 covering steps up to seq 4.
     * Its last seq is the highest step seq, so steps must not be empty.
     */
    private fun <T> serving(turns: List<ReplayTurnResponse>, steps: List<ReplayStepResponse>, files: List<RecordedFile> = emptyList(),
                            run: suspend (SessionReviewer) -> T): T {
        val session = RecordedSession(ReplayRecordingResponse("live", false), turns, steps, files, steps.maxOf { it.seq },
            mutableListOf(StoredDecision("t1", "reviewed", null, "2026-12-01T11:00:00Z", 4)))
        val server = ReplayServer(mapOf("s 1" to session)).start()
        try {
            return runBlocking { run(SessionReviewer(ReplayApiClient(server.url))) }
        } finally {
            server.stop()
        }
    }

    /**
     * Each version's step id is "e<seq>", matching the ids of the edit steps in twoTurns.
     */
    private fun file(path: String, seq: Long, before: String?, text: String?, kind: String = "update") =
        RecordedFile(version(path, seq, "e$seq", kind), ReplayFileResponse(before, text, true, false))

    /**
     * t1 spans seq 1 to 6 and ends with a passed pytest and a claim message. t2 spans 7 to 9 and
     * ends on npm test with no status.
     */
    private fun <T> twoTurns(run: suspend (SessionReviewer) -> T) = serving(
        listOf(turn("t1", 1, 6), turn("t2", 7, 9)),
        listOf(
            step("p1", 1, "prompt", text = "Tidy the files."), edit("e2", 2, "once", "twice"), edit("e3", 3, "twice", "gone"),
            step("c4", 4, "command", command = "pytest", status = "passed"), step("m5", 5, "message", text = "All tests pass."),
            step("p7", 7, "prompt", text = "Now the docs."), step("c8", 8, "command", command = "npm test"),
        ),
        listOf(
            file("once", 2, "a\n", "b\n"), file("twice", 2, "1\n2\n", "1\nX\n"), file("twice", 3, "1\nX\n", "1\nX\nY\n"),
            file("gone", 3, "g\nh\n", "g\nh\n", kind = "delete"),
        ),
        run,
    )

    @Test
    fun `buildSessionReview reviews each turn from the server's detail, steps, files and decisions`() {
        val review = twoTurns { it.buildSessionReview("s 1") }
        val (first, second) = review.questions
        assertEquals(listOf("Tidy the files.", "Now the docs."), review.questions.map { it.why.initial.text })
        // gone is a delete with equal texts, yet it counts 2 removed. twice counts 2 added and 1
        // removed, which is what its first before text 1,2 against its last text 1,X,Y gives.
        assertEquals(
            listOf("gone delete 0 2 changed", "once update 1 1 changed", "twice update 2 1 changed"),
            first.how.changes.map { "${it.path} ${it.kind} ${it.added} ${it.removed} ${it.net}" },
        )
        assertEquals(listOf("test passed", "claim reported"), first.evidence.map { "${it.category} ${it.outcome}" })
        // t1 has no gaps. t2, the open last turn whose npm test has no status, yields running and
        // result-unavailable.
        assertEquals(listOf(listOf(), listOf("running", "result-unavailable")), review.questions.map { q -> q.gaps.map { it.category } })
        assertEquals(listOf(true, false), review.questions.map { it.ended })
        // The stored decision covers seq 4 but t1 ends at 6, so there are steps newer than it.
        assertEquals(true, first.decision?.newSince)
        assertEquals(null, second.decision)
        assertEquals(listOf(1, 0, 1), listOf(review.reviewed, review.followUp, review.unreviewed))
        assertEquals(listOf("The session is still open. Read it again for its newest steps."), review.notes)
    }

    @Test
    fun `decideSessionReview stores the decision on its turn and returns the new review`() {
        // The stub stores the turn's last seq, 9, as the reviewed seq and replaces any earlier
        // decision for that turn.
        val review = twoTurns { it.decideSessionReview(SessionReviewDecideRequest("s 1", "t2", "follow-up", "Docs?")) }
        val decision = review.questions[1].decision!!
        assertEquals(listOf("follow-up", "Docs?", 9L, false), listOf(decision.state, decision.note, decision.reviewedSeq, decision.newSince))
        assertEquals(listOf(1, 1, 0), listOf(review.reviewed, review.followUp, review.unreviewed))
    }

    @Test
    fun `a session of several pages of steps is read whole`() {
        // The stub returns a next cursor only while steps remain after a page, so counting all
        // 1201 reads shows every page was fetched.
        val review = serving(listOf(turn("t1", 1, 1201)), (1..1201L).map { step("r$it", it, "read") }) { it.buildSessionReview("s 1") }
        assertEquals(1201, review.questions.single().how.reads)
    }

    @Test
    fun `an unknown session fails with the server's status`() {
        // The stub answers 404 with the body "not found" for a session id it does not hold.
        val error = assertThrows<IllegalStateException> { twoTurns { it.buildSessionReview("other") } }
        assertTrue("404" in error.message!!, error.message)
    }
}
