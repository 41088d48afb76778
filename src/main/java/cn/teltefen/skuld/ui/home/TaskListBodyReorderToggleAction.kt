/*
 * Binds one task to a toggle callback so it can run without arguments.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity

class TaskListBodyReorderToggleAction(
    private val onToggle: (TaskEntity) -> Unit,
    private val task: TaskEntity,
) : () -> Unit {
  override fun invoke() {
    onToggle(task)
  }
}
