/*
 * A recording's state; status "live" leaves its last turn not ended.
 */
package com.altatix.client.response

data class ReplayRecordingResponse(val status: String, val imported: Boolean)
