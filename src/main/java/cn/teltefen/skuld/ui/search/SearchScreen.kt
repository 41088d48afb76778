/*
 * Shows a search screen over all lists: a text field for the query and a row of filter chips for
 * status, due date and list. The query text and the Filters value live as local state here and are
 * passed together to vm.search, whose flow is collected into the result list. FilterBar never
 * changes filters itself; it hands a modified copy back through its callback, and that new value
 * feeds the next search. Each result is drawn with the shared TaskRow, with its tags from
 * vm.tagsByTask and its list name looked up from vm.projects.
 */
package cn.teltefen.skuld.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.lib.DueFilter
import cn.teltefen.skuld.lib.Filters
import cn.teltefen.skuld.lib.StatusFilter
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.home.EmptyState
import cn.teltefen.skuld.ui.home.TaskRow
import cn.teltefen.skuld.ui.theme.SkuldColors
import cn.teltefen.skuld.ui.theme.SkuldTheme

/**
 * 跨清单搜索：顶部输入框 + 状态 / 到期 / 清单筛选条。
 */
@Composable
fun SearchScreen(vm: AppViewModel, onOpenTask: (String) -> Unit, onBack: () -> Unit) {
    val colors = SkuldTheme.colors
    var query by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(Filters()) }

    // The result list starts empty until the flow first emits, so with a non-blank query the "no
    // matching tasks" message can show before results arrive.
    val results by vm.search(query, filters).collectAsStateWithLifecycle(initialValue = emptyList())
    val tagsByTask by vm.tagsByTask.collectAsStateWithLifecycle()
    val projects by vm.projects.collectAsStateWithLifecycle()
    // The id-to-project map is rebuilt only when the projects list changes. The id/name pairs for
    // the filter menu are recomputed on every recomposition.
    val projectsById = remember(projects) { projects.associateBy { it.id } }
    val projectPairs = projects.map { it.id to it.name }

    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once, when the screen enters composition, not on every
    // query change.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        TextField(
                            value = query,
                            onValueChange = { query = it },
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            placeholder = { Text("搜索，可用 #标签 !优先级", color = colors.inkDim) },
                            trailingIcon = {
                                if (query.isNotEmpty()) {
                                    // The clear button appears only while there is text. Clearing
                                    // the text with default filters brings back the start prompt
                                    // rather than an empty result.
                                    IconButton(onClick = { query = "" }) {
                                        Icon(Icons.Filled.Close, "清空", Modifier.size(18.dp), tint = colors.inkDim)
                                    }
                                }
                            },
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface, navigationIconContentColor = colors.ink),
                )
                // Each chip action replaces filters with a new value, which changes the arguments
                // of the search call above.
                FilterBar(filters, projectPairs) { filters = it }
                HorizontalDivider(color = colors.line)
            }
        },
        containerColor = colors.sunken,
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The first matching branch wins. A blank query with default filters shows the prompt
            // no matter what results holds. A blank query with any changed filter still lists
            // results, so filters alone can drive a search.
            when {
                query.isBlank() && filters.isDefault -> EmptyState("输入关键词开始搜索")
                results.isEmpty() -> EmptyState("没有匹配的任务")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by task id keeps each row's identity when tasks move or drop out
                    // as the query changes.
                    items(results, key = { it.id }) { task ->
                        SearchResultItem(task, projectsById, tagsByTask, vm, onOpenTask, colors)
                    }
                }
            }
        }
    }
}

/** One result: its task row with tags and list name; a tap opens the task, the box toggles it. */
@Composable
private fun SearchResultItem(
    task: TaskEntity,
    projectsById: Map<String, ProjectEntity>,
    tagsByTask: Map<String, List<TagEntity>>,
    vm: AppViewModel,
    onOpenTask: (String) -> Unit,
    colors: SkuldColors,
) {
    // A task with no tag entry gets an empty list. The list name is null when projectId is null or
    // matches no loaded project. Toggle and delete go straight to the view model, and the search
    // flow then shows the change.
    TaskRow(
        task = task,
        tags = tagsByTask[task.id].orEmpty(),
        projectName = task.projectId?.let { projectsById[it]?.name },
        onToggle = { vm.toggle(task) },
        onClick = { onOpenTask(task.id) },
        onDelete = { vm.deleteTask(task.id) },
    )
    HorizontalDivider(color = colors.line)
}

/**
 * Builds a horizontally scrolling row of three chips and an optional reset link. Each chip builds
 * a copy of filters with a single field changed and passes it to onChange. Only the list chip's
 * menu-open flag is kept as local state.
 */
@Composable
private fun FilterBar(
    filters: Filters,
    projects: List<Pair<String, String>>,
    onChange: (Filters) -> Unit,
) {
    val colors = SkuldTheme.colors
    var projectMenu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 状态
        val statusLabel = when (filters.status) {
            StatusFilter.ACTIVE -> "未完成"
            StatusFilter.DONE -> "已完成"
            StatusFilter.ALL -> "全部状态"
        }
        // Tapping cycles ACTIVE → DONE → ALL and back to ACTIVE, so three taps return to the
        // start.
        val nextStatus = when (filters.status) {
            StatusFilter.ACTIVE -> StatusFilter.DONE
            StatusFilter.DONE -> StatusFilter.ALL
            StatusFilter.ALL -> StatusFilter.ACTIVE
        }
        // The chip is highlighted whenever status is not ACTIVE, so ACTIVE acts as the
        // unhighlighted baseline.
        Chip(label = statusLabel, active = filters.status != StatusFilter.ACTIVE) { onChange(filters.copy(status = nextStatus)) }

        // 到期
        val dueLabel = when (filters.due) {
            DueFilter.ANY -> "任何日期"
            DueFilter.OVERDUE -> "已逾期"
            DueFilter.TODAY -> "今天"
            DueFilter.WEEK -> "最近七天"
            DueFilter.NONE -> "无日期"
        }
        // A five-step cycle. From WEEK one tap gives NONE (tasks without a date), and the next tap
        // gives ANY again.
        val nextDue = when (filters.due) {
            DueFilter.ANY -> DueFilter.OVERDUE
            DueFilter.OVERDUE -> DueFilter.TODAY
            DueFilter.TODAY -> DueFilter.WEEK
            DueFilter.WEEK -> DueFilter.NONE
            DueFilter.NONE -> DueFilter.ANY
        }
        Chip(label = dueLabel, active = filters.due != DueFilter.ANY) { onChange(filters.copy(due = nextDue)) }

        // 清单
        val projectLabel = projects.firstOrNull { it.first == filters.projectId }?.second ?: "所有清单"
        Box {
            // Unlike the other two chips, this one only opens a menu; the choice is applied by the
            // menu items below.
            Chip(label = projectLabel, active = filters.projectId != null) { projectMenu = true }
            DropdownMenu(expanded = projectMenu, onDismissRequest = { projectMenu = false }) {
                // Picking "all lists" clears projectId to null. Every item also closes the menu
                // after reporting the change.
                DropdownMenuItem(
                    text = { Text("所有清单") },
                    onClick = { onChange(filters.copy(projectId = null)); projectMenu = false },
                )
                projects.forEach { (id, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = { onChange(filters.copy(projectId = id)); projectMenu = false },
                    )
                }
            }
        }

        // The reset link shows only when filters differ from the default, and a tap sends a fresh
        // Filters().
        if (!filters.isDefault) {
            Spacer(Modifier.width(2.dp))
            Text(
                "重置",
                modifier = Modifier.padding(horizontal = 6.dp).clickable { onChange(Filters()) },
                color = colors.accent,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Wraps FilterChip so that all three filters share one style: a dim label when inactive, and an
 * accent label on a 16%-alpha accent background when active.
 */
@Composable
private fun Chip(label: String, active: Boolean, onClick: () -> Unit) {
    val colors = SkuldTheme.colors
    FilterChip(
        selected = active,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = colors.inkDim,
            selectedContainerColor = colors.accent.copy(alpha = 0.16f),
            selectedLabelColor = colors.accent,
        ),
    )
}
