/*
 * Connects the screens to the local database: it exposes live `Flow` queries built from DAO
 * `watch` calls, and turns user actions into row writes. Reads go straight through `db`. Every
 * write goes through `store.put` or `store.delete` with a `SyncTable` name, and new or changed
 * timestamps come from `SyncClock`. Before each insert or move, the code reads the sibling rows to
 * place the item at the end of its list, so the reading must happen before the `put`. Filtering,
 * searching and calendar expansion happen in memory inside `combine` blocks, which rerun whenever
 * any table they watch changes.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.data.db.ChecklistItemEntity
import cn.teltefen.skuld.data.db.CompletionEntity
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.ProjectGroupEntity
import cn.teltefen.skuld.data.db.ReminderEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.model.PRIORITY_NONE
import cn.teltefen.skuld.data.model.REPEAT_FROM_DUE
import cn.teltefen.skuld.data.model.STATUS_ACTIVE
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.data.model.SyncTable
import cn.teltefen.skuld.lib.Filters
import cn.teltefen.skuld.lib.QuickAdd
import cn.teltefen.skuld.lib.Recurrence
import cn.teltefen.skuld.lib.SortKey
import cn.teltefen.skuld.lib.dueInstant
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * 应用层核心：CRUD、快捷输入、完成态、重复展开、智能列表查询。
 * 同步时间戳统一用 [SyncClock]。
 */
class TaskRepository(private val store: LocalStore) {
    private val db = store.db
    /**
     * This is a getter, so it reads the system default zone on every access. A zone change takes
     * effect at the next query emission or write, and nothing is cached.
     */
    internal val zone: ZoneId get() = ZoneId.systemDefault()

    // ---------- 顶层响应式列表 ----------

    val projects: Flow<List<ProjectEntity>> = db.projects().watchAll()
    val projectGroups: Flow<List<ProjectGroupEntity>> = db.projectGroups().watchAll()
    val tags: Flow<List<TagEntity>> = db.tags().watchAll()
    val inbox: Flow<ProjectEntity?> = db.projects().watchInbox()

    /** 待推送变更条数（待同步角标） */
    val pendingPushCount: Flow<Int> = db.outbox().watchCount()

    /** taskId → 标签列表（任务行展示标签用） */
    val tagsByTask: Flow<Map<String, List<TagEntity>>> = combine(
        db.taskTags().watchAll(), db.tags().watchAll(),
    ) { links, tagList -> groupTagsByTask(links, tagList) }

    /** 用于排序的比较键：dueAt（无则视为空串，排最前）→ sortKey → id */
    internal val byDueThenSort =
        compareBy<TaskEntity>({ it.dueAt ?: "" }, { it.sortKey }, { it.id })

    /**
     * 智能列表数量徽标：只计未完成（STATUS_ACTIVE）的顶层任务；已完成恒为 0。
     */
    val smartListCounts: Flow<Map<SmartList, Int>> =
        combine(db.tasks().watchTopLevel(), db.projects().watchInbox()) { top, inboxProject ->
            val active = top.filter { it.status == STATUS_ACTIVE }
            // When no inbox project exists, `inboxId` is null, so only tasks with no project count
            // as inbox.
            val inboxId = inboxProject?.id
            // TODAY and NEXT7 have only an upper bound, so overdue tasks count in both.
            // `endOfDay(0)` ends today and `endOfDay(7)` ends the seventh day after today, so
            // every TODAY task is also a NEXT7 task.
            mapOf(
                SmartList.INBOX to active.count { it.projectId == null || it.projectId == inboxId },
                SmartList.TODAY to active.count { dueBefore(it, endOfDay(0)) },
                SmartList.NEXT7 to active.count { dueBefore(it, endOfDay(7)) },
                SmartList.COMPLETED to 0,
            )
        }

    /** 项目未完成顶层任务数（项目管理页列表数量） */
    val projectCounts: Flow<Map<String, Int>> = db.tasks().watchTopLevel().map { tasks ->
        tasks.filter { it.status == STATUS_ACTIVE }
            .mapNotNull { it.projectId }
            .groupingBy { it }
            .eachCount()
    }

    /** 未排期收件箱（无截止且未完成） */
    val unscheduledTasks: Flow<List<TaskEntity>> =
        db.tasks().watchTopLevel().map { list ->
            list.filter { it.status == STATUS_ACTIVE && it.dueAt == null }
                .sortedWith(compareBy({ it.sortKey }, { it.id }))
        }

    // ---------- 单任务细节 ----------

    fun task(id: String): Flow<TaskEntity?> = db.tasks().watch(id)
    fun subtasks(parentId: String): Flow<List<TaskEntity>> = db.tasks().watchSubtasks(parentId)
    fun checklist(taskId: String): Flow<List<ChecklistItemEntity>> =
        db.checklistItems().watchFor(taskId)
    fun reminders(taskId: String): Flow<List<ReminderEntity>> = db.reminders().watchFor(taskId)
    /**
     * Recomputed from the full link and tag tables each time either table changes, not just when
     * this task's links change.
     */
    fun tagsOf(taskId: String): Flow<List<TagEntity>> = combine(
        db.taskTags().watchAll(), db.tags().watchAll(),
    ) { links, tagList -> tagsOf(taskId, links, tagList) }

    // ---------- 视图查询 ----------

    fun tasksFor(view: View): Flow<List<TaskEntity>> = combine(
        db.tasks().watchTopLevel(), db.taskTags().watchAll(), db.projects().watchInbox(),
    ) { top, links, inboxProject ->
        tasksForView(view, this, top, links, inboxProject)
    }

    /** 全库扫描式搜索 */
    fun search(query: String, filters: Filters): Flow<List<TaskEntity>> = combine(
        db.tasks().watchAll(), db.taskTags().watchAll(), db.tags().watchAll(),
    ) { tasks, links, tagList ->
        TaskRepositorySearch(query, filters).search(tasks, links, tagList)
    }

    // ---------- 日历展开 ----------

    data class CalendarItem(
        val key: String,
        val task: TaskEntity,
        val at: Instant,
        val generated: Boolean,
        val done: Boolean,
    )

    /**
     * On every task or completion change, a new expander is built with the same window and this
     * repository, then run over all tasks and all completions.
     */
    fun calendarItems(from: Instant, to: Instant): Flow<List<CalendarItem>> = combine(
        db.tasks().watchAll(), db.completions().watchAll(),
    ) { tasks, completions ->
        TaskRepositoryCalendarItems(from, to, this).calendarItems(tasks, completions)
    }

    // ---------- 快捷输入（列表顶栏） ----------

    /**
     * @param view 在今天/最近7天视图创建则预填当天截止；在标签视图创建则加入该标签。
     * 返回创建的任务；标题为空返回 null。
     */
    suspend fun createFromInput(input: String, view: View): TaskEntity? {
        // An empty parsed title returns before anything is written, so no task is created and no
        // tags from the input are created either.
        val parsed = QuickAdd.parse(input)
        if (parsed.title.isEmpty()) return null

        // 项目归属：项目视图归该项目，其余归 Inbox（用户可后改）
        val projectId = when (view) {
            is View.Project -> view.id
            else -> db.projects().inbox()?.id
        }
        // The siblings are all tasks with the same `projectId`, including subtasks and done tasks.
        // When there is no inbox, these are the tasks whose `projectId` is null.
        val siblings = db.tasks().all().filter { it.projectId == projectId }.map { it.sortKey }
        val viewDefaultDue = when {
            // In TODAY or NEXT7, a task without a parsed date is due at 23:59:59 local time today.
            // For example, input made on 3 March gets 3 March 23:59:59 in `zone`.
            view is View.Smart && (view.id == SmartList.TODAY || view.id == SmartList.NEXT7) ->
                LocalDate.now(zone).atTime(23, 59, 59)
                    .atZone(zone).toInstant()
            else -> null
        }
        // A date parsed from the input always wins over the view default.
        val due = parsed.dueInstant(zone) ?: viewDefaultDue
        // With a parsed date, the all-day flag comes from the parser. With only the view default,
        // it is all-day. With no due date at all, it is false.
        val allDay = if (parsed.dueInstant(zone) != null) parsed.isAllDay
        else viewDefaultDue != null

        // `store.put` returns the stored entity, and that entity's id is used for the tag links
        // and is also the return value.
        val task = TaskEntity(
            id = UUID.randomUUID().toString(),
            updatedAt = SyncClock.nowIso(),
            parentId = null,
            projectId = projectId,
            title = parsed.title,
            content = "",
            status = STATUS_ACTIVE,
            dueAt = due?.let { SyncClock.format(it) },
            isAllDay = allDay,
            timeZone = zone.id,
            priority = parsed.priority,
            rrule = "",
            repeatFrom = REPEAT_FROM_DUE,
            sortKey = SortKey.after(siblings.filter { it.isNotEmpty() }.maxOrNull()),
        ).let { store.put(it) }

        // The tags are linked after the task row exists. Because `attachTag` skips existing links,
        // a parsed tag that matches the tag view is linked only once.
        for (name in parsed.tags) attachTagByName(task.id, name)
        if (view is View.Tag) attachTag(task.id, view.id)
        return task
    }

    // ---------- 完成态 / 重复 ----------

    /** 切换完成；重复任务完成即滚动（生成历史 + 重算 dueAt，顺延 startAt 保持时长） */
    suspend fun toggle(task: TaskEntity) {
        // Un-completing only flips the status back. It leaves any completion records and the
        // current `dueAt` as they are.
        if (task.status == STATUS_DONE) {
            store.put(task.copy(status = STATUS_ACTIVE, completedAt = null))
            return
        }
        val now = SyncClock.now()
        // A null result means there is no next occurrence, so the task is simply marked done with
        // a completion time.
        val next = Recurrence.nextDueAfterCompletion(task, now, zone)
        if (next == null) {
            store.put(task.copy(status = STATUS_DONE, completedAt = SyncClock.format(now)))
            return
        }
        // This must run before `dueAt` moves, because the occurrence key is read from the old
        // `task.dueAt`.
        recordCompletion(task, now)
        val oldDue = SyncClock.parseOrNull(task.dueAt)
        // The shift keeps the gap between start and due. For example, with due Mon 10:00, start
        // Mon 09:00 and next due Tue 10:00, the shift is 24h and the new start is Tue 09:00.
        // Without a start or an old due, the shift is zero.
        val shift = if (task.startAt != null && oldDue != null) {
            java.time.Duration.between(oldDue, next)
        } else java.time.Duration.ZERO
        store.put(
            task.copy(
                status = STATUS_ACTIVE,
                dueAt = SyncClock.format(next),
                startAt = SyncClock.parseOrNull(task.startAt)?.plus(shift)?.let { SyncClock.format(it) },
                completedAt = null,
            ),
        )
    }

    private suspend fun recordCompletion(task: TaskEntity, now: Instant) {
        // A task with no due date uses the completion moment as its occurrence key, so each such
        // completion gets its own key.
        val occurrenceKey = task.dueAt ?: SyncClock.format(now)
        // 同实例已完成过则忽略
        if (db.completions().forOccurrence(task.id, occurrenceKey) != null) return
        // Together with the check above, this gives at most one completion row per task and
        // occurrence key through this path.
        store.put(
            CompletionEntity(
                id = UUID.randomUUID().toString(),
                updatedAt = SyncClock.nowIso(),
                taskId = task.id,
                occurrenceAt = occurrenceKey,
                completedAt = SyncClock.format(now),
            ),
        )
    }

    // ---------- 任务编辑 ----------

    suspend fun rename(task: TaskEntity, title: String) = drop(store.put(task.copy(title = title)))
    /**
     * `drop` discards the stored entity, so these one-line edits return `Unit`.
     */
    suspend fun setContent(task: TaskEntity, content: String) = drop(store.put(task.copy(content = content)))
    suspend fun setPriority(task: TaskEntity, priority: Int) = drop(store.put(task.copy(priority = priority)))

    /** 设置/清除截止；任务无时区时补当前时区 */
    suspend fun setDue(task: TaskEntity, dueAt: Instant?, isAllDay: Boolean = true) {
        // Clearing the due date also forces `isAllDay` to false, whatever the argument says. An
        // existing time zone is kept, and an empty one is filled from `zone`.
        store.put(
            task.copy(
                dueAt = dueAt?.let { SyncClock.format(it) },
                isAllDay = dueAt != null && isAllDay,
                timeZone = task.timeZone.ifEmpty { zone.id },
            ),
        )
    }

    suspend fun setRepeat(task: TaskEntity, rrule: String, repeatFrom: Int) =
        drop(store.put(task.copy(rrule = rrule, repeatFrom = repeatFrom)))

    suspend fun moveToProject(task: TaskEntity, projectId: String) {
        // The task is appended after the target project's largest key. If the task is already in
        // that project, its own key counts as a sibling, so it moves to the end.
        val siblings = db.tasks().inProject(projectId).map { it.sortKey }
        store.put(task.copy(projectId = projectId, sortKey = nextSortKey(siblings)))
    }

    /** 手动排序：把 [taskId] 移到列表 [ordered] 的 [toIndex] 位，按参照同步写 sortKey */
    suspend fun reorder(ordered: List<TaskEntity>, taskId: String, toIndex: Int) {
        // If `taskId` is not in `ordered`, nothing is written.
        val task = ordered.firstOrNull { it.id == taskId } ?: return
        val others = ordered.filter { it.id != taskId }
        val keys = others.map { it.sortKey }
        // `toIndex` is clamped to `0..others.size`, so an out-of-range drop lands at the start or
        // the end.
        val i = toIndex.coerceIn(0, keys.size)
        // A tag view mixes lists, whose keys may repeat: the tasks after the drop that share the
        // key before it get new keys after the moved task, below the next larger key.
        var end = i
        // Example: with others' keys [a,b,b,b,c] and i=2, `keys[1]`=b, so `end` moves past indices
        // 2 and 3 and stops at 4 on c. When i is 0, the loop never runs.
        while (i > 0 && end < keys.size && keys[end] == keys[i - 1]) end++
        val fresh = SortKey.nBetween(keys.getOrNull(i - 1), keys.getOrNull(end), 1 + end - i)
        // The moved task takes the first new key, and each tied task takes the next one in its
        // current order.
        store.put(task.copy(sortKey = fresh[0]))
        others.subList(i, end).forEachIndexed { n, t -> store.put(t.copy(sortKey = fresh[n + 1])) }
    }

    /**
     * Children are deleted first and the task itself last. Subtask rows are deleted directly,
     * without going through this cascade.
     */
    suspend fun deleteTask(id: String) {
        // 级联清除子任务、清单、标签关联、提醒、完成记录
        db.tasks().subtasks(id).forEach { store.delete(SyncTable.TASKS, it.id) }
        db.checklistItems().forTask(id).forEach { store.delete(SyncTable.CHECKLIST_ITEMS, it.id) }
        db.taskTags().forTask(id).forEach { store.delete(SyncTable.TASK_TAGS, it.id) }
        db.reminders().forTask(id).forEach { store.delete(SyncTable.REMINDERS, it.id) }
        db.completions().forTask(id).forEach { store.delete(SyncTable.COMPLETIONS, it.id) }
        store.delete(SyncTable.TASKS, id)
    }

    // ---------- 检查清单 ----------

    suspend fun addChecklistItem(taskId: String, title: String) {
        // The new item is appended after the task's existing checklist items.
        val siblings = db.checklistItems().forTask(taskId).map { it.sortKey }
        store.put(
            ChecklistItemEntity(
                id = UUID.randomUUID().toString(),
                updatedAt = SyncClock.nowIso(),
                taskId = taskId,
                title = title,
                checked = false,
                sortKey = nextSortKey(siblings),
            ),
        )
    }

    suspend fun toggleChecklistItem(item: ChecklistItemEntity) =
        drop(store.put(item.copy(checked = !item.checked)))

    suspend fun deleteChecklistItem(id: String) {
        store.delete(SyncTable.CHECKLIST_ITEMS, id)
    }

    // ---------- 子任务 ----------

    suspend fun addSubtask(parent: TaskEntity, title: String) {
        // The new subtask goes after the parent's existing subtasks. The project and time zone are
        // copied from the parent once, at creation.
        val siblings = db.tasks().subtasks(parent.id).map { it.sortKey }
        store.put(
            TaskEntity(
                id = UUID.randomUUID().toString(),
                updatedAt = SyncClock.nowIso(),
                parentId = parent.id,
                projectId = parent.projectId, // 子任务继承父项目
                title = title,
                priority = PRIORITY_NONE,
                timeZone = parent.timeZone.ifEmpty { zone.id },
                sortKey = nextSortKey(siblings),
            ),
        )
    }

    // ---------- 提醒 ----------

    /** 添加提醒：同任务同偏移去重 */
    suspend fun addReminder(taskId: String, offsetMinutes: Int) {
        // A second reminder with the same offset for the same task is ignored.
        if (db.reminders().forTask(taskId).any { it.offsetMinutes == offsetMinutes }) return
        store.put(
            ReminderEntity(
                id = UUID.randomUUID().toString(),
                updatedAt = SyncClock.nowIso(),
                taskId = taskId,
                offsetMinutes = offsetMinutes,
            ),
        )
    }

    suspend fun deleteReminder(id: String) {
        store.delete(SyncTable.REMINDERS, id)
    }

    // ---------- 标签 ----------

    suspend fun attachTagByName(taskId: String, name: String) {
        // The tag is looked up by exact name. If it is missing, a tag with an empty color is
        // created at the end of the tag list, and the stored id is used for the link.
        val existing = db.tags().byName(name)
        val tagId = existing?.id ?: run {
            val siblings = db.tags().all().map { it.sortKey }
            store.put(
                TagEntity(
                    id = UUID.randomUUID().toString(),
                    updatedAt = SyncClock.nowIso(),
                    name = name,
                    color = "",
                    sortKey = nextSortKey(siblings),
                ),
            ).id
        }
        attachTag(taskId, tagId)
    }

    suspend fun attachTag(taskId: String, tagId: String) {
        // Linking the same tag to a task twice is ignored.
        val exists = db.taskTags().forTask(taskId).any { it.tagId == tagId }
        if (exists) return
        store.put(
            TaskTagEntity(
                id = UUID.randomUUID().toString(),
                updatedAt = SyncClock.nowIso(),
                taskId = taskId,
                tagId = tagId,
            ),
        )
    }

    /** 解绑标签：只删关联，不删标签本身（标签可多任务复用） */
    suspend fun detachTag(taskId: String, tagId: String) {
        // Only the first matching link is deleted. If there is no link, nothing happens.
        val link = db.taskTags().forTask(taskId).firstOrNull { it.tagId == tagId } ?: return
        store.delete(SyncTable.TASK_TAGS, link.id)
    }

    // ---------- 项目管理 ----------

    suspend fun createProject(name: String): String {
        val siblings = db.projects().all().map { it.sortKey }
        val entity = ProjectEntity(
            id = java.util.UUID.randomUUID().toString(),
            updatedAt = SyncClock.nowIso(),
            name = name,
            sortKey = nextSortKey(siblings),
        )
        return store.put(entity).id
    }

    suspend fun renameProject(project: ProjectEntity, name: String) =
        drop(store.put(project.copy(name = name)))

    /** 删除项目：其下任务全部搬回收件箱 */
    suspend fun deleteProject(id: String) {
        // When there is no inbox project, the tasks are not touched and only the project row is
        // deleted.
        val inboxId = db.projects().inbox()?.id
        if (inboxId != null) {
            db.tasks().inProject(id).forEach {
                store.put(it.copy(projectId = inboxId))
            }
        }
        store.delete(SyncTable.PROJECTS, id)
    }

    // ---------- 项目分组 ----------

    suspend fun createProjectGroup(name: String): String {
        val siblings = db.projectGroups().all().map { it.sortKey }
        val entity = ProjectGroupEntity(
            id = java.util.UUID.randomUUID().toString(),
            updatedAt = SyncClock.nowIso(),
            name = name,
            sortKey = nextSortKey(siblings),
        )
        return store.put(entity).id
    }

    /** 把项目归入分组（或移出 groupId=null），追到尾部 */
    suspend fun setProjectGroup(project: ProjectEntity, groupId: String?) {
        // A null `groupId` collects the ungrouped projects. The project itself counts as a sibling
        // if it is already in the target group, so it moves to the end.
        val siblings = db.projects().all().filter { it.groupId == groupId }.map { it.sortKey }
        store.put(project.copy(groupId = groupId, sortKey = nextSortKey(siblings)))
    }

    /** 删除组：其下项目移出（归回"未分组"） */
    suspend fun deleteProjectGroup(id: String) {
        // Projects leave the group with their current `sortKey` unchanged.
        db.projects().all().filter { it.groupId == id }.forEach {
            store.put(it.copy(groupId = null))
        }
        store.delete(SyncTable.PROJECT_GROUPS, id)
    }

    // ---------- 视图标识 ----------

    sealed interface View {
        /**
         * In `createFromInput`, a project view sets the new task's project. A tag view links the
         * tag with this id.
         */
        data class Project(val id: String) : View
        data class Smart(val id: SmartList) : View
        data class Tag(val id: String) : View
    }

    /** 智能列表标识：底部导航徽标与 [View.Smart] 对应 */
    enum class SmartList(val title: String) {
        INBOX("收集箱"),
        TODAY("今天"),
        NEXT7("最近七天"),
        COMPLETED("已完成"),
    }

    // ---------- 内部 ----------

    internal fun dueBefore(task: TaskEntity, cutoff: Instant): Boolean {
        // A missing or unparsable due date counts as not before. A due time equal to the cutoff
        // counts as before.
        val due = SyncClock.parseOrNull(task.dueAt) ?: return false
        return !due.isAfter(cutoff)
    }

    /** offsetDays 天后那天的结束时刻 */
    internal fun endOfDay(offsetDays: Long): Instant = LocalDate.now(zone)
        .plusDays(offsetDays)
        .atTime(LocalTime.MAX)
        .atZone(zone)
        .toInstant()

    /** 同级末尾的 sortKey：忽略空 sortKey，排在最大者之后 */
    private fun nextSortKey(siblings: List<String>): String =
        SortKey.after(siblings.filter { it.isNotEmpty() }.maxOrNull())

    /** 丢弃写入结果，使调用方返回 Unit */
    private fun drop(value: Any?) {}
}
