/*
 * Runs small hand-built sessions through context and review and checks compact projections of the
 * result: step classification and turn placement, then the why quotes, file-change counts,
 * evidence, gaps, decision tallies and notes of the built review, and last CommandMatcher's
 * success test.
 */
package app.review

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentscore.facts.Outcome.DENIED
import com.altatix.agentscore.facts.Outcome.FAILED
import com.altatix.agentscore.facts.Outcome.OPEN
import com.altatix.agentscore.facts.Outcome.PASSED
import com.altatix.agentscore.facts.StepKind.COMMAND
import com.altatix.agentscore.facts.StepKind.EDIT
import com.altatix.agentscore.facts.StepKind.TEST_RUN
import com.altatix.client.response.SessionQuoteResponse
import com.altatix.sessionreview.FileEnds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionReviewBuilderTest {
    @Test
    fun `a step's kind, outcome and verifies come from its item`() {
        val facts = context(listOf(turn("t1", 1, 9)), listOf(
            edit("e", 6, "f.kt", status = "denied"),
            step("a", 1, "command", command = "  mvn   test -q ", status = "passed"),
            step("b", 2, "command", command = "go test ./...", status = "failed"),
            step("c", 3, "command", command = "npm run build"),
            step("d", 4, "command", command = "ls -la", status = "passed"),
        )).stepFacts.values
        // associateBy keeps the seq-sorted order, so e, listed first at seq 6, comes last and the
        // lists below read a to e.
        assertEquals(listOf("a", "b", "c", "d", "e"), facts.sortedBy { it.index }.map { it.id })
        // Both mvn test and go test name a build tool followed by test, so they are TEST_RUN.
        assertEquals(listOf(TEST_RUN, TEST_RUN, COMMAND, COMMAND, EDIT), facts.map { it.kind })
        assertEquals(listOf(PASSED, FAILED, OPEN, PASSED, DENIED), facts.map { it.outcome })
        // verifies ignores outcome, so failed b and open c count, c through the word build.
        assertEquals(listOf(true, true, true, false, false), facts.map { it.verifies })
        // Trimming and collapsing spaces turn "  mvn   test -q " into "mvn test -q".
        assertEquals(listOf("mvn test -q", "go test ./...", "npm run build", "ls -la", null), facts.map { it.commandKey })
    }

    @Test
    fun `a step belongs to the turn its item names, else to the turn at its seq`() {
        val context = context(listOf(turn("t1", 1, 5), turn("t2", 6, 9)), listOf(
            step("named", 2, "read", turnId = "t2"),
            step("bySeq", 3, "read"),
            step("unknown", 7, "read", turnId = "gone"),
            step("outside", 20, "read"),
        ), status = "live")
        // named joins t2 by its item despite seq 2; unknown names a missing turn and falls back to
        // seq 7; outside fits no turn and appears nowhere.
        assertEquals(listOf(listOf("bySeq"), listOf("named", "unknown")), context.turns().map { t -> t.steps.map { it.id } })
        // Under status live only the last turn is not ended.
        assertEquals(listOf(true, false), context.turns().map { it.ended })
        assertEquals("t2", context.turnAt(7)?.turn?.id)
        assertNull(context.turnAt(20))
    }

    @Test
    fun `why quotes the prompt, its corrections and the reason before the first passed edit`() {
        val questions = review(context(listOf(turn("t1", 1, 2, "Fix it."), turn("t2", 3, 20)), listOf(
            step("blank", 1, "prompt", text = " "),
            step("m0", 2, "message", text = "Looking."),
            step("p1", 3, "prompt", text = "Fix f."),
            step("m1", 4, "message", text = "f is wrong."),
            edit("x", 5, "f.kt", status = "failed"),
            step("m2", 6, "message", text = "Trying again."),
            edit("y", 7, "f.kt"),
            step("m3", 8, "message", text = "After."),
            step("p2", 9, "prompt", text = "Also g."),
        ))).questions
        // t1's only prompt step is blank, so the expected quote is t1's own prompt under the turn
        // id.
        assertEquals(SessionQuoteResponse("Fix it.", "t1", 1), questions[0].why.initial)
        assertNull(questions[0].why.reason)
        val why = questions[1].why
        assertEquals(SessionQuoteResponse("Fix f.", "p1", 3), why.initial)
        assertEquals(listOf(SessionQuoteResponse("Also g.", "p2", 9)), why.corrections)
        // m2, not m1, is expected: it is the last message before y, the first passed edit; the
        // failed x does not count.
        assertEquals(SessionQuoteResponse("Trying again.", "m2", 6), why.reason)
    }

    @Test
    fun `how counts lines from the ends, or the versions when an end is unknown`() {
        val files = listOf(
            version("changed", 2, "e1"), version("changed", 3, "e2"), version("same", 2, "e1"),
            version("lost", 2, "e1"), version("new", 2, "e1", kind = "add"),
            version("gone", 2, "e1"), version("gone", 3, "e2", kind = "delete"),
        )
        // Ends are keyed by turn and path, hence fileKey with t1; lost's ends are unknown, so its
        // counts come from its version.
        val ends = mapOf(
            "changed" to FileEnds("a\nb\nc\n", "a\nB\nc\nd\n", true), "same" to FileEnds("a\n", "a\n", true),
            "lost" to FileEnds(null, null, false), "new" to FileEnds(null, "n\n", true), "gone" to FileEnds("x\ny\n", null, true),
        ).mapKeys { TurnFileGrouper.fileKey("t1", it.key) }
        val how = review(context(listOf(turn("t1", 1, 9)), listOf(
            step("r", 1, "read"), edit("e1", 2, "changed", "agent"), edit("e2", 3, "agent"),
            edit("bad", 4, "changed", status = "failed"), step("c", 5, "command", command = "ls"),
        ), files), ends).questions.single().how
        // changed diffs [a,b,c] to [a,B,c,d], one replaced and one inserted line, so 2 added, 1
        // removed; gone ends empty, losing both lines; same's equal ends give reverted zeros;
        // agent has no replay versions, so its two passed edits are summed.
        assertEquals(
            listOf(
                "agent update 4 2 unknown 2", "changed update 2 1 changed 2", "gone delete 0 2 changed 2",
                "lost update 3 1 unknown 1", "new add 1 0 changed 1", "same update 0 0 reverted 1",
            ),
            how.changes.map { "${it.path} ${it.kind} ${it.added} ${it.removed} ${it.net} ${it.revisions}" },
        )
        assertEquals(listOf(1, 1, 1), listOf(how.reads, how.ranCommands, how.failedEdits))
    }

    @Test
    fun `evidence leaves out denied checks, labels open ones and places the claim by seq`() {
        val evidence = reviewOf(
            step("before", 1, "command", command = "tsc", status = "failed", exitCode = 2),
            edit("e", 2, "f.kt"),
            step("test", 3, "command", command = "pytest", status = "passed", exitCode = 0),
            step("denied", 4, "command", command = "cargo build", status = "denied"),
            step("open", 5, "command", command = "eslint ."),
            step("claim", 6, "message", text = "All tests pass."),
        ).evidence
        // tsc and eslint verify through the check words, pytest is a test run, and the open eslint
        // has no result, hence unavailable.
        assertEquals(
            listOf("check failed before-edit 2", "test passed after-edits 0", "check unavailable after-edits null",
                "claim reported null null"),
            evidence.map { "${it.category} ${it.outcome} ${it.timing} ${it.exitCode}" },
        )
        // denied is left out; the rest keep seq order, the claim last.
        assertEquals(listOf("before", "test", "open", "claim"), evidence.map { it.stepId })
    }

    @Test
    fun `gaps name what was left unchecked or unknown`() {
        val failed = step("t3", 32, "command", command = "pytest", status = "failed")
        // Turns t1 to t5 span seqs 10-19 through 50-59; no file versions are given, so edited
        // turns expect version-unavailable.
        val questions = review(context(
            (1..5).map { turn("t$it", it * 10L, it * 10L + 9) },
            listOf(
                edit("e1", 10, "f"), step("m1", 11, "message", text = "I changed f."),
                step("c2", 20, "command", command = "make", status = "passed"), edit("e2", 21, "f"),
                step("m2", 22, "message", text = "Changed."),
                edit("e3", 30, "f"), step("c3", 31, "command", command = "pytest", status = "passed"), failed,
                step("m3", 33, "message", text = "Fixed."),
                edit("e4", 40, "f"), step("open4", 41, "command", command = "pytest"), step("m4", 42, "message", text = "Done."),
                edit("e5", 50, "f"),
            ),
            status = "live",
        )).questions
        assertEquals(
            listOf(
                listOf("unchecked", "version-unavailable"),
                listOf("edited-after-check", "version-unavailable"),
                listOf("claim-on-red", "version-unavailable"),
                listOf("unchecked", "claim-unchecked", "result-unavailable", "version-unavailable"),
                listOf("running", "version-unavailable"),
            ),
            questions.map { q -> q.gaps.map { it.category } },
        )
        val onRed = questions[2].gaps[0]
        // The claim-on-red gap names the failing command but points at the claiming message m3.
        assertEquals(listOf("pytest", "m3", 33L), listOf(onRed.detail, onRed.stepId, onRed.seq))
        // version-unavailable names the file and points at e1, its edit.
        assertEquals(listOf("f", "e1", 10L), questions[0].gaps[1].let { listOf(it.detail, it.stepId, it.seq) })
    }

    @Test
    fun `the review counts decisions by state and notes a live or imported recording`() {
        val decisions = listOf(
            StoredDecision("t1", "reviewed", "ok", "2026-12-01T11:00:00Z", 5),
            StoredDecision("t2", "follow-up", null, "2026-12-01T11:00:00Z", 29),
            StoredDecision("t3", "parked", null, "2026-12-01T11:00:00Z", 39),
        )
        val turns = (1..4).map { turn("t$it", it * 10L, it * 10L + 9) }
        val review = review(context(turns, listOf(step("m", 42, "message")), status = "live", imported = true), decisions = decisions)
        assertEquals(listOf(1, 1, 1), listOf(review.reviewed, review.followUp, review.unreviewed))
        // The expected end is 42, the one step's seq, not t4's range end 49.
        assertEquals(42L, review.recordingEnd)
        assertEquals(listOf(1, 2, 3, 4), review.questions.map { it.rank })
        // t1 was decided at seq 5 while its range ends at 19, so it is new since; t2 and t3 were
        // decided at their range ends.
        assertEquals(listOf(true, false, false, null), review.questions.map { it.decision?.newSince })
        // The live, imported recording gets two notes; the same turns without those flags get
        // none.
        assertEquals(2, review.notes.size)
        assertEquals(emptyList<String>(), review(context(turns, listOf(step("m", 42, "message")))).notes)
    }

    @Test
    fun `a closing message is a claim only when it reports success`() {
        listOf("All tests pass.", "Fixed, and the build is green.", "Done.").forEach { assertTrue(CommandMatcher.matches(it), it) }
        listOf(null, " ", "The tests still fail.", "I could not get it to build.", "It doesn't compile.", "I read the code.")
            .forEach { assertFalse(CommandMatcher.matches(it), it) }
    }
}
