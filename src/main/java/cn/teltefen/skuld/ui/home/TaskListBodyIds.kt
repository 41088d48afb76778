/*
 * Maps the ordered tasks to their ids, keeping the list order.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity

class TaskListBodyIds(private val ordered: List<TaskEntity>) : () -> List<String> {
  override fun invoke(): List<String> = ordered.map { it.id }
}
