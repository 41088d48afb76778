/*
 * Selects the tasks one view shows from the task list top. Project and tag views keep active tasks
 * matching the view id; the tag view resolves the match through the link table. Among the smart
 * lists, the inbox keeps active tasks with no project or the inbox project. TODAY and NEXT7 keep
 * active tasks that repository.dueBefore places before a cutoff from repository.endOfDay, sorted
 * by repository.byDueThenSort. COMPLETED keeps done tasks, newest first.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View

/** Tasks shown in one view (STATUS_ACTIVE is open, STATUS_DONE is completed). */
internal fun tasksForView(
    view: View,
    repository: TaskRepository,
    top: List<TaskEntity>,
    links: List<TaskTagEntity>,
    inboxProject: ProjectEntity?,
): List<TaskEntity> =
    when (view) {
        is View.Project -> top.filter { it.projectId == view.id && it.status == STATUS_ACTIVE }
        is View.Tag -> {
            // The set drops duplicate links to the same task and gives a cheap membership test for
            // each task in top.
            val taskIds = links.filter { it.tagId == view.id }.map { it.taskId }.toSet()
            top.filter { it.id in taskIds && it.status == STATUS_ACTIVE }
        }
        is View.Smart ->
            when (view.id) {
                // When inboxProject is null, inboxProject?.id is null, so only tasks with no
                // project match.
                SmartList.INBOX -> top.filter { it.status == STATUS_ACTIVE && (it.projectId == null || it.projectId == inboxProject?.id) }
                SmartList.TODAY -> {
                    val cutoff = repository.endOfDay(0L)
                    top.filter { it.status == STATUS_ACTIVE && repository.dueBefore(it, cutoff) }
                        .sortedWith(repository.byDueThenSort)
                }
                SmartList.NEXT7 -> {
                    val cutoff = repository.endOfDay(7L)
                    top.filter { it.status == STATUS_ACTIVE && repository.dueBefore(it, cutoff) }
                        .sortedWith(repository.byDueThenSort)
                }
                // This covers completed tasks across all projects and tags, unlike the other
                // views, which keep only STATUS_ACTIVE.
                SmartList.COMPLETED -> top.filter { it.status == STATUS_DONE }
                    .sortedWith(CompletedAtDescending())
            }
    }
