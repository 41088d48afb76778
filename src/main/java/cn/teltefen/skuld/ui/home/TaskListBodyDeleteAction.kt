/*
 * Binds one task to a delete callback so it can run without arguments.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity

class TaskListBodyDeleteAction(private val onDelete: (TaskEntity) -> Unit, private val task: TaskEntity) :
    () -> Unit {
  override fun invoke() {
    onDelete(task)
  }
}
