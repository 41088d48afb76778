/*
 * Builds the home screen from the view model's flows: each flow is collected into state, and the
 * selected view decides the title, the empty message and whether the list is grouped by due-date
 * bucket or flat and drag-reorderable. Choosing a view in the drawer calls vm.selectView, and the
 * view model's view and tasks flows then drive the title and the list shown here. Local state
 * controls the quick-add sheet and the name dialog for new projects and folders, which are drawn
 * after the drawer. The sync indicator turns the sync state and the count of pending pushes into a
 * cloud icon with a badge.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.lib.Dates
import cn.teltefen.skuld.sync.SyncState
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.theme.SkuldTheme
import kotlinx.coroutines.launch

/**
 * Home shell: navigation drawer, a top app bar with the current view's name
 * and sync state, a FAB that opens the quick-add sheet, and the task list.
 * Smart views are grouped by due-date bucket; other views are flat and
 * drag-reorderable.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onOpenTask: (id: String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = SkuldTheme.colors
    val scope = rememberCoroutineScope()
    // The drawer starts closed, and only the menu button's coroutine opens it.
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // stopped and any new value recomposes this function.
    val view by vm.view.collectAsStateWithLifecycle()
    val tasks by vm.tasks.collectAsStateWithLifecycle()
    val projects by vm.projects.collectAsStateWithLifecycle()
    val groups by vm.projectGroups.collectAsStateWithLifecycle()
    val tags by vm.tags.collectAsStateWithLifecycle()
    val counts by vm.smartListCounts.collectAsStateWithLifecycle()
    val projectCounts by vm.projectCounts.collectAsStateWithLifecycle()
    val tagsByTask by vm.tagsByTask.collectAsStateWithLifecycle()
    val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
    val pendingCount by vm.pendingPushCount.collectAsStateWithLifecycle()
    val session by vm.session.collectAsStateWithLifecycle()

    // Set true by the FAB; only the sheet's own dismiss sets it false again.
    var showQuickAdd by remember { mutableStateOf(false) }
    // Null means no dialog is shown, and the kind string picks both the dialog title and which
    // create call runs on confirm.
    var newProjectDialog by remember { mutableStateOf<String?>(null) }  // "project" or "group"

    // Rebuilt only when the projects list changes, so each row's project lookup is a map read
    // instead of a scan.
    val projectsById = remember(projects) { projects.associateBy { it.id } }
    // Recomputed on every recomposition from the current view and the loaded projects and tags.
    val viewTitle = viewTitle(view, projects, tags)
    // Rows show a project name only in Smart and Tag views; in Project views the projectName
    // lambda passed below returns null.
    val showProjectName = view is TaskRepository.View.Smart || view is TaskRepository.View.Tag

    // Drawer gestures work only while the drawer is open, so it can be swiped shut but only opened
    // from the menu button. Choosing a view, the calendar or settings launches the close without
    // waiting for it; calendar and settings navigate straight away.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            SkuldDrawer(
                current = view, smartCounts = counts, groups = groups, projects = projects,
                projectCounts = projectCounts, tags = tags,
                userName = session.displayName,
                onSelect = { vm.selectView(it); scope.launch { drawerState.close() } },
                onOpenCalendar = { scope.launch { drawerState.close() }; onOpenCalendar() },
                onNewProject = { newProjectDialog = "project" },
                onNewGroup = { newProjectDialog = "group" },
                onOpenSettings = { scope.launch { drawerState.close() }; onOpenSettings() },
            )
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(viewTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Outlined.Menu, contentDescription = "菜单")
                        }
                    },
                    actions = {
                        SyncIndicator(syncStatus.state, pendingCount, onClick = { vm.syncNow() })
                        IconButton(onClick = onOpenSearch) {
                            Icon(Icons.Outlined.Search, contentDescription = "搜索")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = colors.surface,
                        titleContentColor = colors.ink,
                        navigationIconContentColor = colors.ink,
                        actionIconContentColor = colors.inkDim,
                    ),
                )
            },
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { showQuickAdd = true },
                    containerColor = colors.accent,
                    contentColor = colors.onAccent,
                ) {
                    Icon(Icons.Outlined.Add, contentDescription = "添加任务")
                }
            },
            containerColor = colors.sunken,
        ) { padding ->
            Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                // The empty check uses the raw task list, so a view with no tasks shows the
                // message and never builds the list or its reorder state.
                if (tasks.isEmpty()) {
                    EmptyState(emptyMessage(view))
                } else {
                    // Only Smart views are grouped. In onReorder, from is looked up in the
                    // un-previewed tasks list, so it has to index that list, and the view model
                    // gets the whole list together with the moved task's id and target index.
                    TaskListBody(
                        tasks = tasks,
                        grouped = view is TaskRepository.View.Smart,
                        tagsByTask = tagsByTask,
                        projectName = { id ->
                            if (showProjectName) projectsById[id]?.name else null
                        },
                        onToggle = HomeScreenToggleTask(vm),
                        onOpen = onOpenTask,
                        onDelete = { vm.deleteTask(it.id) },
                        onReorder = { from, to -> vm.reorder(tasks, tasks[from].id, to) },
                    )
                }
            }
        }
    }

    // Submitting adds the task but leaves the flag set, so the sheet stays open for further
    // entries until it is dismissed.
    if (showQuickAdd) {
        QuickAddSheet(
            onDismiss = { showQuickAdd = false },
            onSubmit = { vm.addTask(it) },
        )
    }
    // Both confirm and dismiss clear the kind, which removes the dialog on the next recomposition.
    newProjectDialog?.let { kind ->
        NameDialog(
            title = if (kind == "project") "新建清单" else "新建文件夹",
            onDismiss = { newProjectDialog = null },
            onConfirm = { name ->
                if (kind == "project") vm.createProject(name) else vm.createProjectGroup(name)
                newProjectDialog = null
            },
        )
    }
}

/**
 * Smart views use their list's own title. Project and tag views look the id up in the loaded lists
 * and fall back to a generic label when no entry matches, and a found tag gets a leading "#". The
 * when has no else, so every View subtype must have a branch.
 */
private fun viewTitle(
    view: TaskRepository.View,
    projects: List<ProjectEntity>,
    tags: List<TagEntity>,
): String = when (view) {
    is TaskRepository.View.Smart -> view.id.title
    is TaskRepository.View.Project -> projects.firstOrNull { it.id == view.id }?.name ?: "清单"
    is TaskRepository.View.Tag -> tags.firstOrNull { it.id == view.id }?.let { "#${it.name}" } ?: "标签"
}

/**
 * Only the TODAY and COMPLETED smart lists get their own message; every other view, including
 * other smart lists, gets the generic prompt to add a task.
 */
private fun emptyMessage(view: TaskRepository.View): String = when {
    view is TaskRepository.View.Smart && view.id == TaskRepository.SmartList.TODAY -> "今天没有到期的任务"
    view is TaskRepository.View.Smart && view.id == TaskRepository.SmartList.COMPLETED -> "还没有完成的任务"
    else -> "这里空着，点右下角加一条"
}

// ─── Body: grouped for Smart views, flat + reorder otherwise ──

@Composable
private fun TaskListBody(
    tasks: List<TaskEntity>,
    grouped: Boolean,
    tagsByTask: Map<String, List<TagEntity>>,
    projectName: (String) -> String?,
    onToggle: (TaskEntity) -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (TaskEntity) -> Unit,
    onReorder: (from: Int, to: Int) -> Unit,
) {
    val colors = SkuldTheme.colors
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The reorder state shares the list's scroll state and coroutine scope and reports a finished
    // drag through onReorder.
    val reorder = rememberReorderState(listState, scope, onReorder)

    // Render the list in the previewed order while a drag is in progress.
    val orderedTasks = remember(tasks, reorder.previewOrder) {
        // previewOrder holds task ids in dragged order, or null when no drag is in progress.
        val preview = reorder.previewOrder
        if (preview == null) tasks else {
            val byId = tasks.associateBy { it.id }
            // Ids that no longer match a task are dropped. For example, with tasks a, b, c and
            // preview b, a, c the rows render b, a, c, and if c has just been deleted they render
            // b, a.
            preview.mapNotNull { byId[it as String] }
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        if (grouped) {
            // Grouped by due-date bucket, no drag.
            val groups = tasks.groupBy { Dates.bucketOf(it.dueAt) }
            // Sections follow the declaration order of Dates.Bucket, not the order of the tasks,
            // and buckets with no tasks are skipped by the continue.
            for (bucket in Dates.Bucket.entries) {
                val bucketTasks = groups[bucket] ?: continue
                // The "header-" prefix keeps header keys apart from task-id keys, because every
                // key in one LazyColumn must be unique.
                item(key = "header-$bucket") {
                    // Only the OVERDUE bucket's label is drawn in the danger colour.
                    SectionLabel(Dates.bucketName(bucket), bucketTasks.size, highlight = bucket == Dates.Bucket.OVERDUE)
                }
                // Task ids serve as keys, so the same task may not appear in two buckets; bucketOf
                // returns a single bucket per task, which rules that out.
                items(bucketTasks, key = { it.id }) { task ->
                    TaskRow(
                        task = task, tags = tagsByTask[task.id].orEmpty(), projectName = task.projectId?.let(projectName),
                        onToggle = TaskListBodyToggleAction(onToggle, task), onClick = TaskListBodyOpenAction(onOpen, task),
                        onDelete = TaskListBodyDeleteAction(onDelete, task),
                    )
                }
            }
        } else {
            // The flat list renders the previewed order, and each row gets that same ordered list,
            // so drag positions are measured against what is on screen.
            items(orderedTasks, key = { it.id }) { task ->
                ReorderableTaskRow(
                    task = task, reorder = reorder, allTasks = orderedTasks,
                    tagsByTask = tagsByTask, projectName = projectName,
                    onToggle = onToggle, onOpen = onOpen, onDelete = onDelete,
                )
            }
        }
        item { Spacer(Modifier.height(88.dp)) }  // room below the FAB
    }
}

@Composable
private fun SectionLabel(text: String, count: Int, highlight: Boolean) {
    // Draws a full-width header on the sunken background with the bucket name followed by its task
    // count.
    val colors = SkuldTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.sunken)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When highlighted, only the name changes colour; the count always stays dim.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = if (highlight) colors.danger else colors.inkDim,
        )
        Spacer(Modifier.width(6.dp))
        Text(count.toString(), style = MaterialTheme.typography.labelSmall, color = colors.inkDim)
    }
}

// ─── Sync indicator (cloud icon w/ pending count) ──────────────────

@Composable
private fun SyncIndicator(state: SyncState, pending: Int, onClick: () -> Unit) {
    val colors = SkuldTheme.colors
    // The when covers every SyncState without an else. IDLE turns the warning colour while pushes
    // are still pending, so a queue that has not been sent stays visible even when nothing is
    // syncing.
    val (icon, tint) = when (state) {
        SyncState.SYNCING -> Icons.Outlined.CloudUpload to colors.accent
        SyncState.IDLE -> Icons.Outlined.CloudDone to
                (if (pending > 0) colors.warning else colors.inkDim)
        SyncState.OFFLINE -> Icons.Outlined.CloudOff to colors.inkDim
        SyncState.ERROR -> Icons.Outlined.ErrorOutline to colors.warning
        SyncState.UNAUTHORIZED -> Icons.Outlined.ErrorOutline to colors.danger
    }
    // Tapping the indicator in any state calls the supplied onClick, which the home screen wires
    // to a manual sync.
    IconButton(onClick = onClick) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = "同步状态", tint = tint)
            // The badge appears only when something is pending, and a count of zero shows the
            // plain icon.
            if (pending > 0) {
                // The badge is capped at three characters: 42 shows "42" and 150 shows "99+". The
                // offset pushes it past the icon's top-end corner.
                Text(
                    text = if (pending > 99) "99+" else pending.toString(),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 7.dp, y = (-6).dp)
                        .background(colors.warning, CircleShape)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = colors.onAccent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// ─── Name dialog (projects and folders) ────────────────────────────

@Composable
fun NameDialog(
    title: String,
    initial: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so the text is seeded from initial once; a later change to initial does
    // not reset what the user typed.
    var name by remember { mutableStateOf(initial) }
    // Confirm is disabled while the text is blank, and its click checks again before passing a
    // trimmed name, so "  Work " arrives as "Work". The dialog never closes itself; the caller's
    // callbacks must remove it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = { if (name.isNotBlank()) onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
