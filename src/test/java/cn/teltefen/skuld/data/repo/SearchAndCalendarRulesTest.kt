package cn.teltefen.skuld.data.repo

import androidx.test.core.app.ApplicationProvider
import cn.teltefen.skuld.SkuldApplication
import cn.teltefen.skuld.data.db.CompletionEntity
import cn.teltefen.skuld.data.db.TagEntity
import cn.teltefen.skuld.data.db.TaskEntity
import cn.teltefen.skuld.data.db.TaskTagEntity
import cn.teltefen.skuld.lib.Filters
import cn.teltefen.skuld.lib.StatusFilter
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the search and calendar screens: ranking and token filters, and the month expansion. */
@RunWith(RobolectricTestRunner::class)
class SearchAndCalendarRulesTest {
    private fun task(id: String, title: String = id, content: String = "", due: String? = null, priority: Int = 0, status: Int = 0, rrule: String = "") =
        TaskEntity(id, updatedAt = "", title = title, content = content, dueAt = due, priority = priority, status = status, rrule = rrule, sortKey = "")

    @Test fun searchRanksTitleMatchesFirstAndNarrowsByTagAndPriority() {
        val tasks = listOf(
            task("content", title = "早餐", content = "记得牛奶"),
            task("late", title = "去超市买牛奶", due = "2030-01-02T00:00:00Z"),
            task("early", title = "买牛奶", due = "2030-01-03T00:00:00Z", priority = 5),
            task("tie", title = "买牛奶", due = "2030-01-01T00:00:00Z", priority = 1),
            task("exact", title = "牛奶", priority = 3),
            task("done", title = "牛奶", status = 1),
            task("other", title = "面包", priority = 5),
        )
        val tags = listOf(TagEntity("t1", updatedAt = "", name = "Home", sortKey = ""), TagEntity("t2", updatedAt = "", name = "急", sortKey = ""))
        val links = listOf(TaskTagEntity("l1", updatedAt = "", taskId = "early", tagId = "t1"), TaskTagEntity("l2", updatedAt = "", taskId = "early", tagId = "t2"),
            TaskTagEntity("l3", updatedAt = "", taskId = "late", tagId = "t1"), TaskTagEntity("l4", updatedAt = "", taskId = "other", tagId = "t1"))
        fun search(query: String, filters: Filters = Filters()) = TaskRepositorySearch(query, filters).search(tasks, links, tags).map { it.id }

        // Exact title, then earlier title positions (equal ones by due date), then content; done ones are filtered out.
        assertEquals(listOf("exact", "tie", "early", "late", "content"), search("牛奶"))
        assertEquals(listOf("exact", "done"), search("牛奶", Filters(status = StatusFilter.ALL)).take(2))
        // Tags match case-insensitively and all must be present; an unknown tag matches nothing.
        assertEquals(listOf("early", "late"), search("牛奶 #home"))
        assertEquals(listOf("early"), search("#home #急"))
        assertEquals(emptyList<String>(), search("牛奶 #无此标签"))
        // Priority words.
        assertEquals(listOf("early", "other"), search("!高"))
        assertEquals(listOf("exact"), search("!中 牛奶"))
        assertEquals(listOf("tie"), search("!低"))
        // Nothing asked, nothing listed; a non-default filter alone lists its tasks.
        assertEquals(emptyList<String>(), search("  "))
        assertEquals(listOf("done"), search("", Filters(status = StatusFilter.DONE)))
    }

    // July has no daylight-saving change in common zones, so the weekly instants are the same everywhere.
    @Test fun calendarExpandsOccurrencesCompletionsAndOneOffBounds() {
        val repo = ApplicationProvider.getApplicationContext<SkuldApplication>().repository
        val from = Instant.parse("2030-07-01T00:00:00Z")
        val to = Instant.parse("2030-07-31T23:59:59.999Z")
        fun ms(at: String) = Instant.parse(at).toEpochMilli()
        fun done(id: String, task: String, at: String) = CompletionEntity(id, updatedAt = "", taskId = task, occurrenceAt = at, completedAt = at)
        val tasks = listOf(
            // Weekly from 10 July 09:00 (the task has rolled forward past earlier completions).
            task("run", due = "2030-07-10T09:00:00Z", rrule = "FREQ=WEEKLY"),
            task("start", due = "2030-07-01T00:00:00Z"),
            task("end", due = "2030-07-31T23:59:59.999Z", status = 1),
            task("after", due = "2030-08-01T00:00:00Z"),
            task("before", due = "2030-06-30T23:59:59.999Z"),
            task("undated"),
        )
        val completions = listOf(
            done("c1", "run", "2030-07-03T09:00:00Z"), // before the current due: outside the expansion
            done("c2", "run", "2030-07-17T09:00:00.000Z"), // an expanded occurrence
            done("c3", "run", "2030-06-26T09:00:00Z"), // outside the range
            done("c4", "gone", "2030-07-05T09:00:00Z"), // a task that is not there
        )
        val items = TaskRepositoryCalendarItems(from, to, repo).calendarItems(tasks, completions)
        assertEquals(
            listOf(
                "start" to Triple("2030-07-01T00:00:00Z", false, false),
                "run@${ms("2030-07-03T09:00:00Z")}" to Triple("2030-07-03T09:00:00Z", true, true),
                "run@${ms("2030-07-10T09:00:00Z")}" to Triple("2030-07-10T09:00:00Z", false, false),
                "run@${ms("2030-07-17T09:00:00Z")}" to Triple("2030-07-17T09:00:00Z", true, true),
                "run@${ms("2030-07-24T09:00:00Z")}" to Triple("2030-07-24T09:00:00Z", true, false),
                "run@${ms("2030-07-31T09:00:00Z")}" to Triple("2030-07-31T09:00:00Z", true, false),
                "end" to Triple("2030-07-31T23:59:59.999Z", false, true),
            ),
            items.map { it.key to Triple(it.at.toString(), it.generated, it.done) },
        )
    }
}
