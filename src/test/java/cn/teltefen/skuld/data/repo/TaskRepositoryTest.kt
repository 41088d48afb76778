/*
 * Seeds the app's local store directly with projects, tasks, tags and tag links. It then reads the
 * first emission of the repository's flows to check which tasks each view lists, in what order,
 * and the counts beside smart lists and projects. The second test covers createFromInput: it
 * derives the due date, the all-day flag, the project and the tags from the view and the typed
 * text. Input it rejects must return null and write no row. Dates are offsets from today in the
 * system zone, so the expectations hold on whatever day the tests run.
 */
package cn.teltefen.skuld.data.repo

import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.db.ProjectEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View
import cn.teltefen.skuld.sync.SyncClock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository rules the home jobs rest on, on the app's own repository and database. */
@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {
    /**
     * Constructed first, so the shared database and settings are wiped before repo and store below
     * are read from the app.
     */
    private val h = AppHarness()
    private val repo = h.app.repository
    private val store = h.app.localStore
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private val now = SyncClock.nowIso()

    @After fun tearDown() = h.close()

    /**
     * Midnight, or the given hour, of a local day, formatted the way the sync layer stores
     * instants.
     */
    private fun at(day: LocalDate, hour: Int = 0) = SyncClock.format(day.atTime(hour, 0).atZone(zone).toInstant())
    /**
     * The title equals the id, so lists can be compared by id; sortKey sets the order where a view
     * sorts manually.
     */
    private suspend fun task(id: String, key: String, project: String? = null, due: String? = null, status: Int = 0, parent: String? = null, done: String? = null) =
        store.put(TaskEntity(id, updatedAt = now, title = id, projectId = project, dueAt = due, status = status, parentId = parent, completedAt = done, sortKey = key))
    private suspend fun ids(view: View) = repo.tasksFor(view).first().map { it.id }

    @Test fun viewsFilterOrderAndCountTopLevelTasks() = runBlocking {
        store.put(ProjectEntity("inbox", updatedAt = now, name = "收集箱", sortKey = "a0", isInbox = true))
        store.put(ProjectEntity("p", updatedAt = now, name = "工作", sortKey = "a1"))
        task("loose", "a0")
        task("inInbox", "a1", project = "inbox", due = at(today.plusDays(3)))
        task("late", "a3", project = "p", due = at(today.minusDays(1)))
        task("now", "a2", project = "p", due = at(today, 10))
        task("far", "a4", project = "p", due = at(today.plusDays(8)))
        task("doneOld", "a5", project = "p", status = 1, done = "2024-01-01T00:00:00.000Z")
        task("doneNew", "a6", status = 1, done = "2024-02-01T00:00:00.000Z")
        task("sub", "a7", project = "p", due = at(today), parent = "loose")
        store.put(TagEntity("t", updatedAt = now, name = "标签", sortKey = "a0"))
        for ((id, taskId) in listOf("l1" to "now", "l2" to "now", "l3" to "doneOld")) store.put(TaskTagEntity(id, updatedAt = now, taskId = taskId, tagId = "t"))

        // Open tasks with no project or in the inbox project, by sortKey; doneNew has no project
        // but is done, so it is left out.
        assertEquals(listOf("loose", "inInbox"), ids(View.Smart(SmartList.INBOX)))
        // Ordered by due time, not sortKey: late comes before now even though its key a3 is higher
        // than a2. sub is due today but has a parent, so it is not listed.
        assertEquals(listOf("late", "now"), ids(View.Smart(SmartList.TODAY)))
        // inInbox at three days ahead is added; far at eight days falls outside.
        assertEquals(listOf("late", "now", "inInbox"), ids(View.Smart(SmartList.NEXT7)))
        // Newest completion first.
        assertEquals(listOf("doneNew", "doneOld"), ids(View.Smart(SmartList.COMPLETED)))
        // By sortKey a2, a3, a4; the done task and the subtask in this project are omitted.
        assertEquals(listOf("now", "late", "far"), ids(View.Project("p")))
        // Two links to one tag still list now only once, and doneOld's link is ignored because
        // that task is done.
        assertEquals(listOf("now"), ids(View.Tag("t")))
        // Counts follow the same filters, except that Completed counts 0 although it lists two
        // rows.
        assertEquals(mapOf(SmartList.INBOX to 2, SmartList.TODAY to 2, SmartList.NEXT7 to 3, SmartList.COMPLETED to 0), repo.smartListCounts.first())
        // Counts of open top-level tasks per project; loose has no project, so it appears under no
        // key.
        assertEquals(mapOf("p" to 3, "inbox" to 1), repo.projectCounts.first())
    }

    @Test fun quickAddTakesItsListTagAndDateFromTheView() = runBlocking {
        store.put(ProjectEntity("inbox", updatedAt = now, name = "收集箱", sortKey = "a0", isInbox = true))
        val endOfToday = SyncClock.format(today.atTime(23, 59, 59).atZone(zone).toInstant())
        // From Today or Next 7, a plain title gets the end of today as an all-day due and lands in
        // the inbox project.
        for (view in listOf(SmartList.TODAY, SmartList.NEXT7)) {
            val t = repo.createFromInput("散步", View.Smart(view))!!
            assertEquals(Triple(endOfToday, true, "inbox"), Triple(t.dueAt, t.isAllDay, t.projectId))
        }
        val typed = repo.createFromInput("明天 跑步", View.Smart(SmartList.TODAY))!!
        // A date word in the text overrides the view's date: the due becomes tomorrow at midnight,
        // still all-day.
        assertEquals(at(today.plusDays(1)) to true, typed.dueAt to typed.isAllDay)
        val plain = repo.createFromInput("读书", View.Smart(SmartList.INBOX))!!
        assertEquals(null to "inbox", plain.dueAt to plain.projectId)
        // The project view's id is set even though no project p is stored here.
        assertEquals("p", repo.createFromInput("拖地", View.Project("p"))!!.projectId)

        val tagged = repo.createFromInput("浇花 #园艺", View.Smart(SmartList.INBOX))!!
        val tagId = repo.tags.first().single().id
        val again = repo.createFromInput("施肥 #园艺", View.Tag(tagId))!!
        val viewOnly = repo.createFromInput("剪枝", View.Tag(tagId))!!
        for (t in listOf(tagged, again, viewOnly)) assertEquals(listOf("园艺"), repo.tagsOf(t.id).first().map { it.name })
        // The tag is created once and then reused; a task that names the tag and is added in its
        // view still gets a single link.
        assertEquals(1, h.app.database.taskTags().forTask(again.id).size)

        val before = h.app.database.tasks().all().size
        // Text made only of a date word, a priority and a tag leaves no title, so the call returns
        // null and the task count stays the same.
        assertNull(repo.createFromInput("明天 !高 #园艺", View.Smart(SmartList.TODAY)))
        assertEquals(before, h.app.database.tasks().all().size)
    }
}
