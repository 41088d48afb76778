/*
 * Checks a first start with wiped settings and no session: MainActivity shows the login button,
 * and the app has enqueued exactly one unique WorkManager job named skuld-sync.
 */
package cn.teltefen.skuld

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val h = AppHarness()

    @After fun tearDown() = h.close()

    @Test fun startShowsLoginAndSchedulesSync() {
        h.launch()
        rule.onNodeWithText("用 Authentik 登录").assertIsDisplayed()
        val work = WorkManager.getInstance(h.app).getWorkInfosForUniqueWork("skuld-sync").get()
        assertEquals(1, work.size)
    }
}
