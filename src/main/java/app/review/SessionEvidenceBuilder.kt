/*
 * Turns one turn's step facts into two review lists. Evidence is the verifying steps plus any
 * closing claim, ordered by seq. Gaps are warnings about a turn still running, code left unchecked
 * after its last edit, a claim made over a failed or missing check, checks with no recorded
 * result, and file changes whose net effect is unknown. findClaim feeds both lists, so the claim
 * shown as evidence is the one the gap checks weigh.
 */
package app.review

import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.StepKind
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.SessionEvidenceResponse
import com.altatix.client.response.SessionFileChangeResponse
import com.altatix.client.response.SessionGapResponse

internal object SessionEvidenceBuilder {
    fun collectEvidence(turn: TurnFacts): List<SessionEvidenceResponse> {
        // Denied verifying steps are dropped; open ones stay and outcomeLabel marks them
        // unavailable.
        val evidence = turn.steps
            .filter { it.verifies && it.outcome != Outcome.DENIED }
            .map {
                SessionEvidenceResponse(
                    category = if (it.kind == StepKind.TEST_RUN) "test" else "check",
                    outcome = outcomeLabel(it),
                    detail = it.commandKey ?: it.step.item.title.orEmpty(),
                    exitCode = it.step.item.exitCode,
                    timing = timingLabel(turn, it),
                    stepId = it.id,
                    seq = it.seq,
                )
            }
        val claim = findClaim(turn)?.let {
            SessionEvidenceResponse(
                category = "claim",
                outcome = "reported",
                detail = it.step.item.text.orEmpty(),
                stepId = it.id,
                seq = it.seq,
            )
        }
        // Sorting by seq places the claim among the checks in step order; sortedBy is stable, so
        // equal seq values keep their list order.
        return (evidence + listOfNotNull(claim)).sortedBy { it.seq }
    }

    fun collectGaps(
        turn: TurnFacts,
        changes: List<SessionFileChangeResponse>,
    ): List<SessionGapResponse> {
        // Gaps are appended in a fixed order by category group and are not sorted by seq.
        val gaps = mutableListOf<SessionGapResponse>()

        if (!turn.ended) {
            gaps += SessionGapResponse(
                category = "running",
                message = "The agent is still working on this prompt.",
            )
        }

        val lastEdit = turn.lastEdit
        // True when some verifying step with a definite pass or fail ran before the last edit;
        // this picks between the two gap wordings below.
        val editedBeforeCheck = lastEdit != null && turn.steps.any { step ->
            step.verifies && step.index < lastEdit.index &&
                (step.outcome == Outcome.PASSED || step.outcome == Outcome.FAILED)
        }

        // Only ended turns are judged, so a running turn gets the running gap instead of an
        // unchecked one.
        if (turn.ended && lastEdit != null && turn.changedCode && turn.verifiedAfter.isEmpty()) {
            if (editedBeforeCheck) {
                gaps += SessionGapResponse(
                    category = "edited-after-check",
                    message = "The last check ran before this edit. Nothing checked the code after it.",
                    stepId = lastEdit.id,
                    seq = lastEdit.seq,
                )
            } else {
                gaps += SessionGapResponse(
                    category = "unchecked",
                    message = "Code changed and no test or check ran after it.",
                    stepId = lastEdit.id,
                    seq = lastEdit.seq,
                )
            }
        }

        val claim = findClaim(turn)
        if (claim != null) {
            val lastVerify = turn.lastVerify
            // A failed last check takes precedence over the unchecked-claim case, so a claim
            // yields at most one gap.
            if (lastVerify?.outcome == Outcome.FAILED) {
                gaps += SessionGapResponse(
                    category = "claim-on-red",
                    message = "The agent reported success after this check failed, and did not run it again:",
                    detail = lastVerify.commandKey,
                    stepId = claim.id,
                    seq = claim.seq,
                )
            } else if (turn.changedCode && turn.verifiedAfter.isEmpty()) {
                gaps += SessionGapResponse(
                    category = "claim-unchecked",
                    message = "The agent reported success with no test or check after its last edit.",
                    stepId = claim.id,
                    seq = claim.seq,
                )
            }
        }

        for (step in turn.steps.filter { it.verifies && it.outcome == Outcome.OPEN }) {
            gaps += SessionGapResponse(
                category = "result-unavailable",
                message = "No result was recorded for:",
                detail = step.commandKey ?: step.step.item.title,
                stepId = step.id,
                seq = step.seq,
            )
        }

        // Each change whose net is "unknown", as SessionHowBuilder sets when it has only per-edit
        // line counts, gets a gap at its recorded step.
        for (change in changes.filter { it.net == "unknown" }) {
            gaps += SessionGapResponse(
                category = "version-unavailable",
                message = "Its text was not kept, so the lines are the edits' own count:",
                detail = change.path,
                stepId = change.stepId,
                seq = change.seq,
            )
        }

        return gaps
    }

    private fun findClaim(turn: TurnFacts): StepFacts? {
        // The closing step is a claim only when CommandMatcher.matches accepts its text;
        // otherwise, or with no closing step, the result is null.
        return turn.closing?.takeIf { CommandMatcher.matches(it.step.item.text) }
    }

    private fun outcomeLabel(step: StepFacts): String = when (step.outcome) {
        Outcome.PASSED -> "passed"
        Outcome.FAILED -> "failed"
        else -> "unavailable"
    }

    /**
     * With the last edit at index 5, a step at 7 is after-edits and a step at 5 or below is
     * before-edit; a turn with no edit gives no-edits.
     */
    private fun timingLabel(turn: TurnFacts, step: StepFacts): String {
        val lastEdit = turn.lastEdit ?: return "no-edits"
        return if (step.index > lastEdit.index) "after-edits" else "before-edit"
    }
}
