package com.altatix.agentscore.facts

import com.altatix.client.response.ReplayTurnResponse

/** A turn with its steps in seq order; ended is false only for the last turn of a live recording. */
class TurnFacts(val turn: ReplayTurnResponse, val steps: List<StepFacts>, val ended: Boolean) {
    private val passedEdits = steps.filter { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }

    /** The last edit that passed. */
    val lastEdit: StepFacts? = passedEdits.lastOrNull()

    /** Whether a passed edit changed at least one file. */
    val changedCode: Boolean = passedEdits.any { it.step.item.changes.isNotEmpty() }

    private val checked = steps.filter { it.verifies && (it.outcome == Outcome.PASSED || it.outcome == Outcome.FAILED) }

    /** The checks with a result after lastEdit. */
    val verifiedAfter: List<StepFacts> = checked.filter { it.index > (lastEdit?.index ?: -1) }
    val lastVerify: StepFacts? = checked.lastOrNull()

    /** In an ended turn, its last step when that is a message. */
    val closing: StepFacts? = steps.lastOrNull()?.takeIf { ended && it.kind == StepKind.MESSAGE }
}
