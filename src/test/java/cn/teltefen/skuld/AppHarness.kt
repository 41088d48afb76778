package cn.teltefen.skuld

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.teltefen.skuld.data.db.resetLocalData
import cn.teltefen.skuld.stubs.OidcStandIn
import cn.teltefen.skuld.stubs.StubUser
import cn.teltefen.skuld.stubs.SyncServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test helper: the app as Robolectric creates it from the manifest, with both stand-ins on
 * loopback and the connection settings pointing at them. Local data and settings are process-wide
 * singletons, so each harness wipes them first; [close] stops the app's sync loop and the servers.
 */
class AppHarness(pageSize: Int = 500) : AutoCloseable {
    val app: SkuldApplication = ApplicationProvider.getApplicationContext()
    val user = StubUser("u1", "alice", "Alice", "alice@example.test")
    val oidc = OidcStandIn("skuld-test", user).start()
    val server = SyncServer(pageSize).start()
    var controller: ActivityController<MainActivity>? = null

    init {
        // The default view-model factory keeps the first Application it saw in a static, and
        // Robolectric makes a new one per test: without this, later tests' screens would use the
        // first test's app (and its stopped sync engine).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        runBlocking {
            app.settings.clearSession()
            app.database.resetLocalData()
            app.settings.setConnection(server.baseUrl, oidc.issuer, oidc.clientId)
        }
    }

    /** Starts MainActivity as the launcher does. */
    fun launch(): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = c
        return c.get()
    }

    /** Ends the running activity and starts MainActivity anew, with [intent] as its launch intent. */
    fun relaunch(intent: Intent? = null): MainActivity {
        controller?.pause()?.stop()?.destroy()
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller = c
        return c.get()
    }

    /** Taps the login button and returns the authorize URL of the Custom Tab intent it sends. */
    fun tapLogin(rule: ComposeTestRule): Uri {
        rule.onNodeWithText("用 Authentik 登录").performClick()
        var intent: Intent? = null
        waitUntil(rule) {
            intent = shadowOf(app).nextStartedActivity
            intent != null
        }
        return intent!!.data!!
    }

    /** Follows the authorize URL as the browser would and returns the redirect it answers with. */
    fun authorize(url: Uri): Uri {
        val http = OkHttpClient.Builder().followRedirects(false).build()
        http.newCall(Request.Builder().url(url.toString()).build()).execute().use {
            return Uri.parse(it.header("Location")!!)
        }
    }

    /** Logs in through the UI and the stand-in, delivering the redirect to the running activity. */
    fun login(rule: ComposeTestRule) {
        val redirect = authorize(tapLogin(rule))
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        waitUntil(rule) { rule.onAllNodesWithText("用 Authentik 登录").fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
    }

    /**
     * Waits for [condition], running the main looper's queued work before each check (the rule's
     * own waitUntil does not, so coroutines resumed on Dispatchers.Main would never run).
     */
    fun waitUntil(rule: ComposeTestRule, timeoutMs: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            // Compose's own notifier of state written outside composition runs on a static
            // dispatcher that can be left stalled by an earlier test in the same JVM; without this,
            // such writes (e.g. the login button's busy flag) may never reach the screen.
            Snapshot.sendApplyNotifications()
            condition()
        }

    fun waitForText(rule: ComposeTestRule, text: String, substring: Boolean = false) = waitUntil(rule) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens Settings from the home screen's drawer. */
    fun openSettings(rule: ComposeTestRule) {
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("设置").performClick()
        waitForText(rule, "OIDC sub")
    }

    override fun close() {
        controller?.pause()?.stop()?.destroy()
        app.appScope.cancel()
        server.close()
        oidc.close()
        // Runs what the teardown queued on the main thread: Robolectric drops queued work between
        // tests, and a dropped dispatch of Compose's process-wide UI dispatcher leaves it stalled
        // for the rest of the JVM (see waitUntil).
        shadowOf(Looper.getMainLooper()).idle()
    }
}
