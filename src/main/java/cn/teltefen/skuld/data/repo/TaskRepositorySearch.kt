/*
 * Filters and ranks tasks for a search. The query is parsed into text, tags and a priority. Rows
 * are then narrowed by status, project, due range and priority, and then to tasks linked to every
 * requested tag. Search.score drops some rows and orders the rest. With an empty query and default
 * filters the result is an empty list, not every task.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.lib.DueFilter
import cn.teltefen.skuld.lib.Filters
import cn.teltefen.skuld.lib.Search
import cn.teltefen.skuld.lib.StatusFilter

class TaskRepositorySearch(
    private val query: String,
    private val filters: Filters,
) {
    fun search(
        all: List<TaskEntity>,
        links: List<TaskTagEntity>,
        allTags: List<TagEntity>,
    ): List<TaskEntity> {
        val parsed = Search.parse(query)
        // For example, query "" with default Filters gives hasFilters false, so the method stops
        // here and no rows are read.
        val hasFilters = parsed.text.isNotEmpty() || parsed.tags.isNotEmpty() || parsed.priority != null || !filters.isDefault
        if (!hasFilters) return emptyList()
        var rows = all
        // Each filter below works on the previous result, so the filters combine with AND.
        rows = when (filters.status) {
            StatusFilter.ACTIVE -> rows.filter { it.status == STATUS_ACTIVE }
            StatusFilter.DONE -> rows.filter { it.status == STATUS_DONE }
            StatusFilter.ALL -> rows
        }
        if (filters.projectId != null) rows = rows.filter { it.projectId == filters.projectId }
        if (filters.due != DueFilter.ANY) rows = rows.filter { Search.matchesDue(it, filters.due) }
        parsed.priority?.let { p -> rows = rows.filter { it.priority == p } }
        var ids: Set<String>? = null
        if (parsed.tags.isNotEmpty()) {
            // Tag names match case-insensitively; if any requested name does not exist, no task
            // can match.
            val tagIds = allTags
                .filter { t -> parsed.tags.any { it.equals(t.name, ignoreCase = true) } }
                .map { it.id }
                .toSet()
            // For example, tags "work" and "nope", where only "work" exists, return empty at once,
            // although tagIds already holds the id of "work".
            if (parsed.tags.any { n -> allTags.none { n.equals(it.name, ignoreCase = true) } }) return emptyList()
            // A task must carry every requested tag.
            ids = rows.map { it.id }
                .filter { id -> tagIds.all { tid -> links.any { it.taskId == id && it.tagId == tid } } }
                .toSet()
        }
        // ids stays null when no tag was requested, so the rows are not filtered here in that
        // case.
        if (ids != null) rows = rows.filter { it.id in ids }
        // Highest score first; among equal scores, earliest due date, undated last.
        return rows.mapNotNull { t -> Search.score(t, parsed.text)?.let { t to it } }
            .sortedWith(compareByDescending<Pair<TaskEntity, Int>> { it.second }.thenBy { it.first.dueAt ?: "\uffff" })
            .map { it.first }
    }
}
