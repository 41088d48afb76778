/*
 * Renders the app's navigation drawer as one scrolling list, with a settings row fixed below it.
 * The list holds a title with an optional user name, one row per smart list with its count, and a
 * calendar entry. It then holds the projects: ungrouped ones first, then each folder followed by
 * its own projects. An optional tag section comes last. The only local state is the set of
 * collapsed folder ids. Everything else arrives as parameters, and every tap leaves through a
 * callback, so the caller owns which view is selected. A row is highlighted when `current` equals
 * a View built for that row. DrawerRow draws every row, ProjectRow adapts a project to it, and
 * SectionHeader draws titles with optional add buttons.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.ProjectGroupEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.ui.theme.SkuldTheme

/**
 * 导航抽屉：分组为 智能清单 / 日历 / 自定义清单(可折叠) / 标签 / 设置。
 * 自定义清单区标题右侧两个按钮：新建文件夹、新建清单。文件夹可折叠，
 * 用 KeyboardArrowRight/Down 提示折叠状态。
 */
@Composable
fun SkuldDrawer(
    current: TaskRepository.View,
    smartCounts: Map<TaskRepository.SmartList, Int>,
    groups: List<ProjectGroupEntity>,
    projects: List<ProjectEntity>,
    projectCounts: Map<String, Int>,
    tags: List<TagEntity>,
    userName: String?,
    onSelect: (TaskRepository.View) -> Unit,
    onOpenCalendar: () -> Unit,
    onNewProject: () -> Unit,
    onNewGroup: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The palette is read once here and shared by the title, the folder chevrons and the bottom
    // divider.
    val c = SkuldTheme.colors
    // 折叠状态按 group id 保存（rememberSaveable），旋转等配置变更后保留展开/折叠呈现。
    var collapsed by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Inside the sheet's column, the LazyColumn takes weight 1f, so the divider and settings row
    // below it keep their place at the bottom while the list scrolls.
    ModalDrawerSheet(
        modifier = Modifier.fillMaxHeight(),
        drawerContainerColor = c.surface,
    ) {
        // 主导航区设为可纵向滚动，保证项目多/标签多时仍可触达设置 footer。
        LazyColumn(modifier = Modifier.weight(1f)) {
            // 标题 + 用户名
            item {
                Column(Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 12.dp)) {
                    Text(
                        "Skuld",
                        style = MaterialTheme.typography.titleLarge,
                        color = c.accent,
                    )
                    // The name line is skipped entirely when userName is null or empty, so the
                    // title block then has only one line.
                    if (!userName.isNullOrEmpty()) {
                        Text(
                            userName,
                            style = MaterialTheme.typography.bodySmall,
                            color = c.inkDim,
                        )
                    }
                }
            }

            // 智能清单：4 个系统视图
            items(SmartList.entries) { s ->
                DrawerRow(
                    icon = s.icon(),
                    label = s.title,
                    count = smartCounts[s] ?: 0,
                    selected = current == TaskRepository.View.Smart(s),
                    onClick = { onSelect(TaskRepository.View.Smart(s)) },
                )
            }
            // The calendar row is never highlighted and always passes count 0, so it shows no
            // badge. It reports taps through onOpenCalendar instead of onSelect, so it never
            // changes `current`.
            item {
                DrawerRow(
                    icon = Icons.Outlined.CalendarMonth,
                    label = "日历",
                    count = 0,
                    selected = false,
                    onClick = onOpenCalendar,
                )
            }

            // 自定义清单 header（新建清单 + 新建文件夹按钮）
            item {
                // Both callbacks are passed, so both buttons appear, with the folder button to the
                // left of the plus button.
                SectionHeader("清单", onAdd = onNewProject, onAddFolder = onNewGroup)
            }

            // 顶层：未分组的清单（直接平铺）
            items(projects.filter { it.groupId == null }, key = { it.id }) { p ->
                ProjectRow(p, projectCounts[p.id] ?: 0, current, onSelect, indent = 0)
            }

            // 文件夹分组
            for (g in groups) {
                // The "group-" prefix keeps a folder's key distinct from a project key that has
                // the same id, because LazyColumn needs every key in the list to be unique.
                item(key = "group-" + g.id) {
                    // isCollapsed is read when the item composes. The click replaces the state
                    // with a new set, which recomposes the list. For example, with collapsed = {}
                    // a tap on folder "a" gives {"a"} and its projects vanish, and a second tap
                    // gives {} again.
                    val isCollapsed = g.id in collapsed
                    DrawerRow(
                        icon = Icons.Outlined.Folder,
                        label = g.name,
                        count = 0,
                        selected = false,
                        onClick = {
                            collapsed = if (isCollapsed) collapsed - g.id else collapsed + g.id
                        },
                        trailing = {
                            Icon(
                                if (isCollapsed) Icons.AutoMirrored.Filled.KeyboardArrowRight
                                else Icons.Filled.KeyboardArrowDown,
                                contentDescription = if (isCollapsed) "展开" else "折叠",
                                modifier = Modifier.size(18.dp),
                                tint = c.inkDim,
                            )
                        },
                    )
                }
                // This check runs outside the item, so a collapsed folder emits no child items at
                // all, rather than emitting hidden ones.
                if (g.id !in collapsed) {
                    // Projects in a folder are drawn with indent 1, so DrawerRow gives them 28dp
                    // of start padding instead of 12dp.
                    items(projects.filter { it.groupId == g.id }, key = { it.id }) { p ->
                        ProjectRow(p, projectCounts[p.id] ?: 0, current, onSelect, indent = 1)
                    }
                }
            }

            // 标签
            if (tags.isNotEmpty()) {
                // The tag header gets no callbacks, so SectionHeader draws it without any buttons.
                item {
                    SectionHeader("标签")
                }
                // The "tag-" prefix keeps tag keys apart from project keys, which use the bare id.
                items(tags, key = { "tag-" + it.id }) { tg ->
                    DrawerRow(
                        icon = Icons.AutoMirrored.Outlined.Label,
                        label = tg.name,
                        count = 0,
                        selected = current == TaskRepository.View.Tag(tg.id),
                        onClick = { onSelect(TaskRepository.View.Tag(tg.id)) },
                    )
                }
            }
            // This spacer leaves a gap between the last list item and the divider.
            item {
                Spacer(Modifier.height(8.dp))
            }
        }  // 关闭 LazyColumn

        // The divider and settings row sit outside the LazyColumn, so they stay visible however
        // long the list grows.
        HorizontalDivider(color = c.line)
        DrawerRow(
            icon = Icons.Outlined.Settings,
            label = "设置",
            count = 0,
            selected = false,
            onClick = onOpenSettings,
        )
        // This spacer keeps the settings row off the bottom edge of the sheet.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * The when is exhaustive over the enum, so any new SmartList entry will not compile until it gets
 * an icon here. NEXT7 uses the same icon as the calendar row.
 */
private fun SmartList.icon(): ImageVector = when (this) {
    SmartList.INBOX -> Icons.Outlined.Inbox
    SmartList.TODAY -> Icons.Outlined.DateRange
    SmartList.NEXT7 -> Icons.Outlined.CalendarMonth
    SmartList.COMPLETED -> Icons.Outlined.CheckCircle
}

/**
 * The inbox project gets the inbox icon and every other project gets a list icon. The row is
 * highlighted when `current` equals Project(project.id), and a tap sends that same view to
 * onSelect.
 */
@Composable
private fun ProjectRow(
    project: ProjectEntity,
    count: Int,
    current: TaskRepository.View,
    onSelect: (TaskRepository.View) -> Unit,
    indent: Int,
) {
    DrawerRow(
        icon = if (project.isInbox) Icons.Outlined.Inbox else Icons.AutoMirrored.Outlined.List,
        label = project.name,
        count = count,
        selected = current == TaskRepository.View.Project(project.id),
        onClick = { onSelect(TaskRepository.View.Project(project.id)) },
        indent = indent,
    )
}

@Composable
private fun DrawerRow(
    icon: ImageVector,
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    indent: Int = 0,
    trailing: (@Composable () -> Unit)? = null,
) {
    val c = SkuldTheme.colors
    // A selected row gets a 14% tint of the accent color, and any other row gets a transparent
    // background.
    val bg = if (selected) c.accent.copy(alpha = 0.14f) else Color.Transparent
    // The modifier order matters here. The outer padding comes before the background, so the
    // rounded highlight is inset from the sheet edges. The clickable comes after the background,
    // so its ripple is clipped to the same area. The inner padding comes last, so the whole padded
    // area responds to taps. Start padding is 12 + 16 × indent: 12dp at indent 0, 28dp at indent
    // 1.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .background(bg, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(start = (12 + 16 * indent).dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, since the label next to it carries the meaning, so it has no
        // content description.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (selected) c.accent else c.inkDim,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the label all the leftover width, which pushes the count and trailing
        // content to the right edge. Long names are cut to one line with an ellipsis.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) c.accent else c.ink,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // A count of zero or less draws no badge, which is why the calendar, folder, tag and
        // settings rows pass 0.
        if (count > 0) {
            Text(
                count.toString(),
                style = MaterialTheme.typography.labelSmall,
                color = c.inkDim,
            )
        }
        // The 6dp gap appears only when trailing content is given, so rows without it keep their
        // count flush to the right.
        trailing?.let {
            Spacer(Modifier.width(6.dp))
            it()
        }
    }
}

/**
 * SpaceBetween pins the title to the left and the button group to the right. Each button appears
 * only when its callback is non-null.
 */
@Composable
private fun SectionHeader(title: String, onAdd: (() -> Unit)? = null, onAddFolder: (() -> Unit)? = null) {
    val c = SkuldTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 18.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelSmall,
            color = c.inkDim,
        )
        Row {
            // 只为传入的回调渲染对应按钮
            if (onAddFolder != null) {
                // The 28dp box makes a larger tap target than the 16dp folder icon inside it.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(onClick = onAddFolder),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Folder,
                        contentDescription = "新建文件夹",
                        modifier = Modifier.size(16.dp),
                        tint = c.inkDim,
                    )
                }
            }
            // The plus button is drawn after the folder button, so it sits at the far right of the
            // header.
            if (onAdd != null) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(onClick = onAdd),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = "新建清单",
                        modifier = Modifier.size(18.dp),
                        tint = c.inkDim,
                    )
                }
            }
        }
    }
}
