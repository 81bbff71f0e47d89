// Prints the review of one recorded session, served by the replay server's stand-in:
// ReviewSession DATA_FILE SESSION_ID [TURN_ID STATE [NOTE]] decides on the turn first.
import app.review.ReplayApiClient
import app.review.SessionReviewer
import com.altatix.client.request.SessionReviewDecideRequest
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.runBlocking
import stubs.ReplayServer
import java.io.File

fun main(args: Array<String>) {
    val server = ReplayServer.load(File(args[0])).start()
    try {
        val reviewer = SessionReviewer(ReplayApiClient(server.url))
        val review = runBlocking {
            if (args.size < 4) reviewer.buildSessionReview(args[1])
            else reviewer.decideSessionReview(SessionReviewDecideRequest(args[1], args[2], args[3], args.getOrNull(4)))
        }
        println(jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(review))
    } finally {
        server.stop()
    }
}
