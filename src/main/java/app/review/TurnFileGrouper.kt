package app.review

import com.altatix.client.response.ReplayFileVersionResponse

object TurnFileGrouper {
  /**
   * Sorting before grouping keeps each turn's versions in seq order.
   */
  fun groupFilesByTurn(context: ReplayContext): Map<String, List<ReplayFileVersionResponse>> =
    context.detail.files.sortedBy { it.seq }.groupBy { file ->
      // Files without a step, or whose step has no known turn, fall back to
      // the turn found at the file's seq, and to "" when there is none.
      file.stepId?.let { context.stepFacts[it]?.step?.item?.turnId }
        ?: context.turnAt(file.seq)?.turn?.id
        ?: ""
    }

  /**
   * A NUL separator keeps keys distinct unless a turn id or path itself contains NUL.
   */
  fun fileKey(turnId: String, path: String): String = "$turnId\u0000$path"
}
