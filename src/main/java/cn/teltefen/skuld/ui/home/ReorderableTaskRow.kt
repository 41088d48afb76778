package cn.teltefen.skuld.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity

/**
 * A [TaskRow] that a long-press drag moves within [allTasks]; the dragged row follows the finger
 * above its neighbours and does not swipe while it is dragged.
 */
@Composable
internal fun ReorderableTaskRow(
    task: TaskEntity,
    reorder: ReorderState,
    allTasks: List<TaskEntity>,
    tagsByTask: Map<String, List<TagEntity>>,
    projectName: (String) -> String?,
    onToggle: (TaskEntity) -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (TaskEntity) -> Unit,
) {
    val dragging = reorder.draggingKey == task.id
    TaskRow(
        task = task,
        tags = tagsByTask[task.id].orEmpty(),
        projectName = task.projectId?.let(projectName),
        onToggle = TaskListBodyReorderToggleAction(onToggle, task),
        onClick = TaskListBodyReorderOpenAction(onOpen, task),
        onDelete = TaskListBodyReorderDeleteAction(onDelete, task),
        modifier = Modifier
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer(TaskListBodyGraphicsLayer(dragging, reorder))
            .reorderable(reorder, task.id, TaskListBodyIds(allTasks)),
        swipeEnabled = !dragging,
    )
}
