/*
 * Groups a due_at string by calendar day relative to today and turns it into short labels for
 * display. Every path parses first through SyncClock.parseOrNull and treats null as "no date".
 * Each call reads the current date in the given zone, which defaults to the system zone, so
 * results shift at midnight. isOverdue reuses bucketOf, so both agree on what counts as overdue.
 */
package cn.teltefen.skuld.lib

import cn.teltefen.skuld.data.model.PRIORITY_HIGH
import cn.teltefen.skuld.data.model.PRIORITY_LOW
import cn.teltefen.skuld.data.model.PRIORITY_MEDIUM
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * UI 侧的日期归桶与展示格式。解析交给 [SyncClock]，这里负责“已逾期 / 今天 / 明天 /
 * 最近七天 / 更远 / 无日期” 的分组，以及 “周一 / M月d日 / yyyy年M月d日” 这种相对日期展示。
 *
 * 没法解析的串一律归到 [Bucket.NONE]。
 */
object Dates {

    /** 相对今天的分组档位；解析不了的日期归到 NONE。 */
    enum class Bucket { OVERDUE, TODAY, TOMORROW, THIS_WEEK, LATER, NONE }

    /** 把一个串型 due_at 按所给时区归到某个“相对今天”的档位。 */
    fun bucketOf(dueAt: String?, zone: ZoneId = ZoneId.systemDefault()): Bucket {
        val instant = SyncClock.parseOrNull(dueAt) ?: return Bucket.NONE
        val today = LocalDate.now(zone)
        val day = instant.atZone(zone).toLocalDate()
        // Comparison is by calendar day in the zone, not by instant: at 23:45, an item due at
        // 23:30 the same day is still TODAY, not OVERDUE.
        return when {
            day.isBefore(today) -> Bucket.OVERDUE
            day == today -> Bucket.TODAY
            day == today.plusDays(1) -> Bucket.TOMORROW
            // Tomorrow is matched first, so THIS_WEEK covers today+2 through today+6; today+7
            // falls to LATER.
            day.isBefore(today.plusDays(7)) -> Bucket.THIS_WEEK
            else -> Bucket.LATER
        }
    }

    /** 单个 [Bucket] 对应的分组标签。 */
    fun bucketName(bucket: Bucket): String = when (bucket) {
        Bucket.OVERDUE -> "已逾期"
        Bucket.TODAY -> "今天"
        Bucket.TOMORROW -> "明天"
        Bucket.THIS_WEEK -> "最近七天"
        Bucket.LATER -> "更远"
        Bucket.NONE -> "无日期"
    }

    /**
     * 到期行的短标签——“今天 09:00” / “明天” / “周六” / “6月12日” / “2027年8月3日”。
     * 非全天事项在日期后追加 HH:mm。解析不了（空、null、格式损坏）返回 null。
     */
    fun formatDue(dueAt: String?, isAllDay: Boolean, zone: ZoneId = ZoneId.systemDefault()): String? {
        val instant = SyncClock.parseOrNull(dueAt) ?: return null
        val zoned = instant.atZone(zone)
        val day = zoned.toLocalDate()
        val today = LocalDate.now(zone)
        val datePart = when {
            day == today -> "今天"
            day == today.plusDays(1) -> "明天"
            day == today.minusDays(1) -> "昨天"
            // Only days today+2 to today+6 reach here. dayOfWeek.value runs 1..7, so subtracting
            // one gives indexes 0..6.
            day.isAfter(today) && day.isBefore(today.plusDays(7)) -> WEEKDAY_NAMES[day.dayOfWeek.value - 1]
            // Days before yesterday, and days a week or more ahead, land here or in the full-year
            // form below.
            day.year == today.year -> MONTH_DAY.format(day)
            else -> YEAR_MONTH_DAY.format(day)
        }
        // An item due today at 9:00 that is not all-day yields "今天 09:00".
        return if (isAllDay) datePart else "$datePart ${TIME.format(zoned)}"
    }

    /** 长日期——“7月15日 14:30” / “2027年8月3日”；今年省略年份，全天事项不带时间。 */
    fun formatFull(instant: Instant, isAllDay: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
        val zoned = instant.atZone(zone)
        // There are no relative labels here; only the year is compared with the current year in
        // the same zone.
        val base = if (zoned.year == LocalDate.now(zone).year) MONTH_DAY.format(zoned)
        else YEAR_MONTH_DAY.format(zoned)
        return if (isAllDay) base else "$base ${TIME.format(zoned)}"
    }

    /** 某条串型 due_at 是否已逾期——对损坏/缺失的日期返回 false。 */
    fun isOverdue(dueAt: String?, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        bucketOf(dueAt, zone) == Bucket.OVERDUE

    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance is shared across all calls.
     */
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日")
    private val YEAR_MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日")
    // 按 DayOfWeek 取值索引：周一 = 1 … 周日 = 7。
    private val WEEKDAY_NAMES = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
}

/** 优先级档——>=5 高，>=3 中，>=1 低，其余无。 */
fun priorityName(priority: Int): String = when {
    // Thresholds are checked from highest down, so each value gets the first label it meets;
    // anything below PRIORITY_LOW gets 无优先级.
    priority >= PRIORITY_HIGH -> "高优先级"
    priority >= PRIORITY_MEDIUM -> "中优先级"
    priority >= PRIORITY_LOW -> "低优先级"
    else -> "无优先级"
}
