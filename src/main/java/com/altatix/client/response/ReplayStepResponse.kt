/*
 * One recorded step; seq orders steps within a session.
 */
package com.altatix.client.response

data class ReplayStepResponse(val id: String, val seq: Long, val item: ReplayStepItemResponse)
