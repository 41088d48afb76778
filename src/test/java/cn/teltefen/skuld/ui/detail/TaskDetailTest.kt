/*
 * Edits one task through every control on its detail screen and checks each change on screen, in
 * the database and finally on the sync server. A task with an old tag and a project are created
 * after login, the task is opened from the home list, and then each control is used in turn,
 * polling the database after each step because saves complete asynchronously. The steps build on
 * one another: the due date is cleared before the sync so the server row must carry a null due
 * date, and the subtask's id is taken before deleting the task so the delete can be checked to
 * cascade.
 */
package cn.teltefen.skuld.ui.detail

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.db.SkuldDatabase
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View
import cn.teltefen.skuld.sync.SyncClock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task detail screen opened from the home list, every edit checked on screen, in the database and on the server. */
@RunWith(RobolectricTestRunner::class)
class TaskDetailTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()
    /**
     * Set once the task is created; task() reads it.
     */
    private lateinit var id: String

    @After fun tearDown() = h.close()

    /**
     * Runs a suspend DAO block to completion on the test thread.
     */
    private fun <T> db(block: suspend SkuldDatabase.() -> T): T = runBlocking { h.app.database.block() }
    private fun task(): TaskEntity? = db { tasks().get(id) }
    private fun until(condition: () -> Boolean) = h.waitUntil(rule, 20_000, condition)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun hides(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * The detail screen scrolls, so each control is scrolled into view before the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits for a toggleable node with that text in the on state.
     */
    private fun on(text: String) = until { rule.onAllNodes(hasText(text) and isOn()).fetchSemanticsNodes().isNotEmpty() }
    private fun tapIcon(description: String) = rule.onNodeWithContentDescription(description).performScrollTo().performClick()
    /**
     * Replaces the field's text and then presses the IME action, which is what submits tags,
     * checklist items and subtasks.
     */
    private fun type(field: String, text: String) =
        rule.onNodeWithText(field).performScrollTo().apply { performTextReplacement(text) }.performImeAction()

    @Test fun editsTaskFromItsDetailScreen() {
        h.launch()
        h.login(rule)
        val work = runBlocking {
            // Quick-add input: title 买牛奶 with tag 旧, in the Today view; createProject's id is what
            // the project checks compare against.
            id = h.app.repository.createFromInput("买牛奶 #旧", View.Smart(SmartList.TODAY))!!.id
            h.app.repository.createProject("工作")
        }
        shows("买牛奶")
        rule.onNodeWithText("买牛奶").performClick()
        shows("标题")
        val zone = ZoneId.systemDefault()

        // Title and content save without an IME action.
        rule.onNodeWithText("标题").performTextReplacement("买燕麦奶")
        rule.onNodeWithText("内容").performTextReplacement("两盒")
        until { task()!!.run { title == "买燕麦奶" && content == "两盒" } }

        // High priority is chosen twice; the second pass follows none, so the final value is 5,
        // which the server check expects.
        for ((name, level) in listOf("低优先级" to 1, "中优先级" to 3, "高优先级" to 5, "无优先级" to 0, "高优先级" to 5)) {
            tap(name)
            rule.onNodeWithText(name).assertIsSelected()
            until { task()!!.priority == level }
        }

        // A new day from the picker keeps the task all-day; leaving all-day starts at 09:00; then 14:00.
        val today = LocalDate.now(zone)
        // Always a day of this month other than today.
        val day = today.withDayOfMonth(if (today.dayOfMonth == 10) 11 else 10)
        tap("截止日期")
        // The date picker's day cells are found by the US English long form of the date, matched
        // as a substring.
        rule.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(day), substring = true)).performClick()
        rule.onNodeWithText("确定").performClick()
        shows("${day.monthValue}月${day.dayOfMonth}日")
        // A date chosen from the picker is stored as local midnight with all-day on.
        until { task()!!.dueAt == SyncClock.format(day.atStartOfDay(zone).toInstant()) && task()!!.isAllDay }
        tap("全天")
        shows("09:00")
        // Leaving all-day shows 09:00 and stores a timed due date.
        until { task()!!.isAllDay == false }
        tap("时间")
        // Hour 14 is picked on the dial by its content description.
        rule.onNodeWithContentDescription("14 hours").performClick()
        rule.onNodeWithText("确定").performClick()
        shows("14:00")
        until { task()!!.dueAt == SyncClock.format(day.atTime(LocalTime.of(14, 0)).atZone(zone).toInstant()) }
        tap("清除日期")
        hides("清除日期")
        // Clearing the date stores null and removes the clear button.
        until { task()!!.dueAt == null }

        tap("每周")
        tap("按完成时间")
        rule.onNodeWithText("按完成时间").assertIsSelected()
        // 每周 sets a weekly rule and 按完成时间 sets repeatFrom to 1.
        until { task()!!.run { rrule == "FREQ=WEEKLY" && repeatFrom == 1 } }

        tap("收集箱")
        rule.onNodeWithText("工作").performClick()
        hides("收集箱")
        // Picking the project replaces the inbox chip and sets projectId.
        until { task()!!.projectId == work }

        type("添加标签", "#家")
        shows("#家")
        // A bare "#" and a blank entry add no tag; the check below shows only 家 remains after 旧 is
        // removed.
        type("添加标签", "#")
        type("添加标签", "   ")
        tapIcon("移除标签：旧")
        hides("#旧")
        until { db { taskTags().forTask(id) }.map { link -> db { tags().get(link.tagId)!!.name } } == listOf("家") }

        type("添加检查项", "   ")
        // The blank entry before it adds nothing, so one item is expected.
        type("添加检查项", "带伞")
        shows("带伞")
        tap("带伞")
        on("带伞")
        // Tapping an item toggles its checked state.
        until { db { checklistItems().forTask(id) }.map { it.title to it.checked } == listOf("带伞" to true) }
        tapIcon("删除检查项：带伞")
        hides("带伞")
        until { db { checklistItems().forTask(id) }.isEmpty() }

        type("添加子任务", " ")
        type("添加子任务", "洗瓶子")
        shows("洗瓶子")
        tap("洗瓶子")
        on("洗瓶子")
        // Tapping a subtask completes it, status 1.
        until { db { tasks().subtasks(id) }.map { it.title to it.status } == listOf("洗瓶子" to 1) }

        tap("提前 30 分钟")
        shows("提前 30 分钟提醒")
        // Tapping the same preset twice still leaves a single reminder, checked below; the at-due
        // one is then removed, leaving only -30 minutes.
        tap("提前 30 分钟")
        tap("到期时")
        shows("到期时提醒")
        tapIcon("删除提醒：到期时")
        hides("到期时提醒")
        until { db { reminders().forTask(id) }.map { it.offsetMinutes } == listOf(-30) }
        assertEquals(1, rule.onAllNodesWithText("提前 30 分钟提醒").fetchSemanticsNodes().size)

        // Everything went out through the outbox.
        runBlocking { h.app.sync.runOnce() }
        val row = h.server.row("tasks", id)!!
        assertEquals("买燕麦奶", row["title"]!!.jsonPrimitive.content)
        assertEquals("两盒", row["content"]!!.jsonPrimitive.content)
        assertEquals(5, row["priority"]!!.jsonPrimitive.content.toInt())
        assertEquals(JsonNull, row["due_at"])
        assertEquals(work, row["project_id"]!!.jsonPrimitive.content)
        assertEquals("FREQ=WEEKLY", row["rrule"]!!.jsonPrimitive.content)
        assertEquals(1, row["repeat_from"]!!.jsonPrimitive.content.toInt())

        // Taken before deletion so the cascade can be checked afterwards.
        val subtask = db { tasks().subtasks(id) }.single().id
        rule.onNodeWithContentDescription("删除").performClick()
        // Deleting returns to the Today view, which is now empty.
        shows("今天没有到期的任务")
        until { task() == null }
        assertNull(db { tasks().get(subtask) })
        assertEquals(emptyList<Any>(), db { reminders().forTask(id) + taskTags().forTask(id) })
        runBlocking { h.app.sync.runOnce() }
        // The server keeps the row as a tombstone with deleted_at set.
        assertNotEquals(JsonNull, h.server.row("tasks", id)!!["deleted_at"])
    }
}
