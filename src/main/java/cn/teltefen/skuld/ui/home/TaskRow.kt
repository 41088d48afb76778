/*
 * Draws one task as a list row that can be swiped right to trigger onToggle or left to trigger
 * onDelete, and that shows a round priority-coloured checkbox, the title and a line of metadata.
 * TaskRow owns the swipe state and wraps TaskRowContent, which derives done, overdue and which
 * metadata to show from the task, the given tags and the project name. Checkbox and TagChip are
 * the small pieces the content draws. onToggle can be reached both by swiping and by tapping the
 * checkbox, while a tap anywhere else on the row calls onClick.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.STATUS_DONE
import cn.teltefen.skuld.lib.Dates
import cn.teltefen.skuld.ui.theme.SkuldTheme
import cn.teltefen.skuld.ui.theme.priorityColor

/** 通用任务行：圆形 checkbox（优先级环）+ 标题 + 元信息 + 滑动手势。 */
@Composable
fun TaskRow(
    task: TaskEntity,
    tags: List<TagEntity>,
    projectName: String?,
    onToggle: () -> Unit,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    swipeEnabled: Boolean = true,
) {
    val colors = SkuldTheme.colors
    // The state drives both the drag gesture and the background colour, and its currentValue
    // changes only once a swipe passes the dismiss threshold.
    val dismissState = rememberSwipeToDismissBoxState()

    // 一次性滑动事件：决定后立即 snapTo(Settled) 回弹，不保留“停留已删除”状态。
    LaunchedEffect(dismissState.currentValue) {
        when (dismissState.currentValue) {
            SwipeToDismissBoxValue.StartToEnd -> {
                // This is the same callback the checkbox tap uses, so a right swipe and a tap on
                // the checkbox have the same effect.
                onToggle()
                dismissState.snapTo(SwipeToDismissBoxValue.Settled)
            }
            SwipeToDismissBoxValue.EndToStart -> {
                // Delete fires as soon as the swipe settles, but the row is snapped back rather
                // than kept dismissed, so it stays visible until the caller removes the task from
                // the list.
                onDelete()
                dismissState.snapTo(SwipeToDismissBoxValue.Settled)
            }
            else -> {}
        }
    }

    // With swipeEnabled false the row cannot be dragged and only taps work. In the background,
    // every dismissDirection other than StartToEnd, Settled included, draws the danger colour with
    // the delete icon aligned to the end.
    SwipeToDismissBox(
        state = dismissState,
        gesturesEnabled = swipeEnabled,
        modifier = modifier,
        backgroundContent = {
            val toEnd = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            val bg = if (toEnd) colors.accent else colors.danger
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bg)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = if (toEnd) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (toEnd) Icons.Filled.Check else Icons.Filled.Delete,
                    contentDescription = if (toEnd) "完成" else "删除",
                    tint = Color.White,
                )
            }
        },
    ) {
        // onDelete is not passed on, so deletion is reachable only through the swipe.
        TaskRowContent(task, tags, projectName, onToggle, onClick)
    }
}

@Composable
private fun TaskRowContent(
    task: TaskEntity,
    tags: List<TagEntity>,
    projectName: String?,
    onToggle: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = SkuldTheme.colors
    // Only STATUS_DONE counts as done. Any other value renders as not done.
    val done = task.status == STATUS_DONE
    // A change in status fades the row between 1 and 0.45 instead of switching at once.
    val rowAlpha by animateFloatAsState(
        targetValue = if (done) 0.45f else 1f,
        label = "doneAlpha",
    )

    // Because background comes before alpha in the chain, the surface fill stays opaque and only
    // the content fades. Clickable sits outside the padding, so the padded margin also reacts to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .alpha(rowAlpha),
        verticalAlignment = Alignment.Top,
    ) {
        // 圆形 checkbox：优先级颜色作环/填充色
        Checkbox(
            done = done,
            priority = task.priority,
            onToggle = onToggle,
        )

        Spacer(Modifier.width(12.dp))

        // Weight 1 gives the text column all the width left after the 22dp checkbox and the 12dp
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = task.title,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.ink,
                textDecoration = if (done) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // A null result means no due text is drawn.
            val due = Dates.formatDue(task.dueAt, task.isAllDay)
            // Done tasks are never marked overdue, so a finished task with a past due time shows
            // the dim colour instead of the danger colour.
            val overdue = !done && Dates.isOverdue(task.dueAt)
            // For example, a task with no due time, no repeat rule and no project but one tag
            // still gets the metadata row. With none of the four, only the title is shown and the
            // 4dp gap is skipped.
            val hasMeta = due != null || tags.isNotEmpty() || projectName != null || task.rrule.isNotEmpty()
            if (hasMeta) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (due != null) {
                        Text(
                            text = due,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (overdue) colors.danger else colors.inkDim,
                        )
                    }
                    // Any non-empty rrule shows the icon, and the rule itself is not read here.
                    if (task.rrule.isNotEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Outlined.Repeat,
                            contentDescription = "重复",
                            modifier = Modifier.size(13.dp),
                            tint = colors.inkDim,
                        )
                    }
                    // At most three tags are drawn in list order, so with five tags the last two
                    // are not shown.
                    tags.take(3).forEach { t ->
                        Spacer(Modifier.width(6.dp))
                        TagChip(t.name)
                    }
                    if (projectName != null) {
                        // The weighted spacer pushes the project name to the trailing edge of the
                        // row.
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = projectName,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.inkDim,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** 22dp 圆形完成按钮：未完成为优先级色空心环，完成后填充优先级色 + 白色对钩。 */
@Composable
private fun Checkbox(done: Boolean, priority: Int, onToggle: () -> Unit) {
    val ring = priorityColor(priority)
    // The box has its own clickable, so a tap on the checkbox calls onToggle and does not reach
    // the row's onClick.
    Box(
        modifier = Modifier
            .size(22.dp)
            .border(1.5.dp, ring, CircleShape)
            .background(if (done) ring else Color.Transparent, CircleShape)
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The check icon appears only when done, and an undone task shows just the empty ring.
        if (done) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "取消完成",
                modifier = Modifier.size(15.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Prefixes the name with "#", so "work" is shown as "#work" in accent text on a rounded background
 * of the accent colour at 12% alpha.
 */
@Composable
fun TagChip(name: String) {
    val colors = SkuldTheme.colors
    Text(
        text = "#$name",
        style = MaterialTheme.typography.labelSmall,
        color = colors.accent,
        modifier = Modifier
            .background(colors.accent.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}
