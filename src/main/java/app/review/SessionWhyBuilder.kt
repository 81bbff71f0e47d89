/*
 * Explains why a turn happened by quoting the user and the agent. The first non-blank prompt
 * becomes the initial request, and the turn's own prompt is used when no prompt step has text.
 * Later prompts become corrections.
 */
package app.review

import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.StepKind
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.SessionQuoteResponse
import com.altatix.client.response.SessionWhyResponse

object SessionWhyBuilder {

    fun buildWhy(turn: TurnFacts): SessionWhyResponse {
        // Prompts keep step order, so the corrections keep the order they were written in.
        val prompts = turn.steps.filter {
            it.kind == StepKind.PROMPT && !it.step.item.text.isNullOrBlank()
        }
        val initial = prompts.firstOrNull()?.let {
            // The non-null assertion relies on the filter above, which dropped steps whose text is
            // null or blank.
            SessionQuoteResponse(it.step.item.text!!, it.id, it.seq)
        } ?: SessionQuoteResponse(turn.turn.prompt, turn.turn.id, turn.turn.firstSeq)
        val corrections = prompts.drop(1).map {
            SessionQuoteResponse(it.step.item.text!!, it.id, it.seq)
        }

        // Only an edit with outcome PASSED counts; without one, reason stays null.
        val firstEdit = turn.steps.firstOrNull {
            it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED
        }
        // The last non-blank message written before the first passing edit.
        val reason = if (firstEdit == null) null else turn.steps
            .filter { it.index < firstEdit.index && it.kind == StepKind.MESSAGE && !it.step.item.text.isNullOrBlank() }
            .lastOrNull()
            ?.let { SessionQuoteResponse(it.step.item.text!!, it.id, it.seq) }

        return SessionWhyResponse(initial, corrections, reason)
    }
}
