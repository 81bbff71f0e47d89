/*
 * Maps a step's recorded status text to an outcome; null or any unrecognised status becomes OPEN.
 */
package com.altatix.agentscore.facts

enum class Outcome {
    PASSED, FAILED, DENIED,
    /** No result was recorded. */
    OPEN;

    companion object {
        fun of(status: String?): Outcome = when (status) {
            "passed" -> PASSED
            "failed" -> FAILED
            "denied" -> DENIED
            else -> OPEN
        }
    }
}
