/*
 * Drives the month calendar through the full app on Robolectric. Before launch it seeds the local
 * store with a one-off task on day 5, a weekly run due on day 1 that is then completed so it moves
 * on to day 8, and an undated inbox task. After logging in and opening the calendar from the
 * drawer, it checks each day cell's content description, the day lists, opening a task's detail,
 * month navigation, the today button, and finally scheduling the undated task onto day 20,
 * confirmed in the database. Days are taken in the current month, so the expectations hold in any
 * month.
 */
package cn.teltefen.skuld.ui.calendar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View
import cn.teltefen.skuld.sync.SyncClock
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The month calendar opened from the drawer: marks, month moves, a day's items, opening one, scheduling. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    /**
     * Polls up to 20 seconds through the harness.
     */
    private fun until(condition: () -> Boolean) = h.waitUntil(rule, 20_000, condition)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the scrollable grid to the cell first, since days late in the month may start off
     * screen, then returns that node.
     */
    private fun node(matcher: SemanticsMatcher) =
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher).let { rule.onNode(matcher) }
    private fun cell(day: Int) = node(hasText(day.toString()) and hasClickAction())
    /**
     * Content descriptions appear asynchronously, so the assertion is retried, and runCatching
     * turns each failure into another poll.
     */
    private fun marks(day: Int, description: String) =
        until { runCatching { cell(day).assertContentDescriptionEquals(description) }.isSuccess }
    /**
     * Month title format, for example 2025年3月 for March 2025.
     */
    private fun title(month: YearMonth) = "${month.year}年${month.monthValue}月"

    @Test fun monthGridDayListAndScheduling() {
        val zone = ZoneId.systemDefault()
        val month = YearMonth.now(zone)
        val repo = h.app.repository
        // ISO instant of the given day and hour of the current month, in the system zone.
        fun at(day: Int, hour: Int) = SyncClock.format(month.atDay(day).atTime(hour, 0).atZone(zone).toInstant())
        val photos = runBlocking {
            // Stored straight into the local store rather than through the repository's input
            // parsing.
            h.app.localStore.put(TaskEntity(UUID.randomUUID().toString(), updatedAt = "", title = "交房租", dueAt = at(5, 10), sortKey = "a0"))
            val run = h.app.localStore.put(
                TaskEntity(UUID.randomUUID().toString(), updatedAt = "", title = "晨跑", dueAt = at(1, 7), rrule = "FREQ=WEEKLY", sortKey = "a1"),
            )
            repo.toggle(run) // completes the day-1 run; the task moves on to day 8
            // No date word, so it stays unscheduled and becomes the item scheduled on day 20 at
            // the end.
            repo.createFromInput("整理照片", View.Smart(SmartList.INBOX))!!
        }
        h.launch()
        h.login(rule)
        until { rule.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("日历").performClick()
        shows(title(month))

        // Day 1 counts the completion record as one item, and it is described as done.
        marks(1, "1 项，1 项已完成")
        cell(5).assertContentDescriptionEquals("1 项")
        // The weekly rule is projected forward, one item each week; day 2 has no content
        // description at all.
        for (day in listOf(8, 15, 22)) cell(day).assertContentDescriptionEquals("1 项")
        cell(2).assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))

        cell(1).performClick()
        // Day 1's list shows the run marked as completed.
        node(hasText("晨跑") and hasContentDescription("已完成"))
        cell(8).performClick()
        node(hasText("晨跑") and hasText("07:00"))
        cell(5).performClick()
        node(hasText("交房租") and hasText("10:00")).performClick()
        // The detail screen is recognised by an editable field holding the title.
        until { rule.onAllNodes(hasText("交房租") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").performClick()
        shows(title(month))

        // The weekly run goes on into the next month; 今天 comes back.
        val next = month.plusMonths(1)
        rule.onNodeWithContentDescription("下个月").performClick()
        shows(title(next))
        // First weekly day inside next month, stepping seven days from day 8.
        val firstRun = generateSequence(month.atDay(8)) { it.plusDays(7) }.first { YearMonth.from(it) == next }
        marks(firstRun.dayOfMonth, "1 项")
        rule.onNodeWithContentDescription("上个月").performClick()
        // Two steps back land one month before the current one, so the today button has a month to
        // return from.
        rule.onNodeWithContentDescription("上个月").performClick()
        shows(title(month.minusMonths(1)))
        rule.onNodeWithText("今天").performClick()
        shows(title(month))
        val today = LocalDate.now(zone)
        // The selected-day header reads month, day and weekday for today.
        shows("${today.monthValue}月${today.dayOfMonth}日 ${listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[today.dayOfWeek.value - 1]}")

        cell(20).performClick()
        // With day 20 selected, the undated task is put on that day.
        node(hasText("排到这天")).performClick()
        until { rule.onAllNodesWithText("未排期").fetchSemanticsNodes().isEmpty() }
        node(hasText("整理照片") and hasText("全天"))
        val stored = runBlocking { h.app.database.tasks().get(photos.id)!! }
        // Scheduled from the calendar means all-day at local midnight of day 20.
        assertEquals(SyncClock.format(month.atDay(20).atStartOfDay(zone).toInstant()) to true, stored.dueAt to stored.isAllDay)
    }
}
