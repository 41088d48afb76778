/*
 * Seeds three tasks through the repository before the app launches, logs in, opens search from the
 * 搜索 button, and then drives the query field, the filter chips, 重置 and 清空, checking the
 * empty-state texts and the order of result rows. The helpers share one rule: `query` replaces the
 * text of the only editable node, and `results` reads the on-screen position of each known title
 * to compare the visible order. Seeding must happen before `h.launch()` so the tasks exist when
 * search first runs.
 */
package cn.teltefen.skuld.ui.search

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.repo.TaskRepository.SmartList
import cn.teltefen.skuld.data.repo.TaskRepository.View
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search from the home top bar: text, #tag, !priority, the filter chips, reset, the empty states, opening a result. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    private val titles = listOf("买牛奶", "早餐", "牛奶发票")
    private fun until(condition: () -> Boolean) = h.waitUntil(rule, 20_000, condition)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * `onNode` needs exactly one match, so this works only while the search field is the sole node
     * with a set-text action.
     */
    private fun query(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Excluding the editable node keeps a query such as "早餐" from counting the search field itself
     * as a result row.
     */
    private fun row(title: String) = hasText(title) and !hasSetTextAction()
    /**
     * Requiring the Selected key picks the chip and not some other node with the same label.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /** Waits until the result list holds exactly [expected], top to bottom. */
    private fun results(vararg expected: String) = until {
        // Each title maps to the top of its first row, or drops out when absent. After querying
        // "牛奶", 牛奶发票 has no row, so the sorted list is [买牛奶, 早餐]. Any extra or missing title fails
        // the equality.
        titles.mapNotNull { t -> rule.onAllNodes(row(t)).fetchSemanticsNodes().firstOrNull()?.let { t to it.boundsInRoot.top } }
            .sortedBy { it.second }.map { it.first } == expected.toList()
    }

    @Test fun searchFiltersAndOpensResults() {
        runBlocking {
            val repo = h.app.repository
            val work = repo.createProject("工作")
            repo.createFromInput("买牛奶 #家 !高", View.Smart(SmartList.TODAY))
            // 早餐 can match "牛奶" only through this content, and the same text is what opening it
            // shows at the end.
            repo.setContent(repo.createFromInput("早餐", View.Smart(SmartList.INBOX))!!, "记得带牛奶")
            repo.toggle(repo.createFromInput("牛奶发票", View.Project(work))!!)
        }
        h.launch()
        h.login(rule)
        // Waits for the 搜索 button after login, since clicking a missing node would fail at once.
        until { rule.onAllNodesWithContentDescription("搜索").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("搜索").performClick()
        shows("输入关键词开始搜索")

        query("牛奶")
        results("买牛奶", "早餐") // the title match before the content match; the done one is filtered out
        query("牛奶 #家")
        results("买牛奶")
        query("!高")
        results("买牛奶")
        // No seeded task has priority 低, so the text and priority terms together match nothing.
        query("牛奶 !低")
        shows("没有匹配的任务")

        query("牛奶")
        chip("未完成").performClick()
        results("牛奶发票")
        chip("已完成").performClick()
        results("牛奶发票", "买牛奶", "早餐") // a title match at the start ranks first
        // Each date chip is clicked in turn. In the final state 买牛奶 is no longer listed.
        for (label in listOf("任何日期", "已逾期", "今天", "最近七天")) chip(label).performClick()
        results("牛奶发票", "早餐")
        chip("所有清单").performClick()
        // The popup ancestor separates the 工作 menu entry from any other node showing 工作. Only 牛奶发票
        // was created in that project.
        rule.onNode(hasText("工作") and hasAnyAncestor(isPopup())).performClick()
        results("牛奶发票")
        rule.onNodeWithText("重置").performClick()
        results("买牛奶", "早餐")
        // After reset, each chip shows its starting label again.
        for (label in listOf("未完成", "任何日期", "所有清单")) chip(label).assertExists()

        rule.onNodeWithContentDescription("清空").performClick()
        shows("输入关键词开始搜索")
        query("早餐")
        results("早餐")
        rule.onNode(row("早餐")).performClick()
        shows("记得带牛奶")
    }
}
