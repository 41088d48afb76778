/*
 * Turns one line of quick-add text into a ParsedQuickAdd by running extractors in a fixed order
 * over a shrinking copy of the input: priority, then tags, then one date, then a time. Each
 * matched piece is replaced by a space through cut, so later patterns no longer see it, and the
 * leftover text with its whitespace collapsed becomes the title. A relative day word wins over a
 * weekday, which wins over a month/day. A time without a date falls on today, and a date without a
 * time is all-day at midnight.
 */
package cn.teltefen.skuld.lib

import cn.teltefen.skuld.data.model.PRIORITY_HIGH
import cn.teltefen.skuld.data.model.PRIORITY_LOW
import cn.teltefen.skuld.data.model.PRIORITY_MEDIUM
import cn.teltefen.skuld.data.model.PRIORITY_NONE
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * 快速添加的本地中文解析（无网络）。
 *
 * 识别（可任意组合、顺序无关）：
 *  - `#标签`            → [ParsedQuickAdd.tags]
 *  - `!高/!high/!1`     → [ParsedQuickAdd.priority]
 *  - 今天 / 明天 / 后天 / 大后天 / 周N / 下周N
 *  - `5月20日` / `5/20` / `5-20`
 *  - `14点` / `下午2点` / `上午10点半` / `14:30`（中文数字也支持）
 * 其余文本即任务标题。日期是纯函数可测：传入 [now] 方便断言。
 */
object QuickAdd {

    private val PRIORITY_WORDS = mapOf(
        "高" to PRIORITY_HIGH, "中" to PRIORITY_MEDIUM, "低" to PRIORITY_LOW, "无" to PRIORITY_NONE,
        "high" to PRIORITY_HIGH, "medium" to PRIORITY_MEDIUM, "med" to PRIORITY_MEDIUM, "low" to PRIORITY_LOW,
        "none" to PRIORITY_NONE, "1" to PRIORITY_LOW, "2" to PRIORITY_MEDIUM, "3" to PRIORITY_HIGH,
    )

    /**
     * These are offsets in days from now's date, and 昨天 is the only negative one.
     */
    private val RELATIVE_DAYS = mapOf(
        "今天" to 0L, "今日" to 0L, "明天" to 1L, "明日" to 1L,
        "后天" to 2L, "大后天" to 3L, "昨天" to -1L,
    )

    // 长词优先，避免“大后天”被“后天”先匹配
    private val RELATIVE_WORDS_LONGEST_FIRST = RELATIVE_DAYS.keys.sortedByDescending { it.length }

    private val PRIORITY_RE = Regex("""(?:^|\s)!([一-龥A-Za-z0-9]+)""")
    private val TAG_RE = Regex("""(?:^|\s)#([^\s#]+)""")
    private val WEEKDAY_RE = Regex("""(下)?(周[一二三四五六日天]|星期[一二三四五六日天])""")
    private val DATE_RE = Regex("""(?:^|\s)(\d{1,2})\s*[月/\-]\s*(\d{1,2})\s*日?""")
    private val TIME_RE =
        Regex("""(上午|早上|下午|晚上|中午)?\s*(\d{1,2}|[零一二两三四五六七八九十]+)\s*[:：点时]\s*(\d{1,2}|[零一二两三四五六七八九十]+|半)?\s*分?""")

    private val CN_DIGITS = mapOf(
        '零' to 0, '一' to 1, '两' to 2, '二' to 2, '三' to 3, '四' to 4, '五' to 5,
        '六' to 6, '七' to 7, '八' to 8, '九' to 9, '十' to 10,
    )

    fun parse(input: String, now: LocalDateTime = LocalDateTime.now()): ParsedQuickAdd {
        var rest = input
        val tags = mutableListOf<String>()
        var priority = PRIORITY_NONE

        // Only the first !word is tried. An unknown word stays in the title and priority stays PRIORITY_NONE.
        PRIORITY_RE.find(rest)?.let { m ->
            val word = m.groupValues[1].lowercase()
            PRIORITY_WORDS[word]?.let {
                priority = it
                rest = cut(rest, m.value)
            }
        }

        TAG_RE.findAll(rest).forEach { tags += it.groupValues[1] }
        rest = TAG_RE.replace(rest, " ")

        var date: LocalDate? = null

        // Matching is a plain substring search, so a word inside a longer phrase still counts, and
        // only the first word found in longest-first order is used and removed.
        RELATIVE_WORDS_LONGEST_FIRST
            .firstOrNull { rest.contains(it) }?.let { word ->
                date = now.toLocalDate().plusDays(RELATIVE_DAYS.getValue(word))
                rest = cut(rest, word)
            }

        if (date == null) {
            WEEKDAY_RE.find(rest)?.let { m ->
                val target = WEEKDAYS.getValue(m.groupValues[2])
                // This counts the days forward to the next such weekday and never gives today: on
                // a Wednesday, 周五 gives (5-3+7)%7 = 2, and 周三 gives 0, which is bumped to 7.
                var delta = (target - now.dayOfWeek.value + 7) % 7
                if (delta == 0) delta = 7
                // The 下 prefix picks that weekday in next week (weeks start on Monday), so 下周一 on
                // that Wednesday is 5 days out and 下周三 is 7.
                if (m.groupValues[1].isNotEmpty()) delta = target - now.dayOfWeek.value + 7
                date = now.toLocalDate().plusDays(delta.toLong())
                rest = cut(rest, m.value)
            }
        }

        if (date == null) {
            DATE_RE.find(rest)?.let { m ->
                val month = m.groupValues[1].toInt()
                val day = m.groupValues[2].toInt()
                if (month in 1..12 && day in 1..31) {
                    // LocalDate.of throws for a day the month lacks, such as 2/30, and runCatching
                    // turns that into null, which leaves the text in the title. A month/day that
                    // has already passed this year moves to next year.
                    runCatching { LocalDate.of(now.year, month, day) }.getOrNull()?.let {
                        date = if (it.isBefore(now.toLocalDate())) it.plusYears(1) else it
                        rest = cut(rest, m.value)
                    }
                }
            }
        }

        var time: LocalTime? = null
        TIME_RE.find(rest)?.let { m ->
            val rawHour = cnNumber(m.groupValues[2]) ?: return@let
            // Hours up to 24 pass this check. After the period word adjusts them, 24 or more is
            // rejected below, and any rejection leaves the text in the title.
            if (rawHour > 24) return@let
            var hour = rawHour
            // Under these rules 下午2点 becomes 14, 中午 forces 12 for any hour below 12, and 上午12点
            // becomes 0. An hour of 12 or more is left as it is by 下午.
            when (m.groupValues[1]) {
                "下午", "晚上" -> if (hour < 12) hour += 12
                "中午" -> if (hour < 12) hour = 12
                "上午", "早上" -> if (hour == 12) hour = 0
            }
            val minuteRaw = m.groupValues[3]
            val minute = when {
                minuteRaw == "半" -> 30
                // A minute part that cnNumber cannot read falls back to 0 and does not reject the
                // time.
                minuteRaw.isNotEmpty() -> cnNumber(minuteRaw) ?: 0
                else -> 0
            }
            if (minute >= 60 || hour >= 24) return@let
            time = LocalTime.of(hour, minute)
            if (date == null) date = now.toLocalDate()
            rest = cut(rest, m.value)
        }

        val title = rest.replace(Regex("\\s+"), " ").trim()
        // dueAt is null only when nothing set a date, since a matched time fills in today's date.
        val dueAt = date?.atTime(time ?: LocalTime.MIDNIGHT)
        return ParsedQuickAdd(
            title = title,
            dueAt = dueAt,
            isAllDay = date != null && time == null,
            priority = priority,
            tags = tags,
        )
    }

    private val WEEKDAYS = mapOf(
        "周一" to 1, "周二" to 2, "周三" to 3, "周四" to 4, "周五" to 5, "周六" to 6, "周日" to 7, "周天" to 7,
        "星期一" to 1, "星期二" to 2, "星期三" to 3, "星期四" to 4, "星期五" to 5, "星期六" to 6, "星期日" to 7, "星期天" to 7,
    )

    /**
     * Only the first literal occurrence is replaced, and it becomes a space so that the words on
     * either side do not merge.
     */
    private fun cut(text: String, matched: String): String = text.replaceFirst(matched, " ")

    /**
     * Reads Arabic digits or Chinese numerals up to 99: 十五 gives 15, 二十三 gives 23 and 四十五 gives 45.
     */
    private fun cnNumber(text: String): Int? {
        if (text.isEmpty()) return null
        if (text.all { it.isDigit() }) return text.toIntOrNull()
        if (text.length == 1) return CN_DIGITS[text[0]]
        if (text.length == 2 && text[0] == '十') return CN_DIGITS[text[1]]?.let { 10 + it }
        if (text[1] == '十') {                     // 二十 / 二十三 / 四十五
            val tens = CN_DIGITS[text[0]] ?: return null
            if (text.length == 2) return tens * 10
            return CN_DIGITS[text[2]]?.let { tens * 10 + it }
        }
        return null
    }
}

/**
 * Reads dueAt as wall-clock time in zone, and gives null when parsing found no date.
 */
fun ParsedQuickAdd.dueInstant(zone: ZoneId = ZoneId.systemDefault()): Instant? =
    dueAt?.atZone(zone)?.toInstant()
