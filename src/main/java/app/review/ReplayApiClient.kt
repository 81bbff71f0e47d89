/*
 * Wraps the replay server's routes as suspend calls: each public method builds a route suffix for
 * call, which sends GET, or POST when given a body, suspends on the reply, rejects non-2xx
 * statuses and parses the JSON into the caller's return type.
 */
package app.review

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.client.request.SessionReviewDecideRequest
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayStepPageResponse
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.future.await
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The replay server's HTTP API; every route is under /sessions/{id}. */
class ReplayApiClient(private val baseUrl: String) {
    private val http = HttpClient.newHttpClient()
    private val json = jacksonObjectMapper()

    suspend fun getReplayDetail(sessionId: String): ReplayDetailResponse = call(sessionId, "")

    /** The steps after cursor, at most limit of them. */
    suspend fun getReplaySteps(sessionId: String, cursor: Long, limit: Int): ReplayStepPageResponse =
        call(sessionId, "/steps?cursor=$cursor&limit=$limit")

    /** The file's text before and after its version at seq. */
    suspend fun getReplayFile(sessionId: String, path: String, seq: Long): ReplayFileResponse =
        call(sessionId, "/file?path=${encode(path)}&seq=$seq")

    suspend fun listReviewDecisions(sessionId: String): List<StoredDecision> = call(sessionId, "/decisions")

    /**
     * Posts to the same /decisions route that listReviewDecisions reads, repeating sessionId
     * inside the body as its id.
     */
    suspend fun decideTurnReview(sessionId: String, turnId: String, state: String, note: String?): StoredDecision =
        call(sessionId, "/decisions", SessionReviewDecideRequest(sessionId, turnId, state, note))

    /**
     * T is reified so readValue can take each caller's return type, which requires call to be
     * inline.
     */
    private suspend inline fun <reified T> call(sessionId: String, route: String, body: Any? = null): T {
        val request = HttpRequest.newBuilder(URI("$baseUrl/sessions/${encode(sessionId)}$route"))
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(body)))
        val response = http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).await()
        // Statuses outside 200..299 throw IllegalStateException with the code and body instead of
        // parsing an error body as T.
        check(response.statusCode() in 200..299) { "replay server answered ${response.statusCode()}: ${response.body()}" }
        return json.readValue(response.body())
    }

    /**
     * URLEncoder writes spaces as "+", the form-data convention, so they are rewritten to "%20":
     * "a b/c" gives "a%20b%2Fc".
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
