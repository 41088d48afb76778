/*
 * Computes recurrence instants from RRULE strings with the dmfs RecurrenceRule iterator. parse
 * strips an optional RRULE: prefix and turns rules the library rejects into null. nextOccurrence
 * finds the first instance strictly after a given instant, and occurrencesBetween lists the
 * instances in a closed range. nextDueAfterCompletion chooses the start and cut-off instants for a
 * completed task and passes them to nextOccurrence, while describe maps a rule to a preset label.
 */
package cn.teltefen.skuld.lib

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.model.PRESET_RULES
import cn.teltefen.skuld.data.model.REPEAT_FROM_COMPLETION
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone
import org.dmfs.rfc5545.recur.RecurrenceRule

/**
 * RRULE 排期（dmfs lib-recur，RFC 5545）。约定：
 *  - 重复任务的 RESPECT FREQUENCY：下一次到期由 (原始到期, rrule) 决定，与完成时间无关；
 *  - FROM COMPLETION：下一触发时机由 (完成时间的时刻 + 重复算式) 决定，**日期**永远重置为
 *    "今天"（完成当日是新基准），新截止日期=[完成时刻+算式]，时间=原任务截止的 hh:mm:ss
 *    （周周六下午6点完成 → 下一个周六下午6点）；
 *  - 任何 lib 异常（罕见非法 rrule）一律降级为"不再重复"，不抛到 UI。
 */
object Recurrence {

    fun nextOccurrence(
        rrule: String,
        dtStart: Instant,
        after: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        val rule = parse(rrule) ?: return null
        return try {
            val iterator = rule.iterator(dtStart.toEpochMilli(), TimeZone.getTimeZone(zone))
            // fastForward skips ahead to after, but the loop still requires a strictly later
            // instance. So when dtStart equals after, as in nextDueAfterCompletion, that start
            // instance is passed over. A rule with no further instances, or a library exception,
            // gives null.
            if (iterator.hasNext()) iterator.fastForward(after.toEpochMilli())
            var next: Instant? = null
            while (iterator.hasNext()) {
                val ms = iterator.nextMillis()
                if (ms > after.toEpochMilli()) {
                    next = Instant.ofEpochMilli(ms)
                    break
                }
            }
            next
        } catch (e: Exception) {
            null
        }
    }

    /** 展开 [from, to] 区间内的全部出现时刻。供日历按月展开 RRULE 条目用。 */
    fun occurrencesBetween(
        rrule: String,
        dtStart: Instant,
        from: Instant,
        to: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
        limit: Int = 500,
    ): List<Instant> {
        val rule = parse(rrule) ?: return emptyList()
        val result = mutableListOf<Instant>()
        try {
            val iterator = rule.iterator(dtStart.toEpochMilli(), TimeZone.getTimeZone(zone))
            if (iterator.hasNext()) iterator.fastForward(from.toEpochMilli())
            // This collects instances from from through to, with both ends included, and stops at
            // limit so that an unbounded rule cannot grow the list without end.
            while (iterator.hasNext() && result.size < limit) {
                val ms = iterator.nextMillis()
                if (ms > to.toEpochMilli()) break
                result += Instant.ofEpochMilli(ms)
            }
        } catch (e: Exception) {
            // 无效 RRULE：返回已展开的部分，不抛。
        }
        return result
    }

    /**
     * 完成重复任务后的新截止。FROM COMPLETION 见本类注释；其余按旧截止算（可能已过期）。
     */
    fun nextDueAfterCompletion(
        task: TaskEntity,
        completedAt: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        if (task.rrule.isEmpty()) return null
        val due = SyncClock.parseOrNull(task.dueAt) ?: return null
        if (task.repeatFrom == REPEAT_FROM_COMPLETION) {
            val dueLocal = due.atZone(zone)
            // This keeps the completion day but takes the clock time from the old due. For
            // example, a task due at 18:00 and completed at 10:00 gets that day's 18:00 as its
            // base, and the result is the rule's first instance strictly after that base.
            val completedAtDueTime = completedAt.atZone(zone)
                .withHour(dueLocal.hour)
                .withMinute(dueLocal.minute)
                .withSecond(dueLocal.second)
                .withNano(dueLocal.nano)
                .toInstant()
            return nextOccurrence(task.rrule, completedAtDueTime, completedAtDueTime, zone)
        }
        return nextOccurrence(task.rrule, due, due, zone)
    }

    fun describe(rrule: String): String {
        if (rrule.isEmpty()) return "不重复"
        // The rule is matched exactly against the preset rules, and an unknown rule is shown as
        // its raw text.
        return PRESET_RULES.firstOrNull { it.first == rrule }?.second ?: rrule
    }

    private fun parse(rrule: String): RecurrenceRule? {
        if (rrule.isEmpty()) return null
        return try {
            RecurrenceRule(rrule.removePrefix("RRULE:"))
        } catch (e: Exception) {
            null
        }
    }
}
