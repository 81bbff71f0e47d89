/*
 * Assembles a session review from a replay context, stored file ends and stored decisions. Each
 * turn, in order, becomes a ranked question that combines why, how, evidence and gaps with any
 * decision recorded for that turn. Files are grouped per turn once and decisions are keyed by turn
 * id, so each turn looks both up by id. Session-level notes and totals of reviewed, follow-up and
 * unreviewed questions are added last.
 */
package app.review

import com.altatix.agentreplay.store.StoredDecision
import com.altatix.agentscore.facts.TurnFacts
import com.altatix.client.response.SessionDecisionResponse
import com.altatix.client.response.SessionQuestionResponse
import com.altatix.client.response.SessionReviewResponse
import com.altatix.sessionreview.FileEnds

class SessionReviewBuilder {

    fun buildReview(
        context: ReplayContext,
        fileEnds: Map<String, FileEnds>,
        decisions: List<StoredDecision>,
    ): SessionReviewResponse {
        val filesByTurn = TurnFileGrouper.groupFilesByTurn(context)
        // If two decisions share a turnId, associateBy keeps the later one in the list.
        val decisionsByTurn = decisions.associateBy { it.turnId }

        val questions = context.turns().mapIndexed { index, turn ->
            val id = turn.turn.id
            // The summary is computed before the response because gaps are derived from its
            // changes.
            val how = SessionHowBuilder.summarize(turn, filesByTurn[id].orEmpty(), fileEnds)
            // Rank is one-based in turn order, so the third turn gets rank 3.
            SessionQuestionResponse(
                id = id,
                rank = index + 1,
                where = turn.turn.where,
                at = turn.turn.at,
                ended = turn.ended,
                firstSeq = turn.turn.firstSeq,
                lastSeq = turn.turn.lastSeq,
                why = SessionWhyBuilder.buildWhy(turn),
                how = how,
                evidence = SessionEvidenceBuilder.collectEvidence(turn),
                gaps = SessionEvidenceBuilder.collectGaps(turn, how.changes),
                decision = decisionsByTurn[id]?.let {
                    // newSince is true when the turn has grown past the sequence the decision
                    // covered, for example lastSeq 40 against a reviewed lastSeq of 35.
                    SessionDecisionResponse(
                        state = it.state,
                        note = it.note,
                        at = it.updatedAt,
                        reviewedSeq = it.lastSeq,
                        newSince = turn.turn.lastSeq > it.lastSeq,
                    )
                },
            )
        }

        val recording = context.session().recording
        val notes = buildList {
            if (recording.imported)
                add("Imported from a log written before the app was watching: files changed by commands may be missing.")
            if (recording.status == "live")
                add("The session is still open. Read it again for its newest steps.")
        }

        // States are matched as exact strings, so a decision with any other state adds to none of
        // the three totals.
        return SessionReviewResponse(
            recording = recording,
            recordingEnd = context.session().lastSeq,
            questions = questions,
            reviewed = questions.count { it.decision?.state == "reviewed" },
            followUp = questions.count { it.decision?.state == "follow-up" },
            unreviewed = questions.count { it.decision == null },
            notes = notes,
        )
    }
}
