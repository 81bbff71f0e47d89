package com.altatix.client.response

/**
 * A file's text before and after one version. kept: the recorder kept that text; now: the text is the
 * file's current one, not the kept one.
 */
data class ReplayFileResponse(val before: String?, val text: String?, val kept: Boolean, val now: Boolean)
