/*
 * Opens settings from the drawer, checks the account and sync rows, and then saves a connection to
 * an unreachable address. A new project stays pending, 立即同步 reports 离线, and the logout prompt
 * warns about the pending change. Restoring the real connection and syncing clears the count and
 * puts the project on the server. The theme is then set to 深色 and the activity relaunched to
 * confirm the new view model reads it. Connection and theme go through `h.app.settings`, so each
 * step waits for the stored value before it depends on it.
 */
package cn.teltefen.skuld.ui.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import cn.teltefen.skuld.AppHarness
import cn.teltefen.skuld.data.prefs.Connection
import cn.teltefen.skuld.data.prefs.ThemeChoice
import cn.teltefen.skuld.ui.AppViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen from the drawer: account, sync rows, 立即同步, connection fields, logout prompt, theme across a restart. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    private fun until(condition: () -> Boolean) = h.waitUntil(rule, 20_000, condition)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun hides(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Scrolling first reaches rows lower in the settings list before the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun openSettings() {
        until { rule.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("设置").performClick()
        // The "OIDC sub" label shows that the settings screen has rendered.
        shows("OIDC sub")
    }
    private fun connect(c: Connection) {
        rule.onNodeWithText("ServerUrl").performScrollTo().performTextReplacement(c.serverUrl)
        rule.onNodeWithText("Issuer URL").performScrollTo().performTextReplacement(c.issuer)
        rule.onNodeWithText("Client ID").performScrollTo().performTextReplacement(c.clientId)
        tap("保存")
        // The wait ensures later steps run against the saved connection and not the previous one.
        until { runBlocking { h.app.settings.connectionNow() } == c }
    }
    /** The 上次同步 row shows the sync engine's last success. */
    private fun showsLastSync() = until {
        val last = h.app.sync.status.value.lastSyncedAtMs
        // The expected row text uses the same pattern and the system zone as the check, so it
        // matches the on-screen row exactly.
        val text = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(last))
        // `last > 0` keeps the check false until a sync has succeeded, so a zero timestamp cannot
        // pass.
        last > 0 && rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun settingsRows() {
        h.launch()
        h.login(rule)
        openSettings()
        rule.onNodeWithText("Alice").assertExists()
        rule.onNodeWithText("u1").assertExists()
        shows("已同步")
        showsLastSync()

        // With the server out of reach a new change stays pending and 立即同步 reports offline.
        val real = Connection(h.server.baseUrl, h.oidc.issuer, h.oidc.clientId)
        connect(Connection("http://127.0.0.1:9", "http://127.0.0.1:9/o/", "other"))
        // Created while the server is unreachable, this project is the one change the pending row
        // counts as "1".
        val project = runBlocking { h.app.repository.createProject("工作") }
        shows("1")
        tap("立即同步")
        shows("离线")
        tap("退出登录")
        shows("还有 1 条改动没有同步上去，退出会丢掉它们。")
        rule.onNodeWithText("取消").performClick()
        // Waiting for the dialog title to disappear confirms that 取消 closed the prompt without
        // logging out.
        hides("退出登录？")

        connect(real)
        tap("立即同步")
        shows("已同步")
        // The pending count drops to "0" once the queued change is pushed.
        shows("0")
        showsLastSync()
        // The server row for the project proves the change made while offline reached the server.
        assertNotNull(h.server.row("projects", project))

        // The theme is stored and a new activity starts with it.
        tap("浅色")
        tap("深色")
        // Waiting until the stored theme is DARK before the relaunch makes the new activity start
        // from the saved value.
        until { runBlocking { h.app.settings.theme.first() } == ThemeChoice.DARK }
        val activity = h.relaunch()
        openSettings()
        assertEquals(ThemeChoice.DARK, ViewModelProvider(activity)[AppViewModel::class.java].theme.value)
        tap("跟随系统")
        until { runBlocking { h.app.settings.theme.first() } == ThemeChoice.SYSTEM }
    }
}
