// A stand-in for the replay server, which is not in this repo: it serves ReplayApiClient's routes
// from recorded sessions loaded from a JSON file, keeping new decisions in memory.
package stubs

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.client.request.SessionReviewDecideRequest
import com.altatix.client.response.ReplayDetailResponse
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStepPageResponse
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.ReplayTurnResponse
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant

/** A file's version with its texts. */
data class RecordedFile(val version: ReplayFileVersionResponse, val text: ReplayFileResponse)

/** What the server holds of one session. */
data class RecordedSession(
    val recording: ReplayRecordingResponse,
    val turns: List<ReplayTurnResponse>,
    val steps: List<ReplayStepResponse>,
    val files: List<RecordedFile>,
    val lastSeq: Long,
    val decisions: MutableList<StoredDecision> = mutableListOf(),
)

class ReplayServer(private val sessions: Map<String, RecordedSession>) {
    private val json = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/sessions/") { exchange -> exchange.use { answer(it) } }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/sessions/").split("/")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        val session = sessions[parts[0]]
        val body: Any? = when (parts.getOrNull(1)) {
            null -> session?.let { ReplayDetailResponse(it.recording, it.turns, it.files.map { f -> f.version }, it.lastSeq) }
            "steps" -> session?.let {
                val after = it.steps.sortedBy { s -> s.seq }.filter { s -> s.seq > query.getValue("cursor").toLong() }
                val page = after.take(query.getValue("limit").toInt())
                ReplayStepPageResponse(page, page.lastOrNull()?.seq?.takeIf { page.size < after.size })
            }
            "file" -> session?.files?.firstOrNull {
                it.version.path == query["path"] && it.version.seq == query.getValue("seq").toLong()
            }?.text
            "decisions" -> if (exchange.requestMethod == "POST") session?.let { decide(it, exchange) } else session?.decisions
            else -> null
        }
        val bytes = (if (body == null) "not found" else json.writeValueAsString(body)).toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decide(session: RecordedSession, exchange: HttpExchange): StoredDecision? {
        val request = json.readValue<SessionReviewDecideRequest>(exchange.requestBody)
        val turn = session.turns.firstOrNull { it.id == request.turnId } ?: return null
        val decision = StoredDecision(turn.id, request.state, request.note, Instant.now().toString(), turn.lastSeq)
        session.decisions.removeIf { it.turnId == turn.id }
        session.decisions += decision
        return decision
    }

    companion object {
        /** Loads a data file: an object of recorded sessions by session id. */
        fun load(file: File) = ReplayServer(jacksonObjectMapper().readValue(file))
    }
}
