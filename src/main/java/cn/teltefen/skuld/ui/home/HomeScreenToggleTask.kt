package cn.teltefen.skuld.ui.home

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.ui.AppViewModel

/**
 * Forwards the tapped task unchanged to the view model's toggle.
 */
class HomeScreenToggleTask(private val receiver: AppViewModel) : (TaskEntity) -> Unit {
  override fun invoke(task: TaskEntity) {
    receiver.toggle(task)
  }
}
