/*
 * Turns an index into the key computed for the item there.
 */
package cn.teltefen.skuld.ui.home

class TaskListBodyItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
