/*
 * Turns one turn's replayed file versions and its agent steps into a per-file change summary plus
 * step counts. Replay versions are grouped by path and summarized through `summarizeFile`. That
 * uses the reconstructed before/after content when it is known, and otherwise sums the per-version
 * counts. Paths touched only by passed edit steps are added with raw sums and source "unknown".
 * Everything is merged and sorted by path.
 */
package app.sylevia

import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepKind
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.SessionFileChangeResponse
import com.altatix.client.response.SessionHowResponse
import com.altatix.sessionreview.FileEnds
import com.github.difflib.DiffUtils
import java.util.Comparator

object SessionHowAssembler {

  fun buildSessionHow(
      turnFacts: TurnFacts,
      replayFiles: List<ReplayFileVersionResponse>,
      endsByFileKey: Map<String, FileEnds>,
  ): SessionHowResponse {
    // `groupBy` keeps the original list order inside each path, so "first" and "last" in
    // `summarizeFile` mean first and last in `replayFiles` order.
    val replayChanges = replayFiles.groupBy { it.path }.map { (path, versions) ->
      summarizeFile(path, versions, endsByFileKey[TurnFileKeys.of(turnFacts.turn.id, path)])
    }
    val replayPaths = replayChanges.map { it.path }.toSet()

    // Paths edited by passed agent steps that the replay did not record.
    val agentOnly = turnFacts.steps
        .filter { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }
        .flatMap { facts -> facts.step.item.changes.map { facts to it } }
        .filterNot { (_, change) -> change.path in replayPaths }
        .groupBy { it.second.path }
        .map { (path, entries) ->
          val (facts, change) = entries.last()
          SessionFileChangeResponse(
              path = path,
              operation = change.kind,
              added = entries.sumOf { it.second.added },
              removed = entries.sumOf { it.second.removed },
              changeSource = "unknown",
              versionsInTurn = entries.size,
              latestStepSeq = facts.seq,
              latestStepId = facts.id,
          )
        }

    // Replay and agent-only paths never overlap, because agent paths already in `replayPaths` were
    // filtered out.
    val files = (replayChanges + agentOnly).sortedWith(FileChangePathComparator())
    return SessionHowResponse(
        files = files,
        readStepCount = turnFacts.steps.count { it.kind == StepKind.READ },
        commandStepCount = turnFacts.steps.count { it.kind == StepKind.COMMAND },
        failedEditCount = turnFacts.steps.count {
          it.kind == StepKind.EDIT && it.outcome == Outcome.FAILED
        },
    )
  }

  private fun summarizeFile(
      path: String,
      versions: List<ReplayFileVersionResponse>,
      ends: FileEnds?,
  ): SessionFileChangeResponse {
    val first = versions.first()
    val last = versions.last()
    // An add followed by a later delete nets to "update", as does anything else; for example, add
    // then update gives "add", and update then delete gives "delete".
    val operation = when {
      first.kind == "add" && last.kind != "delete" -> "add"
      first.kind != "add" && last.kind == "delete" -> "delete"
      else -> "update"
    }
    if (ends != null && ends.known) {
      if (ends.before == ends.after) {
        // The turn ended where it started — honest zero, not the
        // sum of the transient edits.
        return SessionFileChangeResponse(
            path = path,
            operation = operation,
            added = 0,
            removed = 0,
            changeSource = "reverted",
            versionsInTurn = versions.size,
            latestStepSeq = last.seq,
            latestStepId = last.stepId,
        )
      }
      // A differing before/after pair is counted by a line diff, replacing the summed transient
      // edits.
      val (added, removed) = countLineChanges(ends.before, ends.after)
      return SessionFileChangeResponse(
          path = path,
          operation = operation,
          added = added,
          removed = removed,
          changeSource = "changed",
          versionsInTurn = versions.size,
          latestStepSeq = last.seq,
          latestStepId = last.stepId,
      )
    }
    // Endpoints are missing or not reconstructed, so the per-version added/removed counts are
    // summed.
    return SessionFileChangeResponse(
        path = path,
        operation = operation,
        added = versions.sumOf { it.added },
        removed = versions.sumOf { it.removed },
        changeSource = "unknown",
        versionsInTurn = versions.size,
        latestStepSeq = last.seq,
        latestStepId = last.stepId,
    )
  }

  private fun countLineChanges(before: String?, after: String?): Pair<Int, Int> {
    val patch = DiffUtils.diff(splitLines(before), splitLines(after))
    // A changed block counts on both sides: replacing 2 lines with 3 adds 3 and removes 2.
    return patch.deltas.sumOf { it.target.lines.size } to
        patch.deltas.sumOf { it.source.lines.size }
  }

  private fun splitLines(text: String?): List<String> =
      if (text.isNullOrEmpty()) emptyList() else text.removeSuffix("\n").split('\n')

  private class FileChangePathComparator : Comparator<SessionFileChangeResponse> {
    override fun compare(a: SessionFileChangeResponse, b: SessionFileChangeResponse): Int =
        compareValues(a.path, b.path)
  }
}
