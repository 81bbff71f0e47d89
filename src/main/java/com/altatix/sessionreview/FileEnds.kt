package com.altatix.sessionreview

/** Reconstructed before/after content for one edited path. */
data class FileEnds(
    val before: String?,
    val after: String?,
    /** false when the endpoints were not reconstructed — falls back to raw sums. */
    val known: Boolean,
)
