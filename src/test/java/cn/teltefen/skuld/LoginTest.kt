/*
 * Drives the sign-in flow end to end under Robolectric. Each test launches MainActivity through a
 * fresh AppHarness and taps the login button. The harness then follows the authorize URL against
 * the loopback OIDC server, and the redirect goes back to the app either as a new intent to the
 * running activity or as the launch intent of a fresh activity. Assertions check the screen
 * through the Compose rule and read the settings and database singletons directly. JUnit builds a
 * new instance per test, so every test gets its own wiped harness, and tearDown closes it before
 * the next one.
 */
package cn.teltefen.skuld

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.sync.ApiClient
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * An empty compose rule starts no activity of its own, so each test must call launch or
     * relaunch before it queries any node.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Built with the test instance, so settings and local data are already wiped and pointed at
     * the loopback servers when a test starts.
     */
    private val h = AppHarness()

    /**
     * Cancels the app scope and stops both servers; without it the sync loop and the ports would
     * run on into the next test.
     */
    @After fun tearDown() = h.close()

    /** The home screen's menu shows (the login button alone also vanishes while a login is busy). */
    private fun waitUntilLoggedIn() = h.waitUntil(rule) {
        rule.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Asserts at once without waiting, so callers first wait for the error text to show.
     */
    private fun assertOnLogin() = rule.onNodeWithText("用 Authentik 登录").assertExists()

    /**
     * The saved connection must come from persisted settings, not activity state; the wait on
     * connectionNow makes sure the write has landed before the activity is destroyed.
     */
    @Test fun connectionSettingsSurviveRecreate() {
        h.launch()
        rule.onNodeWithText("连接设置").performClick()
        // The issuer field is pre-filled from the connection the harness set, so that text showing
        // means the form has loaded.
        h.waitForText(rule, h.oidc.issuer)
        rule.onNodeWithText("Server URL").performTextReplacement("http://127.0.0.1:9/api/")
        rule.onNodeWithText("Issuer").performTextReplacement("https://id.example.test/o/skuld/")
        rule.onNodeWithText("Client ID").performTextReplacement("other-client")
        // Scrolled to first because the save button can sit below the visible part of the form.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        h.waitUntil(rule) { runBlocking { h.app.settings.connectionNow() }.clientId == "other-client" }

        h.relaunch()
        rule.onNodeWithText("连接设置").performClick()
        h.waitForText(rule, "http://127.0.0.1:9/api")
        rule.onNodeWithText("https://id.example.test/o/skuld/").assertExists()
        rule.onNodeWithText("other-client").assertExists()
    }

    @Test fun loginByNewIntentShowsUserInSettings() {
        h.launch()
        val url = h.tapLogin(rule)
        // The authorize URL must carry the debug build's redirect URI and PKCE with S256, and
        // without its query it must equal the server's authorization endpoint exactly.
        assertEquals("cn.teltefen.skuld.debug://oauth2redirect", url.getQueryParameter("redirect_uri"))
        assertEquals("S256", url.getQueryParameter("code_challenge_method"))
        assertEquals(h.oidc.authorizationEndpoint, url.buildUpon().clearQuery().build().toString())
        // Hands the redirect to the running activity the way a browser's return would, as a new
        // intent.
        h.controller!!.newIntent(Intent(Intent.ACTION_VIEW, h.authorize(url)))
        waitUntilLoggedIn()
        h.openSettings(rule)
        h.waitForText(rule, "Alice")
        h.waitForText(rule, "u1")
        // Calls the API with the stored token and compares every field with the user the harness
        // registered.
        assertEquals(ApiClient.Me("u1", "alice", "Alice", "alice@example.test"), runBlocking { h.app.api.me() })
    }

    @Test fun loginByColdStartWithRedirect() {
        h.launch()
        val redirect = h.authorize(h.tapLogin(rule))
        // The redirect reaches a brand new activity after the first one is destroyed, so this
        // passes only if the attempt's state outlives that activity.
        h.relaunch(Intent(Intent.ACTION_VIEW, redirect))
        waitUntilLoggedIn()
        rule.onNodeWithContentDescription("添加任务").assertExists()
        assertTrue(runBlocking { h.app.settings.sessionNow() }.loggedIn)
    }

    @Test fun badCallbacksAndBlankSettingsStayOnLogin() {
        h.launch()
        val good = h.authorize(h.tapLogin(rule))
        // Keeps the genuine code and swaps only the state, so the state check alone can reject it.
        val forged = good.buildUpon().clearQuery()
            .appendQueryParameter("code", good.getQueryParameter("code"))
            .appendQueryParameter("state", "forged").build()
        h.controller!!.newIntent(Intent(Intent.ACTION_VIEW, forged))
        h.waitForText(rule, "state 不匹配", substring = true)
        assertOnLogin()

        // A fresh attempt supplies a valid state, so the denial below fails on its error
        // parameter, not on the state.
        val state = h.tapLogin(rule).getQueryParameter("state")
        val denied = Uri.parse("cn.teltefen.skuld.debug://oauth2redirect?error=access_denied&state=$state")
        h.controller!!.newIntent(Intent(Intent.ACTION_VIEW, denied))
        h.waitForText(rule, "access_denied", substring = true)
        assertOnLogin()

        // A client id of one space: the tap must end without starting any activity and without
        // logging in.
        runBlocking { h.app.settings.setConnection(h.server.baseUrl, h.oidc.issuer, " ") }
        rule.onNodeWithText("用 Authentik 登录").performClick()
        h.waitForText(rule, "用 Authentik 登录") // shown again once the attempt has ended
        // tapLogin already consumed the earlier intents, so null here means this tap sent none.
        assertNull(shadowOf(h.app).nextStartedActivity)
        assertFalse(runBlocking { h.app.settings.sessionNow() }.loggedIn)
    }

    @Test fun logoutClearsSessionAndData() {
        h.launch()
        h.login(rule)
        waitUntilLoggedIn()
        h.app.appScope.cancel() // no sync cycle may write pulled rows back after the wipe
        // Created after sync has stopped, so only the logout wipe can remove this row and its
        // queued outbox op.
        runBlocking { h.app.repository.createFromInput("Local task", TaskRepository.View.Smart(TaskRepository.SmartList.TODAY)) }
        h.waitForText(rule, "Local task")
        h.openSettings(rule)
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        // The second tap confirms the dialog that the first one opens.
        rule.onNodeWithText("退出").performClick()
        h.waitForText(rule, "用 Authentik 登录")
        assertFalse(runBlocking { h.app.settings.sessionNow() }.loggedIn)
        // Waits instead of asserting at once, because the wipe may finish after the login screen
        // is already showing.
        h.waitUntil(rule) { runBlocking { h.app.database.tasks().all().isEmpty() && h.app.database.outbox().count() == 0 } }
    }
}
