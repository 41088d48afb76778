/*
 * Sorts tasks by completedAt descending; a null counts as an empty string, so those tasks sort
 * last.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.TaskEntity

class CompletedAtDescending : Comparator<TaskEntity> {
    override fun compare(a: TaskEntity, b: TaskEntity): Int = compareValues(b.completedAt ?: "", a.completedAt ?: "")
}
