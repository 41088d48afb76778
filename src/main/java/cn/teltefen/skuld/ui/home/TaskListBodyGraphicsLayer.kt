/*
 * Lifts a dragged row: it shifts by the reorder offset, casts a shadow and scales up 2 percent.
 * When not dragging, the layer is left unchanged.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.ui.graphics.GraphicsLayerScope

class TaskListBodyGraphicsLayer(private val dragging: Boolean, private val reorder: ReorderState) :
    (GraphicsLayerScope) -> Unit {
  override fun invoke(layer: GraphicsLayerScope) {
    layer.apply {
      if (dragging) {
        translationY = reorder.offsetY
        shadowElevation = 12f
        scaleX = 1.02f
        scaleY = 1.02f
      }
    }
  }
}
