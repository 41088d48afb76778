/*
 * Binds one task to a toggle callback for calls without arguments.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity

class TaskListBodyToggleAction(private val onToggle: (TaskEntity) -> Unit, private val task: TaskEntity) : () -> Unit {
  override fun invoke() {
    onToggle(task)
  }
}
