/*
 * Passes each task it receives straight to the view model's toggle method.
 */
package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.ui.AppViewModel

class HomeScreenToggleTask(private val vm: AppViewModel) : (TaskEntity) -> Unit {
  override fun invoke(task: TaskEntity) {
    vm.toggle(task)
  }
}
