/*
 * Turns an index into the content type of the item there; indexes outside the list throw.
 */
package cn.teltefen.skuld.ui.home

class TaskListBodyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
