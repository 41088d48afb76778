/*
 * Bundles title, optional local due time, all-day flag, priority and tags into one value.
 */
package cn.teltefen.skuld.lib

import java.time.LocalDateTime

data class ParsedQuickAdd(
    val title: String,
    val dueAt: LocalDateTime?,
    val isAllDay: Boolean,
    val priority: Int,
    val tags: List<String>
)
