/*
 * Classifies a step item by its type string, giving null for types it does not know.
 */
package com.altatix.agentscore.facts

import com.altatix.client.response.ReplayStepItemResponse

enum class StepKind {
    PROMPT, MESSAGE, READ, EDIT, COMMAND, TEST_RUN;

    companion object {
        // A test runner, or a build tool's test goal.
        private val testRun =
            Regex("""\b(pytest|jest|vitest|mocha|rspec|phpunit|ctest|unittest)\b|\b(mvnw?|gradlew?|npm|yarn|pnpm|go|cargo|dotnet|make)\b.*\btest\b""")

        /**
         * A command is TEST_RUN when it names a test runner, or a build tool with "test" later:
         * "mvn -q test" is, "mvn package" is not.
         */
        fun of(item: ReplayStepItemResponse): StepKind? = when (item.type) {
            "prompt" -> PROMPT
            "message" -> MESSAGE
            "read" -> READ
            "edit" -> EDIT
            "command" -> if (testRun.containsMatchIn(item.command.orEmpty())) TEST_RUN else COMMAND
            else -> null
        }
    }
}
