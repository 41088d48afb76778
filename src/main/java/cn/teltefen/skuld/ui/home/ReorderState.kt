package cn.teltefen.skuld.ui.home

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Drag-to-reorder state for a vertical [LazyColumn]. Dragging moves items
 * live as the dragged row's center crosses other rows (a preview order is
 * kept, so other items visibly shift out of the way); auto-scrolls near the
 * viewport edges and commits a single move on drop.
 *
 * Built on lazy-list item info: the dragged row's center hit-tests against
 * the other visible rows' bounds and the preview list drives the rendered
 * order.
 */
class ReorderState(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val onDrop: (from: Int, to: Int) -> Unit,
) {
    var draggingKey by mutableStateOf<Any?>(null)
        private set
    var offsetY by mutableFloatStateOf(0f)
        private set
    private var startIndex = -1
    private var currentIndex = -1

    /** Current (preview) order while dragging; `null` when idle. */
    var previewOrder by mutableStateOf<List<Any>?>(null)
        private set

    fun onDragStart(key: Any, keys: List<Any>) {
        draggingKey = key
        previewOrder = keys
        // If key is not in keys, both indices stay -1 and onDragEnd never calls onDrop.
        startIndex = keys.indexOf(key)
        currentIndex = startIndex
        offsetY = 0f
    }

    fun onDrag(deltaY: Float) {
        val key = draggingKey ?: return
        val order = previewOrder ?: return
        offsetY += deltaY
        // If the dragged row is not visible, offsetY still accumulates, but there is no hit test
        // and no auto-scroll.
        val dragged = itemInfoFor(key) ?: return
        val center = dragged.offset + dragged.size / 2f + offsetY
        val target = listState.layoutInfo.visibleItemsInfo
            .filter { it.key != key && it.key in order }
            .firstOrNull { center.toInt() in it.offset..(it.offset + it.size) }
        if (target != null) {
            val targetIndex = order.indexOf(target.key)
            if (targetIndex >= 0 && targetIndex != currentIndex) {
                previewOrder = order.toMutableList().apply {
                    // Moves the dragged key to the target slot. For example, [a, b, c] with
                    // currentIndex 0 and targetIndex 2 becomes [b, c, a].
                    add(targetIndex, removeAt(currentIndex))
                }
                // Keep the dragged item visually under the finger while the
                // rows underneath shift by the target's delta.
                offsetY -= target.offset - dragged.offset
                currentIndex = targetIndex
            }
        }
        autoScroll(center, dragged.size)
    }

    private fun autoScroll(center: Float, itemSize: Int) {
        val info = listState.layoutInfo
        val top = info.viewportStartOffset.toFloat()
        val bottom = info.viewportEndOffset.toFloat()
        // The edge zone is one dragged-row height from each viewport edge.
        val edge = itemSize.toFloat()
        val delta = when {
            center < top + edge -> center - (top + edge)
            center > bottom - edge -> center - (bottom - edge)
            else -> 0f
        }
        // Scrolls 15% of the overshoot per drag event and skips overshoots of half a pixel or
        // less. A center 40 px inside the edge zone scrolls by 6 px.
        if (abs(delta) > 0.5f) {
            scope.launch { listState.scrollBy(delta * 0.15f) }
        }
    }

    fun onDragEnd() {
        // Copy both indices before reset() clears them to -1. onDrop then runs with the state
        // already idle, and only when the row ended somewhere other than where it started.
        val from = startIndex
        val to = currentIndex
        reset()
        if (from >= 0 && to >= 0 && from != to) onDrop(from, to)
    }

    fun onDragCancel() = reset()

    private fun reset() {
        draggingKey = null
        previewOrder = null
        offsetY = 0f
        startIndex = -1
        currentIndex = -1
    }

    private fun itemInfoFor(key: Any): LazyListItemInfo? =
        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
}
