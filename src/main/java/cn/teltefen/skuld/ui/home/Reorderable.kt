/*
 * Connects ReorderState to Compose: one state is remembered per LazyListState, and each row's
 * modifier feeds its long-press drag into it. Drag start reads the current key list, each step
 * forwards only the vertical delta, and end commits while cancel discards.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope

/** Remember a [ReorderState] bound to [listState]; call once per `LazyColumn`. */
@Composable
fun rememberReorderState(
    listState: LazyListState,
    scope: CoroutineScope,
    onDrop: (fromIndex: Int, toIndex: Int) -> Unit,
): ReorderState = remember(listState) { ReorderState(listState, scope, onDrop) }

/** Attach drag-to-reorder gesture handling to one row. */
fun Modifier.reorderable(
    state: ReorderState,
    key: Any,
    keys: () -> List<Any>,
): Modifier = pointerInput(key) {
    // pointerInput is keyed on the row key, so the detector restarts only when that key changes;
    // each change is consumed so other pointer handlers see it as used.
    detectDragGesturesAfterLongPress(
        onDragStart = { state.onDragStart(key, keys()) },
        onDragEnd = { state.onDragEnd() },
        onDragCancel = { state.onDragCancel() },
        onDrag = { change, amount ->
            change.consume()
            state.onDrag(amount.y)
        },
    )
}
