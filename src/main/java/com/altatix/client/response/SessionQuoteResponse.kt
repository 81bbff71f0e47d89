/*
 * A quoted text plus the id and seq of where it came from.
 */
package com.altatix.client.response

data class SessionQuoteResponse(val text: String, val stepId: String, val seq: Long)
