/*
 * Turns a raw search string into a SearchQuery and checks single tasks against text and due
 * filters. parse removes the first !priority word when it names a known level, then removes every
 * #tag, and collapses the rest into free text. score ranks title hits above content hits, and
 * earlier positions score higher. matchesDue compares a task's parsed due time with now, or with
 * the end of a local day in the given zone.
 */
package cn.teltefen.skuld.lib

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.PRIORITY_HIGH
import cn.teltefen.skuld.data.model.PRIORITY_LOW
import cn.teltefen.skuld.data.model.PRIORITY_MEDIUM
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale

/** Helpers for query parsing, substring scoring and due-date filtering. */
object Search {

    private val PRIORITY_WORDS = mapOf(
        "高" to PRIORITY_HIGH, "中" to PRIORITY_MEDIUM, "低" to PRIORITY_LOW,
        "high" to PRIORITY_HIGH, "medium" to PRIORITY_MEDIUM, "low" to PRIORITY_LOW,
    )

    // Group chars exclude spaces so `!High` stops before a following `#tag`.
    private val PRIORITY_RE = Regex("(?:^|\\s)!([\\u4e00-\\u9fa5A-Za-z]+)")
    private val TAG_RE = Regex("(?:^|\\s)#([^\\s#]+)")
    private val SPACES = Regex("\\s+")

    fun parse(input: String): SearchQuery {
        var rest = input
        var priority: Int? = null
        // Only the first !word is tried; an unknown word stays in the text and no later one is
        // checked.
        PRIORITY_RE.find(rest)?.let { m ->
            val p = PRIORITY_WORDS[m.groupValues[1].lowercase()]
            if (p != null) {
                priority = p
                rest = rest.replaceFirst(m.value, " ")
            }
        }
        val tags = TAG_RE.findAll(rest).map { it.groupValues[1] }.toList()
        rest = TAG_RE.replace(rest, " ")
        return SearchQuery(text = rest.replace(SPACES, " ").trim(), tags = tags, priority = priority)
    }

    /** Case-insensitive substring score; higher is better; null means no match. */
    fun score(task: TaskEntity, text: String): Int? {
        if (text.isEmpty()) return 0
        val q = text.lowercase()
        val title = task.title.lowercase()
        val ti = title.indexOf(q)
        // An exact title scores 1000; otherwise the score is 500 minus the offset, capped so title
        // hits stay at least 100; for example, "milk" in "buy milk" gives 495.
        if (ti >= 0) return if (title == q) 1000 else 500 - ti.coerceAtMost(400)
        val ci = task.content.lowercase().indexOf(q)
        if (ci >= 0) return 100 - ci.coerceAtMost(90)
        return null
    }

    fun matchesDue(
        task: TaskEntity,
        due: DueFilter,
        now: Instant = SyncClock.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = when (due) {
        DueFilter.ANY -> true
        DueFilter.NONE -> task.dueAt == null
        else -> {
            val at = SyncClock.parseOrNull(task.dueAt)
                ?: return false
            val endOfToday = now.atZone(zone).toLocalDate().atTime(LocalTime.MAX).atZone(zone).toInstant()
            when (due) {
                DueFilter.OVERDUE -> at.isBefore(now)
                // There is no lower bound here, so overdue tasks also pass TODAY and WEEK.
                DueFilter.TODAY -> !at.isAfter(endOfToday)
                DueFilter.WEEK ->
                    !at.isAfter(now.atZone(zone).toLocalDate().plusDays(7).atTime(LocalTime.MAX).atZone(zone).toInstant())
                else -> true
            }
        }
    }
}
