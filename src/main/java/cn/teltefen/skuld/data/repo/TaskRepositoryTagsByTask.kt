package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskTagEntity

/** Group the full task-tag link table into a taskId -> tags map. */
internal fun groupTagsByTask(
    links: List<TaskTagEntity>,
    allTags: List<TagEntity>,
): Map<String, List<TagEntity>> {
    val byId = allTags.associateBy { it.id }
    // Tasks with no links get no key. Links to tag ids missing from allTags are dropped.
    return links
        .groupBy { it.taskId }
        .mapValues { (_, relations) -> relations.mapNotNull { byId[it.tagId] } }
}
