/*
 * Returns null for every item, whatever is passed in.
 */
package cn.teltefen.skuld.ui.home

object TaskListBodyDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
