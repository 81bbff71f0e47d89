/*
 * Builds the change summary for one turn. Replay file versions are grouped by path and each path
 * is summarized, preferring a diff of the file's start and end text. Edit steps that touch paths
 * with no replay versions then add entries built only from their own line counts. The merged list
 * is sorted by path and returned with counts of reads, commands and failed edits.
 */
package app.review

import com.altatix.agentscore.facts.Outcome
import com.altatix.agentscore.facts.StepKind
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.ReplayFileVersionResponse
import com.altatix.client.response.SessionFileChangeResponse
import com.altatix.client.response.SessionHowResponse
import com.altatix.sessionreview.FileEnds
import com.github.difflib.DiffUtils

internal object SessionHowBuilder {
    fun summarize(
        turn: TurnFacts,
        replayFiles: List<ReplayFileVersionResponse>,
        endsByFileKey: Map<String, FileEnds>,
    ): SessionHowResponse {
        // A LinkedHashMap keeps each path's versions in input order, so first and last in
        // summarizeFile are the earliest and latest versions.
        val versionsByPath = LinkedHashMap<String, MutableList<ReplayFileVersionResponse>>()
        for (response in replayFiles) versionsByPath.getOrPut(response.path) { mutableListOf() }.add(response)

        val fileChanges = versionsByPath.map { (path, versions) ->
            summarizeFile(path, versions, endsByFileKey[TurnFileGrouper.fileKey(turn.turn.id, path)])
        }
        // Paths already summarized from replay versions are excluded below, so a file is never
        // listed twice.
        val claimedPaths = fileChanges.map { it.path }.toSet()

        val agentChanges = turn.steps
            .filter { it.kind == StepKind.EDIT && it.outcome == Outcome.PASSED }
            .flatMap { step -> step.step.item.changes.map { change -> step to change } }
            .filterNot { (_, change) -> change.path in claimedPaths }
            .groupBy { (_, change) -> change.path }
            .map { (path, pairs) ->
                val (step, change) = pairs.last()
                SessionFileChangeResponse(
                    path = path,
                    kind = change.kind,
                    added = pairs.sumOf { (_, it) -> it.added },
                    removed = pairs.sumOf { (_, it) -> it.removed },
                    net = "unknown",
                    revisions = pairs.size,
                    seq = step.seq,
                    stepId = step.id,
                )
            }

        val changes = (fileChanges + agentChanges).sortedBy { it.path }
        return SessionHowResponse(
            changes = changes,
            reads = turn.steps.count { it.kind == StepKind.READ },
            ranCommands = turn.steps.count { it.kind == StepKind.COMMAND },
            failedEdits = turn.steps.count { it.kind == StepKind.EDIT && it.outcome == Outcome.FAILED },
        )
    }

    private fun summarizeFile(
        path: String,
        versions: List<ReplayFileVersionResponse>,
        ends: FileEnds?,
    ): SessionFileChangeResponse {
        val first = versions.first()
        val last = versions.last()
        // An add followed by an update gives add, and an update followed by a delete gives delete.
        // An add followed by a delete, or an update followed by an update, gives update.
        val changeKind = when {
            first.kind == "add" && last.kind != "delete" -> "add"
            first.kind != "add" && last.kind == "delete" -> "delete"
            else -> "update"
        }
        if (ends != null && ends.known) {
            // Equal start and end text means the edits cancelled out, so the file is reported as
            // reverted with zero lines.
            if (ends.before == ends.after) {
                return SessionFileChangeResponse(
                    path = path,
                    kind = changeKind,
                    net = "reverted",
                    revisions = versions.size,
                    added = 0,
                    removed = 0,
                    seq = last.seq,
                    stepId = last.stepId,
                )
            }
            val (added, removed) = countChangedLines(ends.before, ends.after)
            return SessionFileChangeResponse(
                path = path,
                kind = changeKind,
                net = "changed",
                revisions = versions.size,
                added = added,
                removed = removed,
                seq = last.seq,
                stepId = last.stepId,
            )
        }
        // Without both file ends, fall back to the per-version line counts.
        return SessionFileChangeResponse(
            path = path,
            kind = changeKind,
            net = "unknown",
            revisions = versions.size,
            added = versions.sumOf { it.added },
            removed = versions.sumOf { it.removed },
            seq = last.seq,
            stepId = last.stepId,
        )
    }

    private fun countChangedLines(before: String?, after: String?): Pair<Int, Int> {
        val patch = DiffUtils.diff(splitLines(before), splitLines(after))
        // Each delta counts its target lines as added and its source lines as removed, so
        // replacing 2 lines with 3 counts 3 added and 2 removed.
        val added = patch.deltas.sumOf { delta -> delta.target.lines.size }
        val removed = patch.deltas.sumOf { delta -> delta.source.lines.size }
        return added to removed
    }

    private fun splitLines(text: String?): List<String> {
        // Null and empty text both become no lines, so creating or deleting a file counts every
        // line of the other side.
        if (text.isNullOrEmpty()) return emptyList()
        // Dropping one trailing newline avoids a final empty entry: "a\nb\n" gives [a, b].
        return text.removeSuffix("\n").split('\n')
    }
}
