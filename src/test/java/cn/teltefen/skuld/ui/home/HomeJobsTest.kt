/*
 * Runs each home-screen job through the UI after launching the app and logging in, with the
 * repository seeding data first. A tall window lets whole lists lay out without scrolling. The
 * drawer and inList matchers tell drawer entries apart from list rows that carry the same text,
 * and row positions in the root are compared to check display order. Dialog and drag steps turn
 * the main clock's autoAdvance off, step frames by hand through settle, and must turn it back on,
 * because later waits rely on the clock advancing by itself.
 */
package cn.teltefen.skuld.ui.home

import android.graphics.Canvas
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View
import cn.teltefen.skuld.sync.SyncClock
import cn.teltefen.skuld.ui.AppViewModel
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The home-screen jobs, each run from MainActivity through the UI after a login at the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()
    /**
     * Read through the harness each time.
     */
    private val repo get() = h.app.repository
    private val db get() = h.app.database
    private val inboxView = View.Smart(SmartList.INBOX)
    /**
     * Any node inside a container that has a pane title, which here is the navigation drawer.
     */
    private val drawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))
    /**
     * List rows: inside a container that can scroll to an index, and not inside the drawer.
     */
    private val inList = hasAnyAncestor(hasScrollToIndexAction()) and !drawer

    @After fun tearDown() = h.close()

    private fun start() {
        h.launch()
        h.login(rule)
        // The menu button appearing marks the home screen as loaded.
        waitFor(hasContentDescription("菜单"))
    }

    private fun <T> seed(block: suspend TaskRepository.() -> T): T = runBlocking { repo.block() }
    private fun waitFor(m: SemanticsMatcher) = h.waitUntil(rule, 15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) = h.waitUntil(rule, 15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    private fun waitDb(check: suspend () -> Boolean) = h.waitUntil(rule, 15_000) { runBlocking { check() } }
    /**
     * A task row is clickable text inside the list.
     */
    private fun row(title: String) = hasText(title) and hasClickAction() and inList
    /**
     * The checkbox is the clickable child of the row.
     */
    private fun checkbox(title: String) = hasClickAction() and hasParent(row(title))
    /**
     * The screen title sits next to the menu button, which tells it apart from a drawer entry or a
     * row with the same text.
     */
    private fun titleIs(t: String) = waitFor(hasText(t) and hasAnySibling(hasContentDescription("菜单")))
    /**
     * Top edge in root coordinates, used to compare vertical order.
     */
    private fun top(m: SemanticsMatcher) = rule.onNode(m).fetchSemanticsNode().boundsInRoot.top
    private fun project(id: String) = runBlocking { db.projects().get(id)!! }

    /**
     * Steps the clock by hand (autoAdvance off) [frames] frames. Compose lays out a dialog's content
     * when its window is drawn, which Robolectric never does, so each step draws the latest dialog;
     * left to itself, the rule's idle wait would spin on such a pending layout (or a held press).
     * Compose's global snapshot manager stays bound to the first test's main dispatcher, so in later
     * tests state written outside composition (a drag handler) is sent on here.
     */
    private fun settle(frames: Int = 30) = repeat(frames) {
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        // With no dialog open this draws nothing.
        ShadowDialog.getLatestDialog()?.window?.decorView?.draw(Canvas())
    }

    private fun openDrawer() {
        rule.onNodeWithContentDescription("菜单").performClick()
        // The drawer counts as open once its close-menu control exists.
        waitFor(hasContentDescription("Close navigation menu"))
    }

    /**
     * Tag views are titled with a leading "#", so callers pass that title.
     */
    private fun pick(label: String, title: String = label) {
        openDrawer()
        rule.onNode(hasText(label) and hasClickAction() and drawer).performClick()
        waitGone(hasContentDescription("Close navigation menu"))
        titleIs(title)
    }

    private fun quickAdd(input: String) {
        rule.onNodeWithContentDescription("添加任务").performClick()
        waitFor(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput(input)
        rule.onNodeWithContentDescription("添加").performClick()
        // The input dialog closing marks the add as done.
        waitGone(hasSetTextAction())
    }

    @Test fun drawerListsViewsCountsFoldersAndTagsAndPicksAView() {
        start()
        // Twenty days ahead falls beyond seven days.
        val later = LocalDate.now().plusDays(20)
        seed {
            // The project is put into a folder for the collapse and expand check.
            setProjectGroup(project(createProject("周报")), createProjectGroup("工作区"))
            createFromInput("拖地 #家", View.Project(createProject("家务")))
            // Inbox tasks from yesterday through a far day, plus one with no date, one per bucket.
            for (s in listOf("旧账 昨天", "买菜 今天", "写信 明天", "洗车 大后天", "远行 ${later.monthValue}月${later.dayOfMonth}日", "读书"))
                createFromInput(s, inboxView)
            for ((s, at) in listOf("早完成" to "2024-01-01T08:00:00.000Z", "晚完成" to "2024-01-02T08:00:00.000Z"))
                // Completed with fixed completion times so their order in the completed view is
                // known.
                h.app.localStore.put(createFromInput(s, inboxView)!!.copy(status = 1, completedAt = at))
        }
        openDrawer()
        // The inbox count of 6 leaves out the two completed tasks; 今天 counts 2 because the overdue
        // task is included, and 最近七天 counts 4, from overdue through three days ahead.
        for ((label, count) in listOf("收集箱" to "6", "今天" to "2", "最近七天" to "4", "家务" to "1"))
            waitFor(drawer and hasText(label) and hasText(count))
        for (label in listOf("已完成", "工作区", "周报", "家")) rule.onNode(drawer and hasText(label)).assertExists()
        // Tapping the folder hides its project; tapping again shows it.
        rule.onNode(drawer and hasText("工作区")).performClick()
        waitGone(drawer and hasText("周报"))
        rule.onNode(drawer and hasText("工作区")).performClick()
        waitFor(drawer and hasText("周报"))
        rule.onNode(drawer and hasText("收集箱")).performClick()
        waitGone(hasContentDescription("Close navigation menu"))
        titleIs("收集箱")
        waitFor(row("读书"))
        // Interleaves each header's top with its task's top; the list being already sorted means
        // every header sits above its task and before the next header.
        val order = listOf("已逾期" to "旧账", "今天" to "买菜", "明天" to "写信", "最近七天" to "洗车", "更远" to "远行", "无日期" to "读书")
            .flatMap { (header, task) -> listOf(top(hasText(header) and inList and !hasClickAction()), top(row(task))) }
        assertEquals(order.sorted(), order)

        pick("家务")
        waitFor(row("拖地"))
        // A project view leaves out inbox tasks.
        rule.onNode(row("买菜")).assertDoesNotExist()
        pick("家", "#家")
        waitFor(row("拖地"))
        pick("已完成")
        waitFor(row("早完成"))
        // The later completion is listed first.
        assertTrue(top(row("晚完成")) < top(row("早完成")))
        // Open tasks are left out of the completed view.
        rule.onNode(row("读书")).assertDoesNotExist()
    }

    @Test fun newListAndFolderFromDrawerHeaderButtons() {
        start()
        openDrawer()
        for ((button, name) in listOf("新建清单" to "读书会", "新建文件夹" to "旅行")) {
            rule.mainClock.autoAdvance = false  // while the dialog is open, see settle()
            rule.onNode(hasContentDescription(button) and drawer).performClick()
            settle()
            // A blank name keeps the confirm button disabled.
            rule.onNode(hasSetTextAction()).performTextReplacement("   ")
            settle()
            rule.onNodeWithText("确定").assertIsNotEnabled()
            // Surrounding spaces are trimmed; the stored names are checked without them below.
            rule.onNode(hasSetTextAction()).performTextReplacement(" $name ")
            settle()
            rule.onNodeWithText("确定").performClick()
            settle()
            rule.mainClock.autoAdvance = true
            waitFor(drawer and hasText(name))
        }
        runBlocking {
            assertEquals(listOf("读书会"), db.projects().all().map { it.name })
            assertEquals(listOf("旅行"), db.projectGroups().all().map { it.name })
        }
    }

    @Test fun quickAddPreviewsParsedInputAndAddsToTheCurrentView() {
        start()
        val chores = seed { createProject("家务") }
        rule.onNodeWithContentDescription("添加任务").performClick()
        waitFor(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextInput("明天 #工作")
        // Only a date and a tag leave an empty title, so adding is disabled.
        rule.onNodeWithContentDescription("添加").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("明天下午3点 交周报 !高 #工作")
        val due = LocalDate.now().plusDays(1).atTime(15, 0).atZone(ZoneId.systemDefault())
        val day = "${due.monthValue}月${due.dayOfMonth}日 15:00"
        // The preview omits the year when the due day falls in the current year.
        for (hint in listOf(if (due.year == LocalDate.now().year) day else "${due.year}年$day", "高优先级", "#工作", "标题：交周报"))
            waitFor(hasText(hint))
        rule.onNodeWithContentDescription("添加").performClick()
        // Waits for the tag link, not just the task row.
        waitDb { db.tasks().all().any { db.taskTags().forTask(it.id).isNotEmpty() } }
        runBlocking {
            val t = db.tasks().all().single()
            assertEquals(SyncClock.format(due.toInstant()), t.dueAt)
            assertEquals(false, t.isAllDay)
            assertEquals(5, t.priority)
            assertEquals(listOf("工作"), repo.tagsOf(t.id).first().map { it.name })
        }
        quickAdd("散步")
        // Added from the Today view with no date word, it is due today.
        waitFor(row("散步") and hasText("今天"))
        pick("家务")
        quickAdd("拖地")
        waitFor(row("拖地"))
        // Added from a project view, it goes into that project.
        runBlocking { assertEquals(chores, db.tasks().all().single { it.title == "拖地" }.projectId) }
    }

    @Test fun checkboxAndSwipeRightCompleteTappingAgainReopensARepeatingTaskRollsOn() {
        start()
        val run = seed {
            createFromInput("浇花 今天", inboxView); createFromInput("遛狗 今天", inboxView)
            // Repeats daily, counted from the due date.
            createFromInput("晨跑 今天", inboxView)!!.also { setRepeat(it, "FREQ=DAILY", 0) }
        }
        waitFor(row("遛狗"))
        rule.onNode(checkbox("浇花")).performClick()
        // Swiping right completes a task like the checkbox does.
        rule.onNode(row("遛狗")).performTouchInput { swipeRight() }
        waitGone(row("浇花"))
        waitGone(row("遛狗"))
        rule.onNode(checkbox("晨跑")).performClick()
        // The repeating task stays open, moves one day (86,400 s) on, and records a completion at
        // its old due time.
        waitDb { db.tasks().get(run.id)!!.dueAt != run.dueAt }
        runBlocking {
            val t = db.tasks().get(run.id)!!
            assertEquals(0, t.status)
            assertEquals(SyncClock.format(SyncClock.parseOrNull(run.dueAt)!!.plusSeconds(86_400)), t.dueAt)
            assertEquals(listOf(run.dueAt), db.completions().forTask(run.id).map { it.occurrenceAt })
        }
        pick("已完成")
        waitFor(row("浇花"))
        waitFor(row("遛狗"))
        // In the completed view, tapping the checkbox reopens the task, and it shows again in
        // Today.
        rule.onNode(checkbox("浇花")).performClick()
        waitGone(row("浇花"))
        pick("今天")
        waitFor(row("浇花"))
        runBlocking { assertEquals(mapOf("浇花" to 0, "遛狗" to 1, "晨跑" to 0), db.tasks().all().associate { it.title to it.status }) }
    }

    @Test fun swipeLeftDeletesTaskWithEverythingHangingOnIt() {
        start()
        val keep = seed { createFromInput("留着 今天", inboxView)!! }
        val t = seed {
            val t = createFromInput("搬家 昨天 #杂事", inboxView)!!
            // Hangs a subtask, a checklist item, a reminder, a repeat rule and one completion on
            // the task before it is deleted.
            addSubtask(t, "打包"); addChecklistItem(t.id, "纸箱"); addReminder(t.id, -30)
            setRepeat(t, "FREQ=DAILY", 0); toggle(db.tasks().get(t.id)!!)
            t
        }
        waitFor(row("搬家"))
        runBlocking { assertEquals(1, db.completions().forTask(t.id).size) }
        rule.onNode(row("搬家")).performTouchInput { swipeLeft() }
        waitGone(row("搬家"))
        // Only the kept task remains, so the subtask row is gone too.
        waitDb { db.tasks().all().map { it.id } == listOf(keep.id) }
        runBlocking {
            assertTrue(db.checklistItems().forTask(t.id).isEmpty())
            assertTrue(db.taskTags().forTask(t.id).isEmpty())
            assertTrue(db.reminders().forTask(t.id).isEmpty())
            assertTrue(db.completions().forTask(t.id).isEmpty())
        }
    }

    /** Long press, then drag up over the two rows above in small steps, two frames apart. */
    private fun dragUpTwoRows(title: String) {
        // Each step moves a quarter of a row height, so ten steps travel two and a half rows.
        val rowHeight = rule.onNode(row(title)).fetchSemanticsNode().boundsInRoot.height
        rule.mainClock.autoAdvance = false
        rule.onNode(row(title)).performTouchInput { down(center) }
        // Holding the press for 40 frames turns it into a long press before moving.
        settle(40)
        repeat(10) {
            rule.onNode(row(title)).performTouchInput { moveBy(Offset(0f, -rowHeight / 4)) }
            settle(2)
        }
        rule.onNode(row(title)).performTouchInput { up() }
        settle(5)
        rule.mainClock.autoAdvance = true
    }

    /** Waits for [titles] to show top to bottom in view [label], then checks they do again after leaving it and coming back. */
    private fun orderStays(label: String, title: String, titles: List<String>) {
        // True when the rows appear top to bottom in the given order.
        val inOrder = { titles.map { top(row(it)) }.let { it == it.sorted() } }
        h.waitUntil(rule, 15_000) { inOrder() }
        // Leaving the view and coming back shows the order as reloaded, not just as it was on
        // screen.
        pick("收集箱")
        pick(label, title)
        waitFor(row(titles.last()))
        assertTrue(inOrder())
    }

    @Test fun longPressDragReordersAListAndTheOrderStays() {
        start()
        seed { val p = View.Project(createProject("家务")); for (s in listOf("一号", "二号", "三号")) createFromInput(s, p) }
        pick("家务")
        waitFor(row("三号"))
        dragUpTwoRows("三号")
        // The bottom row moves to the top.
        orderStays("家务", "家务", listOf("三号", "一号", "二号"))
    }

    @Test fun dragInATagViewMixingListsWhoseSortKeysRepeat() {
        start()
        seed {
            for ((list, tasks) in listOf("工作" to listOf("写报告", "开会"), "学习" to listOf("背单词", "Read paper"))) {
                val p = View.Project(createProject(list))
                for (t in tasks) createFromInput("$t #重要", p)
            }
        }
        pick("重要", "#重要")
        waitFor(row("Read paper"))
        // Keys a0, a0, a1, a1: equal keys show in id order, so the rows are read off the screen.
        val shown = listOf("写报告", "开会", "背单词", "Read paper").sortedBy { top(row(it)) }
        dragUpTwoRows(shown[3])
        // The dragged row ends up second, above the two rows it passed.
        orderStays("重要", "#重要", listOf(shown[0], shown[3], shown[1], shown[2]))
    }

    @Test fun deleteListAndFolderFromViewModelRenameAndRegroupFromRepository() {
        // The launched activity is needed to reach its view model.
        val activity = h.launch()
        h.login(rule)
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        val now = SyncClock.nowIso()
        // An explicit inbox project gives a deleted project's tasks somewhere to move.
        val inboxId = seed { h.app.localStore.put(ProjectEntity("inbox-1", updatedAt = now, name = "收集箱", sortKey = "a0", isInbox = true)).id }
        val (gone, task) = seed { createProject("旧清单").let { it to createFromInput("留下的任务", View.Project(it))!! } }
        val folder = seed { createProjectGroup("文件夹") }
        val inFolder = seed { createProject("子清单").also { setProjectGroup(project(it), folder) } }
        vm.selectView(View.Project(gone))
        titleIs("旧清单")
        vm.deleteProject(gone)
        vm.deleteProjectGroup(folder)
        // Deleting the project being viewed falls back to the Today view.
        titleIs("今天")
        assertEquals(View.Smart(SmartList.TODAY), vm.view.value)
        waitDb { db.projectGroups().all().isEmpty() && db.projects().get(gone) == null }
        runBlocking {
            // The deleted project's task moves to the inbox.
            assertEquals(inboxId, db.tasks().get(task.id)!!.projectId)
            // Deleting a folder ungroups its projects instead of deleting them.
            assertEquals(null, db.projects().get(inFolder)!!.groupId)
            val other = repo.createProjectGroup("另一个")
            repo.renameProject(project(inFolder), "改名")
            repo.setProjectGroup(project(inFolder), other)
            val p = project(inFolder)
            assertEquals("改名" to other, p.name to p.groupId)
            repo.createProject("末尾")
            repo.setProjectGroup(p, null)
            val ungrouped = db.projects().all().filter { it.groupId == null }.sortedBy { it.sortKey }
            // Taking a project out of its folder puts it after every ungrouped project, including
            // one created just before.
            assertEquals(inFolder, ungrouped.last().id)
        }
    }
}
