/*
 * Builds the calendar items that fall between from and to, sorted by time, from a list of tasks
 * and their completion records. A recurring task with a due time is expanded into occurrences
 * keyed "taskId@epochMillis", and a one-off task appears once, keyed by its id, if it is due
 * inside the window. Completion records mark matching occurrences done and add done occurrences
 * that the expansion did not produce.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.CompletionEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.data.repo.TaskRepository.CalendarItem
import cn.teltefen.skuld.lib.Recurrence
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant

class TaskRepositoryCalendarItems(
    private val from: Instant,
    private val to: Instant,
    private val repo: TaskRepository,
) {
    fun calendarItems(tasks: List<TaskEntity>, completions: List<CompletionEntity>): List<CalendarItem> {
        val out = ArrayList<CalendarItem>()
        // Completion keys are built in the same "taskId@epochMillis" form as occurrence keys, so a
        // set lookup links the two. Completions whose occurrenceAt cannot be parsed are dropped.
        val done = completions
            .mapNotNull { c -> SyncClock.parseOrNull(c.occurrenceAt)?.let { "${c.taskId}@${it.toEpochMilli()}" } }
            .toSet()
        for (t in tasks) {
            val due = SyncClock.parseOrNull(t.dueAt)
            if (t.rrule.isNotEmpty() && due != null) {
                for (at in Recurrence.occurrencesBetween(t.rrule, due, from, to, repo.zone)) {
                    val key = "${t.id}@${at.toEpochMilli()}"
                    // An occurrence counts as generated unless it is exactly the series' own due
                    // instant.
                    out += CalendarItem(key, t, at, generated = at != due, done = key in done)
                }
            } else if (due != null && due >= from && due <= to) {
                out += CalendarItem(t.id, t, due, generated = false, done = t.status == STATUS_DONE)
            }
        }
        // Completed occurrences that the recurrence expansion above did not produce.
        val seen = out.mapTo(HashSet()) { it.key }
        val byId = tasks.associateBy { it.id }
        for (c in completions) {
            val at = SyncClock.parseOrNull(c.occurrenceAt) ?: continue
            if (at < from || at > to) continue
            val key = "${c.taskId}@${at.toEpochMilli()}"
            if (seen.add(key)) {
                // seen.add also rejects duplicate completions for the same occurrence. A
                // completion whose task is not in tasks adds nothing.
                out += CalendarItem(key, byId[c.taskId] ?: continue, at, generated = true, done = true)
            }
        }
        return out.sortedBy { it.at }
    }

}
