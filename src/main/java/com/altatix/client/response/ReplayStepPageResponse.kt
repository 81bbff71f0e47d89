package com.altatix.client.response

/** next is the cursor of the next page, null on the last one. */
data class ReplayStepPageResponse(val steps: List<ReplayStepResponse>, val next: Long?)
