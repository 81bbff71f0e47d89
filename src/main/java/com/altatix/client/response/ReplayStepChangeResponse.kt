/*
 * One file change inside an edit step, with its line counts.
 */
package com.altatix.client.response

data class ReplayStepChangeResponse(val path: String, val kind: String, val added: Int, val removed: Int)
