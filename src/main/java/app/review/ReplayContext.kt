package app.review

import com.altatix.agentscore.ScoreInput
import com.altatix.agentscore.facts.StepFacts
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.ReplayTurnResponse

/** The facts of one session, worked out once from its input. */
class ReplayContext(input: ScoreInput) {
    val detail: ScoreInput = input

    /** Facts by step id. */
    val stepFacts: Map<String, StepFacts> =
        input.steps.sortedBy { it.seq }.mapIndexed { index, step -> StepFacts(step, index) }.associateBy { it.id }

    private val turns: List<TurnFacts>

    init {
        val known = input.turns.associateBy { it.id }
        // A step belongs to the turn its item names, else to the turn whose seq range holds it.
        val stepsByTurn = stepFacts.values.groupBy { facts ->
            (known[facts.step.item.turnId] ?: input.turns.firstOrNull { it.holds(facts.seq) })?.id
        }
        turns = input.turns.mapIndexed { index, turn ->
            val ended = !(input.recording.status == "live" && index == input.turns.lastIndex)
            TurnFacts(turn, stepsByTurn[turn.id].orEmpty(), ended)
        }
    }

    fun session(): ScoreInput = detail

    fun turns(): List<TurnFacts> = turns

    /** The turn whose firstSeq..lastSeq holds seq. */
    fun turnAt(seq: Long): TurnFacts? = turns.firstOrNull { it.turn.holds(seq) }

    private fun ReplayTurnResponse.holds(seq: Long) = seq in firstSeq..lastSeq
}
