/*
 * Exposes the app's data and actions to the UI as one view model. Repository and settings flows
 * become shared StateFlows through stateInHere, while the per-task, search and calendar flows are
 * passed through unshared. The current view lives in _view, and the tasks list follows it, so
 * selectView is the only thing that changes which tasks are shown. Each write action runs in
 * viewModelScope through the private launch helper and returns without waiting, so screens learn
 * of results only when the observed flows emit again.
 */
package cn.teltefen.skuld.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.teltefen.skuld.skuld
import cn.teltefen.skuld.data.db.ChecklistItemEntity
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.ProjectGroupEntity
import cn.teltefen.skuld.data.db.ReminderEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.resetLocalData
import cn.teltefen.skuld.data.prefs.Connection
import cn.teltefen.skuld.data.prefs.Session
import cn.teltefen.skuld.data.prefs.ThemeChoice
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.lib.Filters
import cn.teltefen.skuld.sync.SyncStatus
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * UI 经由 [TaskRepository] 观察数据，状态用 `stateIn` 转成热的 [StateFlow]。
 * 当前视图（智能列表 / 项目）也在这里。
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The app container supplies the repository, sync, settings, auth and database used below.
     */
    private val container = app.skuld
    private val repo = container.repository

    /** 无订阅者 5s 后停止上游采集。 */
    private fun <T> Flow<T>.stateInHere(initial: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initial)

    // 当前视图 + 它的任务列表（随视图切换）
    private val _view = MutableStateFlow<TaskRepository.View>(TaskRepository.View.Smart(TaskRepository.SmartList.TODAY))
    val view: StateFlow<TaskRepository.View> = _view.asStateFlow()
    /**
     * flatMapLatest cancels the query for the previous view as soon as _view changes, so an old
     * view's list never overwrites the new one.
     */
    val tasks: StateFlow<List<TaskEntity>> =
        _view.flatMapLatest { repo.tasksFor(it) }.stateInHere(emptyList())

    /**
     * Until the repository emits, these lists and maps hold their empty initial values, which look
     * the same to the UI as having no data.
     */
    val projects: StateFlow<List<ProjectEntity>> = repo.projects.stateInHere(emptyList())
    val projectGroups: StateFlow<List<ProjectGroupEntity>> = repo.projectGroups.stateInHere(emptyList())
    val tags: StateFlow<List<TagEntity>> = repo.tags.stateInHere(emptyList())
    val smartListCounts: StateFlow<Map<TaskRepository.SmartList, Int>> = repo.smartListCounts.stateInHere(emptyMap())
    val projectCounts: StateFlow<Map<String, Int>> = repo.projectCounts.stateInHere(emptyMap())
    val tagsByTask: StateFlow<Map<String, List<TagEntity>>> = repo.tagsByTask.stateInHere(emptyMap())
    // 同步状态直接取自同步器的 StateFlow
    val syncStatus: StateFlow<SyncStatus> = container.sync.status
    val pendingPushCount: StateFlow<Int> = repo.pendingPushCount.stateInHere(0)
    /**
     * Placeholder sessions and connections are only shown before settings emit their first stored
     * value.
     */
    val session: StateFlow<Session> = container.settings.session.stateInHere(Session(null, null, 0L, null, null))
    val connection: StateFlow<Connection> = container.settings.connection.stateInHere(Connection("", "", ""))
    val theme: StateFlow<ThemeChoice> = container.settings.theme.stateInHere(ThemeChoice.SYSTEM)

    /** 未排期任务，不随当前视图变化。 */
    val unscheduledTasks: StateFlow<List<TaskEntity>> = repo.unscheduledTasks.stateInHere(emptyList())

    /**
     * The new value is set synchronously, and tasks re-queries through flatMapLatest.
     */
    fun selectView(v: TaskRepository.View) { _view.value = v }

    // —— 行为 ——

    fun syncNow() = container.sync.syncNow()

    /**
     * Like every action below, this returns as soon as the coroutine is started, so callers can't
     * await the settings write.
     */
    fun setTheme(choice: ThemeChoice) = launch { container.settings.setTheme(choice) }

    fun setConnection(serverUrl: String, issuer: String, clientId: String) =
        launch { container.settings.setConnection(serverUrl, issuer, clientId) }

    /**
     * The local database is reset only after auth.logout returns, so if logout throws, the
     * coroutine stops and local data is kept.
     */
    fun logout() = launch {
        container.auth.logout()
        container.database.resetLocalData()
    }

    /** 单任务流。 */
    fun task(id: String): Flow<TaskEntity?> = repo.task(id)

    /**
     * These per-task flows skip stateIn, so they are not cached or shared here, and each collector
     * gets the repository flow directly.
     */
    fun subtasks(id: String): Flow<List<TaskEntity>> = repo.subtasks(id)
    fun checklist(id: String): Flow<List<ChecklistItemEntity>> = repo.checklist(id)
    fun reminders(id: String): Flow<List<ReminderEntity>> = repo.reminders(id)
    fun tagsOf(id: String): Flow<List<TagEntity>> = repo.tagsOf(id)

    /** 按文本与筛选条件搜索任务。 */
    fun search(query: String, filters: Filters): Flow<List<TaskEntity>> = repo.search(query, filters)

    /** 时间区间内的日历条目。 */
    fun calendarItems(from: Instant, to: Instant): Flow<List<TaskRepository.CalendarItem>> =
        repo.calendarItems(from, to)

    /**
     * The view is read when the coroutine runs and is passed with the raw input, so the repository
     * can tie the new task to the list being viewed.
     */
    fun addTask(input: String) = launch { repo.createFromInput(input, _view.value) }

    fun toggle(task: TaskEntity) = launch { repo.toggle(task) }

    fun rename(task: TaskEntity, title: String) = launch { repo.rename(task, title) }

    /** 更新任务正文。 */
    fun setContent(task: TaskEntity, content: String) = launch { repo.setContent(task, content) }

    fun setPriority(task: TaskEntity, priority: Int) = launch { repo.setPriority(task, priority) }

    /** 设置截止时间与是否全天。 */
    fun setDue(task: TaskEntity, at: Instant?, allDay: Boolean) = launch { repo.setDue(task, at, allDay) }

    fun setRepeat(task: TaskEntity, rrule: String, from: Int) =
        launch { repo.setRepeat(task, rrule, from) }

    fun moveToProject(task: TaskEntity, projectId: String) = launch { repo.moveToProject(task, projectId) }

    /**
     * Deletes take only an id, so the caller needs no entity that is still up to date.
     */
    fun deleteTask(id: String) = launch { repo.deleteTask(id) }

    /** 重排：传入当前顺序、被移动项与目标下标。 */
    fun reorder(ordered: List<TaskEntity>, id: String, toIndex: Int) =
        launch { repo.reorder(ordered, id, toIndex) }

    fun addChecklistItem(taskId: String, title: String) = launch { repo.addChecklistItem(taskId, title) }
    fun toggleChecklistItem(item: ChecklistItemEntity) = launch { repo.toggleChecklistItem(item) }
    fun deleteChecklistItem(id: String) = launch { repo.deleteChecklistItem(id) }

    fun addSubtask(parent: TaskEntity, title: String) = launch { repo.addSubtask(parent, title) }

    fun addReminder(taskId: String, offsetMinutes: Int) = launch { repo.addReminder(taskId, offsetMinutes) }
    fun deleteReminder(id: String) = launch { repo.deleteReminder(id) }

    fun attachTagByName(taskId: String, name: String) = launch { repo.attachTagByName(taskId, name) }
    fun detachTag(taskId: String, tagId: String) = launch { repo.detachTag(taskId, tagId) }

    fun createProject(name: String) = launch { repo.createProject(name) }

    /**
     * The view is moved to TODAY before the deletion, so tasks already follows a smart list when
     * the project disappears. The safe cast means a smart view never matches the id.
     */
    fun deleteProject(id: String) = launch {
        // 正在查看的项目被删时回到"今天"，避免悬空视图
        if ((_view.value as? TaskRepository.View.Project)?.id == id) {
            _view.value = TaskRepository.View.Smart(TaskRepository.SmartList.TODAY)
        }
        repo.deleteProject(id)
    }

    fun createProjectGroup(name: String) = launch { repo.createProjectGroup(name) }

    fun deleteProjectGroup(id: String) = launch { repo.deleteProjectGroup(id) }

    /**
     * The block is tied to viewModelScope, so unfinished writes are cancelled when the view model
     * is cleared, and exceptions are not caught here.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }
}
