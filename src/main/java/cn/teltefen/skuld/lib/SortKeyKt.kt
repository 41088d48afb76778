@file:JvmName("SortKeyKt")

package cn.teltefen.skuld.lib

/** Orders [items] by [key], breaking ties by [id]. */
fun <T> sortByKey(items: List<T>, key: (T) -> String, id: (T) -> String): List<T> =
    items.sortedWith(compareBy(key, id))
