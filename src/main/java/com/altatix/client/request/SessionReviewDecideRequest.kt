package com.altatix.client.request

/** id is the session's. */
data class SessionReviewDecideRequest(val id: String, val turnId: String, val state: String, val note: String?)
