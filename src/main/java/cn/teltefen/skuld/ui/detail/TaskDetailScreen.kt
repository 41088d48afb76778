/*
 * Shows and edits one task. The screen collects the task's row and lays a `pending` copy of its
 * latest local edits over it. It passes the result and an `edit` function to DetailBody. Title,
 * content, priority, due date, repeat and project go through `edit`, which updates `pending` at
 * once and sends the unedited base to the view model. Tags, checklist items, subtasks and
 * reminders are read from their own flows and changed by direct view model calls. Back, delete and
 * the row's disappearance all leave through one guarded function, so the previous screen is popped
 * once only.
 */
package cn.teltefen.skuld.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.teltefen.skuld.data.db.ReminderEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.PRESET_RULES
import cn.teltefen.skuld.data.model.PRIORITY_HIGH
import cn.teltefen.skuld.data.model.PRIORITY_LOW
import cn.teltefen.skuld.data.model.PRIORITY_MEDIUM
import cn.teltefen.skuld.data.model.PRIORITY_NONE
import cn.teltefen.skuld.data.model.REMINDER_PRESETS
import cn.teltefen.skuld.data.model.REPEAT_FROM_COMPLETION
import cn.teltefen.skuld.data.model.REPEAT_FROM_DUE
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.lib.Dates
import cn.teltefen.skuld.lib.Recurrence
import cn.teltefen.skuld.lib.priorityName
import cn.teltefen.skuld.sync.SyncClock
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.theme.SkuldTheme
import cn.teltefen.skuld.ui.theme.priorityColor
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow

/**
 * Applies a change to the task as this screen last knew it: `change` builds the edited copy shown
 * at once, `write` gets the unedited task and hands it with the new value to the view model.
 */
private typealias Edit = (change: TaskEntity.() -> TaskEntity, write: (TaskEntity) -> Unit) -> Unit

/**
 * 任务详情：标题、正文、优先级、截止、重复、清单、标签、检查清单、子任务、提醒；
 * 顶栏返回与删除。任务不在了（删除、同步删掉）就自动返回。
 */
@Composable
fun TaskDetailScreen(taskId: String, vm: AppViewModel, onBack: () -> Unit) {
    val colors = SkuldTheme.colors
    // null until the first row arrives; then Loaded, whose task is null once no row has this id.
    val loaded by remember(taskId) {
        // Only values of type Loaded pass the filter, so `loaded` stays null until the first one
        // arrives.
        flow<Any?> { vm.task(taskId).collect(LoadedMapCollector(this)) }.filterIsInstance<Loaded>()
    }.collectAsStateWithLifecycle<Loaded?>(initialValue = null)

    // Back, delete and the task disappearing can all happen together; onBack pops the back stack,
    // so it must run only once or it would also pop the screen below.
    var left by remember { mutableStateOf(false) }
    // The flag is set before onBack, so a second call, whether from the delete button, back or the
    // effect below, does nothing.
    val leave: () -> Unit = { if (!left) { left = true; onBack() } }
    // True only once a Loaded arrives with no task. The initial null does not count, so the screen
    // does not leave while the row is still loading.
    val gone = loaded.let { it != null && it.task == null }
    // Keyed on gone, so this runs when gone turns true and not on every row update.
    LaunchedEffect(gone) { if (gone) leave() }

    // The vm calls take the whole task and write all of it back, so an edit made before the
    // previous one has come back from the database would undo it. Edits are therefore kept here
    // and applied over the stored row until the row shows them (or a newer row arrives).
    val row = loaded?.task
    // Reset when the task id changes, so edits to one task never show over another.
    var pending by remember(taskId) { mutableStateOf<TaskEntity?>(null) }
    LaunchedEffect(row) {
        val p = pending
        // A row that shows every edited field clears the pending copy. So does a row stamped later
        // than it, such as one changed by sync, even if that row differs.
        if (row != null && p != null && (row.hasEditsOf(p) || row.updatedAt > p.updatedAt)) pending = null
    }
    // When the row is gone, the pending copy is ignored, so a deleted task is never shown from
    // local edits.
    val task = if (row == null) null else pending ?: row
    val edit: Edit = { change, write ->
        val base = pending ?: loaded?.task
        if (base != null) {
            // Each edit builds on the pending copy if there is one. For example, after a rename
            // and then a quick priority change, the second write is given the base with the new
            // title, so it does not write the old title back.
            pending = base.change().copy(updatedAt = SyncClock.nowIso())
            write(base)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("任务详情") },
                navigationIcon = {
                    IconButton(onClick = leave) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    IconButton(onClick = { vm.deleteTask(taskId); leave() }, enabled = task != null) {
                        Icon(Icons.Outlined.Delete, "删除")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.surface,
                    titleContentColor = colors.ink,
                    navigationIconContentColor = colors.ink,
                    actionIconContentColor = colors.danger,
                ),
            )
        },
        containerColor = colors.surface,
    ) { padding ->
        if (task != null) DetailBody(task, vm, edit, Modifier.padding(padding))
    }
}

/** The fields this screen edits. */
private fun TaskEntity.hasEditsOf(other: TaskEntity): Boolean =
    title == other.title && content == other.content && priority == other.priority &&
        dueAt == other.dueAt && isAllDay == other.isAllDay && rrule == other.rrule &&
        repeatFrom == other.repeatFrom && projectId == other.projectId

/**
 * Lays out every editable field of the task. Row fields go through `edit`, and the rest call the
 * view model directly.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailBody(task: TaskEntity, vm: AppViewModel, edit: Edit, modifier: Modifier) {
    val colors = SkuldTheme.colors
    val zone = ZoneId.systemDefault()
    val projects by vm.projects.collectAsStateWithLifecycle()
    // The four flows are keyed on task.id, so each edit, which passes a new task copy, does not
    // resubscribe them.
    val tags by remember(task.id) { vm.tagsOf(task.id) }.collectAsStateWithLifecycle(emptyList())
    val checklist by remember(task.id) { vm.checklist(task.id) }.collectAsStateWithLifecycle(emptyList())
    val subtasks by remember(task.id) { vm.subtasks(task.id) }.collectAsStateWithLifecycle(emptyList())
    val reminders by remember(task.id) { vm.reminders(task.id) }.collectAsStateWithLifecycle(emptyList())

    // Typed text is stored as it changes; a blank title is not stored, the old one stays.
    var title by remember(task.id) { mutableStateOf(task.title) }
    var content by remember(task.id) { mutableStateOf(task.content) }
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    var projectMenu by remember { mutableStateOf(false) }

    // Null when parseOrNull gives null. The date section then shows "无" and hides the all-day
    // switch, the time row and the clear button.
    val dueLocal = SyncClock.parseOrNull(task.dueAt)?.atZone(zone)
    // A null `at` clears the due date. isAllDay is then stored as false however `allDay` was
    // passed. The task's zone is filled with the device zone only when it is empty.
    fun setDue(at: LocalDateTime?, allDay: Boolean) {
        val instant = at?.atZone(zone)?.toInstant()
        edit({
            copy(
                dueAt = instant?.let { SyncClock.format(it) },
                isAllDay = instant != null && allDay,
                timeZone = timeZone.ifEmpty { zone.id },
            )
        }) { vm.setDue(it, instant, allDay) }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        // The field always shows what was typed, but only non-blank text reaches edit and rename.
        OutlinedTextField(
            value = title,
            onValueChange = { v ->
                title = v
                if (v.isNotBlank()) edit({ copy(title = v) }) { vm.rename(it, v) }
            },
            label = { Text("标题") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = content,
            onValueChange = { v ->
                content = v
                edit({ copy(content = v) }) { vm.setContent(it, v) }
            },
            label = { Text("内容") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )

        Section("优先级")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are shown from no priority up to high. Each tap goes through edit, so the chip
            // turns on before the row is stored.
            listOf(PRIORITY_NONE, PRIORITY_LOW, PRIORITY_MEDIUM, PRIORITY_HIGH).forEach { p ->
                FilterChip(
                    // By level, so a synced in-between value such as 4 still marks its level.
                    selected = priorityName(task.priority) == priorityName(p),
                    onClick = { edit({ copy(priority = p) }) { vm.setPriority(it, p) } },
                    label = { Text(priorityName(p)) },
                    leadingIcon = { Icon(Icons.Filled.Flag, null, Modifier.size(16.dp), tint = priorityColor(p)) },
                )
            }
        }

        Section("日期")
        // Tapping the row opens the date picker below, which starts on the due day, or on today
        // when there is none.
        ValueRow("截止日期", dueLocal?.let { Dates.formatFull(it.toInstant(), true, zone) } ?: "无") { pickDate = true }
        if (dueLocal != null) {
            // For example, a task due at 14:30 turned all-day becomes due at that day's midnight.
            // Turning all-day off then gives 09:00, not 14:30.
            Row(
                Modifier.fillMaxWidth()
                    .toggleable(value = task.isAllDay, role = Role.Switch) { allDay ->
                        val day = dueLocal.toLocalDate()
                        // An all-day due is the day's start; leaving all-day starts at 09:00.
                        if (allDay) setDue(day.atStartOfDay(), true) else setDue(day.atTime(9, 0), false)
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("全天", color = colors.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Switch(checked = task.isAllDay, onCheckedChange = null)
            }
            // An all-day due has no time row, so the time picker can only be opened for a timed
            // due.
            if (!task.isAllDay) ValueRow("时间", TIME.format(dueLocal)) { pickTime = true }
            TextButton(onClick = { setDue(null, false) }) { Text("清除日期", color = colors.danger) }
        }

        Section("重复")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is on only when the stored rule equals its preset exactly.
            PRESET_RULES.forEach { (rule, name) ->
                FilterChip(
                    selected = task.rrule == rule,
                    onClick = { edit({ copy(rrule = rule) }) { vm.setRepeat(it, rule, it.repeatFrom) } },
                    label = { Text(name) },
                )
            }
        }
        // A rule that is none of the presets (e.g. set on another device) is shown as it is.
        if (PRESET_RULES.none { it.first == task.rrule }) {
            Text("当前：${Recurrence.describe(task.rrule)}", color = colors.inkDim, style = MaterialTheme.typography.bodySmall)
        }
        // The repeat-from choice is shown only while the task has a rule.
        if (task.rrule.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(REPEAT_FROM_DUE to "按截止日期", REPEAT_FROM_COMPLETION to "按完成时间").forEach { (from, name) ->
                    FilterChip(
                        selected = task.repeatFrom == from,
                        onClick = { edit({ copy(repeatFrom = from) }) { vm.setRepeat(it, it.rrule, from) } },
                        label = { Text(name) },
                    )
                }
            }
        }

        Section("清单")
        // A task without a project belongs to the inbox.
        val current = projects.firstOrNull { it.id == task.projectId }
            ?: projects.firstOrNull { it.isInbox && task.projectId == null }
        // When projectId matches no listed project, current is null and the label falls back to
        // "收集箱".
        Box {
            Row(
                Modifier.fillMaxWidth().clickable { projectMenu = true }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(current?.name ?: "收集箱", color = colors.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, "选择清单", tint = colors.inkDim)
            }
            DropdownMenu(expanded = projectMenu, onDismissRequest = { projectMenu = false }) {
                // Archived projects are left out of the menu. A task in one still shows its
                // project's name above, but no menu item is checked.
                projects.filter { it.archivedAt == null }.forEach { p ->
                    DropdownMenuItem(
                        text = { Text(p.name) },
                        onClick = {
                            projectMenu = false
                            if (p.id != current?.id) edit({ copy(projectId = p.id) }) { vm.moveToProject(it, p.id) }
                        },
                        trailingIcon = if (p.id == current?.id) { { Icon(Icons.Filled.Check, null) } } else null,
                    )
                }
            }
        }

        Section("标签")
        if (tags.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                tags.forEach { tag ->
                    InputChip(
                        selected = false,
                        onClick = { vm.detachTag(task.id, tag.id) },
                        label = { Text("#${tag.name}") },
                        trailingIcon = { Icon(Icons.Filled.Close, "移除标签：${tag.name}", Modifier.size(16.dp)) },
                    )
                }
            }
        }
        // AddField has already trimmed the text. The leading '#' is removed and the rest trimmed
        // again, so "# work" becomes "work", and "#" alone is ignored.
        AddField("添加标签") { typed ->
            val name = typed.removePrefix("#").trim()
            if (name.isNotEmpty()) vm.attachTagByName(task.id, name)
        }

        Section("检查清单")
        checklist.forEach { item ->
            CheckRow(item.title, item.checked, onToggle = { vm.toggleChecklistItem(item) }) {
                IconButton(onClick = { vm.deleteChecklistItem(item.id) }) {
                    Icon(Icons.Filled.Close, "删除检查项：${item.title}", tint = colors.inkDim)
                }
            }
        }
        AddField("添加检查项") { vm.addChecklistItem(task.id, it) }

        Section("子任务")
        subtasks.forEach { sub ->
            CheckRow(sub.title, sub.status == STATUS_DONE, onToggle = { vm.toggle(sub) })
        }
        // The whole current task is passed, not just its id.
        AddField("添加子任务") { vm.addSubtask(task, it) }

        Section("提醒")
        // Adding a preset that is already there is a no-op in the repository.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each preset chip asks the view model for a reminder at that offset; the list below
            // updates from the reminders flow.
            REMINDER_PRESETS.forEach { (offset, name) ->
                AssistChip(onClick = { vm.addReminder(task.id, offset) }, label = { Text(name) })
            }
        }
        reminders.forEach { r ->
            val name = reminderName(r)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Notifications, null, Modifier.size(18.dp), tint = colors.inkDim)
                Spacer(Modifier.width(12.dp))
                Text("${name}提醒", color = colors.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.deleteReminder(r.id) }) {
                    Icon(Icons.Filled.Close, "删除提醒：$name", tint = colors.inkDim)
                }
            }
        }
        Spacer(Modifier.height(40.dp))
    }

    if (pickDate) {
        // The picker works in UTC midnights; the chosen day is then placed in the device zone.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (dueLocal?.toLocalDate() ?: LocalDate.now(zone))
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    pickDate = false
                    state.selectedDateMillis?.let { ms ->
                        val day = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                        // A timed due keeps its time of day; otherwise the new due is all-day.
                        if (dueLocal != null && !task.isAllDay) setDue(day.atTime(dueLocal.toLocalTime()), false)
                        else setDue(day.atStartOfDay(), true)
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消") } },
        ) {
            DatePicker(state)
        }
    }

    // Also needs dueLocal, so the dialog cannot open over a due date that has just been cleared.
    if (pickTime && dueLocal != null) {
        val state = rememberTimePickerState(initialHour = dueLocal.hour, initialMinute = dueLocal.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = {
                TextButton(onClick = {
                    pickTime = false
                    setDue(dueLocal.toLocalDate().atTime(state.hour, state.minute), false)
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { pickTime = false }) { Text("取消") } },
            text = { TimePicker(state) },
        )
    }
}

private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** "提前 5 分钟" for a preset offset, otherwise built from the offset or the absolute time. */
private fun reminderName(r: ReminderEntity): String {
    val offset = r.offsetMinutes
    if (offset != null) {
        return REMINDER_PRESETS.firstOrNull { it.first == offset }?.second ?: when {
            offset < 0 -> "提前 ${-offset} 分钟"
            offset == 0 -> "到期时"
            else -> "到期后 $offset 分钟"
        }
    }
    return SyncClock.parseOrNull(r.absoluteAt)?.let { Dates.formatFull(it, false) } ?: ""
}

/** A section heading as in the settings screen. */
@Composable
private fun Section(title: String) {
    // Unlike the calendar's heading, this one adds no Column of its own. Its pieces go straight
    // into the caller's Column, starting with 24 dp of space.
    val colors = SkuldTheme.colors
    Spacer(Modifier.height(24.dp))
    Text(title, color = colors.inkDim, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(4.dp))
    HorizontalDivider(color = colors.line)
    Spacer(Modifier.height(4.dp))
}

/** A tappable label / value row. */
@Composable
private fun ValueRow(label: String, value: String, onClick: () -> Unit) {
    val colors = SkuldTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, color = colors.inkDim, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A checkbox row; tapping anywhere on it but the trailing content toggles it. */
@Composable
private fun CheckRow(
    title: String,
    checked: Boolean,
    onToggle: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    val colors = SkuldTheme.colors
    // The Checkbox has no handler of its own, so a tap on it reaches the row. Clicks on the
    // trailing button are taken by that button.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Checkbox) { onToggle() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.padding(12.dp))
        Text(
            title,
            color = if (checked) colors.inkDim else colors.ink,
            style = MaterialTheme.typography.bodyMedium,
            textDecoration = if (checked) TextDecoration.LineThrough else null,
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}

/** A text field with an add button; the trimmed text is added on the button or IME done, never blank. */
@Composable
private fun AddField(label: String, onAdd: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    // The text is cleared only after a non-blank value was added.
    val submit = {
        val value = text.trim()
        if (value.isNotEmpty()) {
            onAdd(value)
            text = ""
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier.weight(1f),
        )
        // Disabled while the text is blank. Pressing Done on blank text is ignored by submit's own
        // check.
        IconButton(onClick = submit, enabled = text.isNotBlank()) { Icon(Icons.Filled.Add, label) }
    }
}
