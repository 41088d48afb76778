package cn.teltefen.skuld

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.SkuldRoot
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so SkuldRoot recomposes when these change.
     */
    private var loginBusy by mutableStateOf(false)
    private var loginError by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Start the sync engine.
        skuld.sync.start()

        setContent {
            val vm: AppViewModel = viewModel()
            SkuldRoot(vm, loginBusy, loginError, ::startLogin)
        }

        // Handle the case where we were cold-started with the redirect URI.
        handleCallback(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent() returns this redirect rather than the launch
        // intent.
        setIntent(intent)
        handleCallback(intent)
    }

    override fun onResume() {
        super.onResume()
        // Sync whenever the activity comes to the foreground.
        skuld.sync.syncNow()
    }

    /** Starts the login flow in a Custom Tab. */
    private fun startLogin() {
        // Ignores repeated taps while a login request is in flight.
        if (loginBusy) return
        loginBusy = true
        loginError = null
        lifecycleScope.launch {
            try {
                val uri: Uri = skuld.auth.beginLogin()
                CustomTabsIntent.Builder().build().launchUrl(this@MainActivity, uri)
            } catch (e: Exception) {
                loginError = e.message ?: "登录失败"
            } finally {
                // Cleared once the tab is launched, not when login finishes.
                loginBusy = false
            }
        }
    }

    /**
     * Handles the login redirect: completes the login with the returned URI,
     * then triggers a sync. Clears the intent's data so the callback is handled
     * only once.
     */
    private fun handleCallback(intent: Intent?) {
        val data = intent?.data ?: return
        // Only redirects with this scheme count as login callbacks; other data URIs are ignored
        // and left on the intent.
        if (data.scheme != "cn.teltefen.skuld.debug") return
        // Clearing data stops the same redirect being completed again when the stored intent is
        // re-read.
        intent.data = null
        // Blocks startLogin and shows progress until completeLogin finishes.
        loginBusy = true
        lifecycleScope.launch {
            try {
                skuld.auth.completeLogin(data)
                loginError = null
                // Sync runs only after completeLogin succeeds; a failure skips it.
                skuld.sync.syncNow()
            } catch (e: Exception) {
                loginError = e.message ?: "登录失败"
            } finally {
                loginBusy = false
            }
        }
    }
}
