/*
 * Builds a session review from replay data: detail, every step page and recorded decisions feed a
 * ReplayContext, then each turn's file versions are reduced to the text at each path's first and
 * last version. Those ends, keyed by TurnFileGrouper.fileKey, go with the context and decisions to
 * the builder. Deciding records the decision first, then rebuilds the whole review.
 */
package app.review

import com.altatix.agentscore.ScoreInput
import com.altatix.client.request.SessionReviewDecideRequest
import com.altatix.client.response.ReplayStepResponse
import com.altatix.client.response.SessionReviewResponse
import com.altatix.sessionreview.FileEnds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class SessionReviewer(
  private val client: ReplayApiClient,
  private val builder: SessionReviewBuilder = SessionReviewBuilder()
) {
  suspend fun buildSessionReview(sessionId: String): SessionReviewResponse {
    val detail = client.getReplayDetail(sessionId)
    val steps = fetchAllSteps(sessionId)
    val decisions = client.listReviewDecisions(sessionId)
    val input = ScoreInput(detail.recording, detail.turns, steps, detail.files, emptyList(), detail.lastSeq)
    // Runs context construction on the Default dispatcher, where cancellation interrupts it.
    val context = runInterruptible(Dispatchers.Default) {
      ReplayContext(input)
    }
    val fileEnds = HashMap<String, FileEnds>()
    TurnFileGrouper.groupFilesByTurn(context).forEach { (turnId, files) ->
      files.groupBy { it.path }.forEach { (path, versions) ->
        val first = versions.first()
        val last = versions.last()
        // If either end is unknown, the entry carries no texts and false, and nothing is fetched.
        if (first.beforeUnknown || last.afterUnknown) {
          fileEnds[TurnFileGrouper.fileKey(turnId, path)] = FileEnds(null, null, false)
        } else {
          val firstText = client.getReplayFile(sessionId, path, first.seq)
          // A path changed once in the turn has equal first and last seq, so one fetch serves both
          // ends.
          val lastText = if (last.seq == first.seq) {
            firstText
          } else {
            client.getReplayFile(sessionId, path, last.seq)
          }
          // The end text is null after a delete, and the flag needs both fetches kept and neither
          // now.
          fileEnds[TurnFileGrouper.fileKey(turnId, path)] = FileEnds(
            firstText.before,
            if (last.kind == "delete") null else lastText.text,
            firstText.kept && lastText.kept && !firstText.now && !lastText.now
          )
        }
      }
    }
    return runInterruptible(Dispatchers.Default) {
      builder.buildReview(context, fileEnds, decisions)
    }
  }

  suspend fun decideSessionReview(request: SessionReviewDecideRequest): SessionReviewResponse {
    client.decideTurnReview(request.id, request.turnId, request.state, request.note)
    return buildSessionReview(request.id)
  }

  private suspend fun fetchAllSteps(sessionId: String): List<ReplayStepResponse> {
    val all = mutableListOf<ReplayStepResponse>()
    var cursor = 0L
    while (true) {
      val page = client.getReplaySteps(sessionId, cursor = cursor, limit = 500)
      all += page.steps
      // Pages of up to 500 steps are requested from cursor 0 until a page returns no next cursor.
      cursor = page.next ?: break
    }
    return all
  }
}
