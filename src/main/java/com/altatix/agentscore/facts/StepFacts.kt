package com.altatix.agentscore.facts

import com.altatix.client.response.ReplayStepResponse

/** What one step did; index is its place among the session's steps in seq order. */
class StepFacts(val step: ReplayStepResponse, val index: Int) {
    val id: String get() = step.id
    val seq: Long get() = step.seq
    val kind: StepKind? = StepKind.of(step.item)
    val outcome: Outcome = Outcome.of(step.item.status)

    /** A command line, trimmed, with runs of spaces made one; null for steps that run none. */
    val commandKey: String? =
        if (kind == StepKind.COMMAND || kind == StepKind.TEST_RUN) step.item.command?.trim()?.replace(spaces, " ") else null

    /** Whether the step tests, builds, compiles, lints or type-checks the code. */
    val verifies: Boolean = kind == StepKind.TEST_RUN || (kind == StepKind.COMMAND && check.containsMatchIn(commandKey.orEmpty()))

    private companion object {
        val spaces = Regex(" +")
        val check = Regex("""\b(build|compile|package|verify|check|lint|eslint|ruff|flake8|pylint|clippy|vet|tsc|mypy|pyright|javac|kotlinc|gcc|make)\b""")
    }
}
