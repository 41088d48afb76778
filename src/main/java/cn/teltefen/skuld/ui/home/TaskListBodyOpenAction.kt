/*
 * Binds one task so that calling it opens that task's id.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity

class TaskListBodyOpenAction(private val onOpen: (String) -> Unit, private val task: TaskEntity) :
    () -> Unit {
  override fun invoke() {
    onOpen(task.id)
  }
}
