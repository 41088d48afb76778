package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskTagEntity

/** Resolve the tags of one task (a task whose tags are deleted simply loses them). */
internal fun tagsOf(
    taskId: String,
    links: List<TaskTagEntity>,
    allTags: List<TagEntity>,
): List<TagEntity> {
    val wanted = links.filter { it.taskId == taskId }.map { it.tagId }.toSet()
    // The result follows allTags order, and duplicate links still give each tag once.
    return allTags.filter { it.id in wanted }
}
