/*
 * Pins the pure helpers QuickAdd, SortKey, Recurrence, Dates and Search to fixed inputs and
 * expected outputs. Quick-add cases all parse against one fixed Wednesday morning, so relative
 * words resolve to known calendar days. Date-bucket, label and due-filter cases instead build ISO
 * instants from the real today in the system zone through SyncClock.format, so they hold on
 * whatever day the suite runs. The tests share no mutable state and can run in any order.
 */
package cn.teltefen.skuld.lib

import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.sync.SyncClock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under the home jobs: quick-add parsing, sort keys, recurrence, date buckets, search. */
class LibRulesTest {
    /**
     * 2025-03-12 is a Wednesday, and every quick-add expectation below is a day counted from it;
     * for example "大后天" lands three days on, on 3-15.
     */
    private val wednesday = LocalDateTime.of(2025, 3, 12, 9, 0)
    private fun parse(s: String) = QuickAdd.parse(s, wednesday)
    /**
     * Pairs the due time with the all-day flag so one assertEquals checks both: a date alone gives
     * true, an explicit time gives false, and an unreadable date gives null to false.
     */
    private fun due(s: String) = parse(s).let { it.dueAt to it.isAllDay }
    /**
     * Midnight of the given day; the default year matches the reference date.
     */
    private fun day(m: Int, d: Int, y: Int = 2025) = LocalDate.of(y, m, d).atStartOfDay()

    @Test fun quickAddReadsRelativeDaysWeekdaysDatesAndTimes() {
        assertEquals(day(3, 12) to true, due("今天 a"))
        assertEquals(day(3, 15) to true, due("大后天 a"))
        // Past words resolve backwards (3-11); they are not pushed into the future.
        assertEquals(day(3, 11) to true, due("昨天 a"))
        // A bare weekday means the next one after the reference: Monday is 3-17, and Wednesday
        // itself goes a full week on to 3-19 rather than to today.
        assertEquals(day(3, 17) to true, due("周一 a"))
        assertEquals(day(3, 19) to true, due("星期三 a"))
        // The "下" prefix picks that weekday in the following week: this week's Friday is 3-14, so
        // 3-21; the following week's Monday is 3-17, the same day bare "周一" gives.
        assertEquals(day(3, 21) to true, due("下周五 a"))
        assertEquals(day(3, 17) to true, due("下周一 a"))
        assertEquals(day(5, 20) to true, due("5月20日 a"))
        // January 5 is already past in 2025, so the year rolls to 2026, while May 20 stays in
        // 2025.
        assertEquals(day(1, 5, 2026) to true, due("1/5 a"))
        // An impossible date gives no due date; the title check below shows the text stays in the
        // title.
        assertEquals(null to false, due("2月30日 a"))
        // The afternoon marker shifts 3 to 15 and combines with the relative day, giving 3-13
        // 15:00.
        assertEquals(day(3, 13).withHour(15) to false, due("明天下午3点 a"))
        // "半" adds 30 minutes; with no day word, the reference day 3-12 is used.
        assertEquals(day(3, 12).withHour(10).withMinute(30) to false, due("上午10点半 a"))
        assertEquals(day(3, 12).withHour(20) to false, due("晚上八点 a"))
        assertEquals(day(3, 12).withHour(15).withMinute(45) to false, due("下午三点四十五 a"))
        assertEquals(day(3, 12).withHour(14).withMinute(30) to false, due("14:30 a"))
        // Noon-by-twelve in the morning maps to hour 0, yet all-day stays false because a time was
        // given.
        assertEquals(day(3, 12) to false, due("上午12点 a"))
        // Hour 25 is rejected outright rather than wrapped, and the token stays in the title.
        assertEquals(null to false, due("25点 a"))
    }

    @Test fun quickAddReadsPriorityAndTagsAndLeavesTheRestAsTitle() {
        val p = parse("明天下午3点 交周报 !高 #工作 #周会")
        // The title is what remains after removing date, time, priority and tags; tags keep their
        // input order.
        assertEquals(listOf("交周报", 5, listOf("工作", "周会")), listOf(p.title, p.priority, p.tags))
        // The priority words map low 1, middle 3, high 5, none 0, matched case-insensitively; the
        // digit form "!2" also yields 3.
        for ((input, priority) in listOf("!low a" to 1, "!中 a" to 3, "!2 a" to 3, "!HIGH a" to 5, "!无 a" to 0)) assertEquals(priority, parse(input).priority)
        // An unknown priority word is neither consumed nor an error: it stays in the title and
        // priority stays 0.
        assertEquals("!紧急 a" to 0, parse("!紧急 a").let { it.title to it.priority })
        // The double space collapses to one, and the unreadable date is kept as title text.
        assertEquals("2月30日 体检", parse("2月30日  体检").title)
        assertEquals("25点 a", parse("25点 a").title)
        // When every token is consumed the title is empty; parse itself does not reject that.
        assertEquals("", parse("明天 !高 #工作").title)
    }

    @Test fun sortKeysGoBetweenBeforeAfterAndByPosition() {
        // With both bounds open the first key is "a0".
        assertEquals("a0", SortKey.between(null, null))
        assertEquals("a1", SortKey.after("a0"))
        // Once the last character runs out, after() grows the key: "az" becomes "b00".
        assertEquals("b00", SortKey.after("az"))
        // "Zz" sorts before "a0" under plain String comparison because uppercase letters have
        // lower char codes.
        assertEquals("Zz", SortKey.before("a0"))
        // Between two adjacent keys a character is appended, and halving again still gives a key
        // strictly inside, so ordering never needs rewriting neighbours.
        assertEquals("a0V", SortKey.between("a0", "a1"))
        val mid = SortKey.between("a0", "a0V")
        assertTrue("a0" < mid && mid < "a0V")
        val keys = listOf("a0", "a1")
        // forPosition(keys, i) gives a key for inserting at index i: 0 goes before the first key,
        // 1 between the two, and an index past the end goes after the last.
        assertTrue(SortKey.forPosition(keys, 0) < "a0")
        assertEquals("a0V", SortKey.forPosition(keys, 1))
        assertTrue(SortKey.forPosition(keys, 9) > "a1")
        // nBetween returns exactly n keys strictly inside the bounds, already sorted and distinct;
        // null stands for an open bound on either side.
        for ((a, b) in listOf("a0" to "a1", null to "a0", "a1" to null)) {
            val n = SortKey.nBetween(a, b, 4)
            assertEquals(n.sorted().distinct(), n)
            assertTrue(n.size == 4 && n.all { (a == null || it > a) && (b == null || it < b) })
        }
        // Inverted bounds throw rather than returning a key.
        assertTrue(runCatching { SortKey.between("a1", "a0") }.isFailure)
    }

    @Test fun recurrenceRollsFromDueOrFromCompletionAndIgnoresBadRules() {
        val utc = ZoneOffset.UTC
        val mondayEvening = Instant.parse("2025-03-10T18:00:00Z")
        val thursday = Instant.parse("2025-03-13T10:00:00Z")
        // Every task is due Monday 2025-03-10 18:00 UTC; repeatFrom 0 rolls on from the due date,
        // 1 from the completion instant.
        fun task(rule: String, from: Int) = TaskEntity("t", updatedAt = "", title = "t", sortKey = "a0", dueAt = SyncClock.format(mondayEvening), rrule = rule, repeatFrom = from)
        assertEquals(Instant.parse("2025-03-11T18:00:00Z"), Recurrence.nextOccurrence("FREQ=DAILY", mondayEvening, mondayEvening, utc))
        // Rolling from due: one week after 3-10 is 3-17, even though it was completed on Thursday
        // 3-13.
        assertEquals(Instant.parse("2025-03-17T18:00:00Z"), Recurrence.nextDueAfterCompletion(task("FREQ=WEEKLY", 0), thursday, utc))
        // Rolling from completion: the day after Thursday's completion, 3-14, but at the due time
        // of day 18:00 rather than the completion's 10:00.
        assertEquals(Instant.parse("2025-03-14T18:00:00Z"), Recurrence.nextDueAfterCompletion(task("FREQ=DAILY", 1), thursday, utc))
        // A leading "RRULE:" prefix is accepted; one week after 3-13 at 18:00 gives 3-20.
        assertEquals(Instant.parse("2025-03-20T18:00:00Z"), Recurrence.nextDueAfterCompletion(task("RRULE:FREQ=WEEKLY", 1), thursday, utc))
        // An unknown frequency and an empty rule both give null, so the task does not roll on.
        assertNull(Recurrence.nextDueAfterCompletion(task("FREQ=SOMETIMES", 0), thursday, utc))
        assertNull(Recurrence.nextDueAfterCompletion(task("", 0), thursday, utc))
    }

    @Test fun datesBucketAndLabelRelativeToToday() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun iso(d: LocalDate, hour: Int = 9) = SyncClock.format(d.atTime(hour, 0).atZone(zone).toInstant())
        // Offsets -1, 0, 1, 6 and 7 days: day 6 is still within seven days and day 7 is already
        // farther; null and unparseable strings both fall into the no-date bucket.
        val buckets = listOf(-1L, 0L, 1L, 6L, 7L).map { Dates.bucketOf(iso(today.plusDays(it)), zone) } + Dates.bucketOf(null, zone) + Dates.bucketOf("garbage", zone)
        assertEquals(listOf("已逾期", "今天", "明天", "最近七天", "更远", "无日期", "无日期"), buckets.map(Dates::bucketName))
        // Picks a same-year day that is neither today, yesterday nor tomorrow: January 1 from day
        // 3 on, otherwise December 31.
        val sameYear = if (today.dayOfYear > 2) today.withDayOfYear(1) else today.withMonth(12).withDayOfMonth(31)
        // Three days ahead is labelled with its weekday name rather than a date.
        val inThree = today.plusDays(3)
        // All-day today shows the word alone and a timed one adds HH:mm; same-year dates omit the
        // year, other years include it, and null gives null.
        assertEquals(
            listOf("今天", "今天 09:00", "明天", "昨天", listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[inThree.dayOfWeek.value - 1],
                "${sameYear.monthValue}月${sameYear.dayOfMonth}日", "2020年2月3日", null),
            listOf(Dates.formatDue(iso(today), true, zone), Dates.formatDue(iso(today), false, zone), Dates.formatDue(iso(today.plusDays(1)), true, zone),
                Dates.formatDue(iso(today.minusDays(1)), true, zone), Dates.formatDue(iso(inThree), true, zone),
                Dates.formatDue(iso(sameYear), true, zone), Dates.formatDue(iso(LocalDate.of(2020, 2, 3)), true, zone), Dates.formatDue(null, true, zone)),
        )
    }

    @Test fun searchParsesScoresAndFiltersByDue() {
        // Priority and tags are pulled out wherever they stand, and the remaining words are joined
        // with single spaces.
        assertEquals(SearchQuery("周报 草稿", listOf("工作", "家"), 5), Search.parse("!高 #工作 周报  #家 草稿"))
        // Unknown priority text stays in the query text and the priority is null.
        assertEquals(SearchQuery("!urgent x", emptyList(), null), Search.parse("!urgent x"))
        val t = TaskEntity("t", updatedAt = "", title = "Weekly Report", content = "draft notes", sortKey = "a0")
        // Whole-title match scores 1000 and a case-insensitive title prefix 500; the two substring
        // cases sit below their base by the match index ("report" at 7 gives 493, "notes" at 6 in
        // the content gives 94); no hit gives null and an empty query 0.
        assertEquals(listOf(1000, 500, 493, 100, 94, null, 0), listOf("weekly report", "WEEK", "report", "draft", "notes", "nope", "").map { Search.score(t, it) })
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val today = LocalDate.now(zone)
        // Due at local noon so that zone edges cannot move a case onto another day.
        fun dueOn(d: LocalDate?) = t.copy(dueAt = d?.let { SyncClock.format(it.atTime(12, 0).atZone(zone).toInstant()) })
        // Cases in order: yesterday, tomorrow, +7 days, +8 days, no date, unparseable date.
        val cases = listOf(dueOn(today.minusDays(1)), dueOn(today.plusDays(1)), dueOn(today.plusDays(7)), dueOn(today.plusDays(8)), dueOn(null), t.copy(dueAt = "bad"))
        fun match(f: DueFilter) = cases.map { Search.matchesDue(it, f, now, zone) }
        assertEquals(List(6) { true }, match(DueFilter.ANY))
        // Only a missing date matches NONE; an unparseable one does not, unlike Dates.bucketOf,
        // which files it under no date.
        assertEquals(listOf(false, false, false, false, true, false), match(DueFilter.NONE))
        assertEquals(listOf(true, false, false, false, false, false), match(DueFilter.OVERDUE))
        // TODAY also takes overdue tasks but not tomorrow's.
        assertEquals(listOf(true, false, false, false, false, false), match(DueFilter.TODAY))
        // WEEK takes overdue tasks through +7 days and stops at +8; the unparseable date matches
        // only ANY.
        assertEquals(listOf(true, true, true, false, false, false), match(DueFilter.WEEK))
    }
}
