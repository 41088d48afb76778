/*
 * Shows a scrollable settings page built from five view-model state flows, and changes things only
 * through view-model calls: sync now, pick a theme, save the connection fields, and log out. The
 * connection fields are local text that reaches the view model only when the save button is
 * pressed, so unsaved edits live only on screen. Logging out goes through a confirmation dialog
 * drawn outside the Scaffold and shown by a local flag. Its warning text depends on the
 * pending-push count. Section and InfoRow give every group header and label-value line the same
 * spacing and colours.
 */
package cn.teltefen.skuld.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.teltefen.skuld.data.prefs.ThemeChoice
import cn.teltefen.skuld.sync.SyncState
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.theme.SkuldTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * onBack is called both from the top bar arrow and after a confirmed logout, so the caller should
 * treat either as leaving this screen.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val colors = SkuldTheme.colors
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default, so these values can lag behind the flows while the screen is not visible.
    val session by vm.session.collectAsStateWithLifecycle()
    val conn by vm.connection.collectAsStateWithLifecycle()
    val theme by vm.theme.collectAsStateWithLifecycle()
    val sync by vm.syncStatus.collectAsStateWithLifecycle()
    val pending by vm.pendingPushCount.collectAsStateWithLifecycle()

    // Editable copies of the stored connection, reset whenever the stored value changes.
    var serverUrl by remember(conn.serverUrl) { mutableStateOf(conn.serverUrl) }
    var issuer by remember(conn.issuer) { mutableStateOf(conn.issuer) }
    var clientId by remember(conn.clientId) { mutableStateOf(conn.clientId) }
    // This remember has no key, so the dialog flag outlives connection changes and resets only
    // when this composable leaves composition.
    var confirmLogout by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colors.surface,
                    titleContentColor = colors.ink,
                    navigationIconContentColor = colors.ink,
                ),
            )
        },
        containerColor = colors.surface,
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            Section("账号")
            InfoRow("用户", session.displayName ?: "未登录")
            InfoRow("OIDC sub", session.userId ?: "—")

            Section("同步")
            // This when is used as an expression with no else branch, so the compiler requires a
            // label for every SyncState value. The error case shows lastError, or a fallback word
            // when it is null.
            val statusText = when (sync.state) {
                SyncState.IDLE -> "已同步"
                SyncState.SYNCING -> "同步中"
                SyncState.OFFLINE -> "离线"
                SyncState.ERROR -> "出错：${sync.lastError ?: "未知"}"
                SyncState.UNAUTHORIZED -> "登录已过期，请重新登录"
            }
            InfoRow("状态", statusText)
            InfoRow("待推送", pending.toString())
            // A value of 0 means no sync has happened and is shown as a word instead of a time.
            // Any other value is epoch milliseconds shown in the device time zone. The pattern has
            // no year or milliseconds, so two syncs a year apart at the same clock time read the
            // same.
            val lastStr = if (sync.lastSyncedAtMs == 0L) "从未" else
                DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(sync.lastSyncedAtMs))
            InfoRow("上次同步", lastStr)
            Spacer(Modifier.height(8.dp))
            // This only asks for a sync. The status, pending and last-sync rows change only when
            // the view model's flows emit.
            Button(onClick = { vm.syncNow() }) { Text("立即同步") }

            Section("外观")
            // Builds one row per ThemeChoice in declaration order. The check mark follows the
            // collected theme, so it moves only after setTheme updates that flow, not on the tap
            // itself.
            ThemeChoice.entries.forEach { choice ->
                val label = when (choice) {
                    ThemeChoice.SYSTEM -> "跟随系统"
                    ThemeChoice.LIGHT -> "浅色"
                    ThemeChoice.DARK -> "深色"
                }
                Row(
                    Modifier.fillMaxWidth().clickable { vm.setTheme(choice) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                    if (theme == choice) Icon(Icons.Filled.Check, null, tint = colors.accent)
                }
            }

            Section("连接")
            OutlinedTextField(
                value = serverUrl, onValueChange = { serverUrl = it }, label = { Text("ServerUrl") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = issuer, onValueChange = { issuer = it }, label = { Text("Issuer URL") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = clientId, onValueChange = { clientId = it }, label = { Text("Client ID") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // Sends the three fields exactly as typed, with no trimming or checks here. When the
            // stored connection changes, the keyed remember calls above reset each field to the
            // new stored value.
            Button(onClick = { vm.setConnection(serverUrl, issuer, clientId) }) { Text("保存") }
            Spacer(Modifier.height(12.dp))
            // This is fixed text and is not taken from the connection fields above.
            InfoRow("回调地址", "cn.teltefen.skuld.debug://oauth2redirect")

            Section("关于")
            // This is fixed text and is not read from build settings.
            InfoRow("版本", "0.2.0 (2)")

            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { confirmLogout = true }) {
                Text("退出登录", color = colors.danger)
            }
            Spacer(Modifier.height(40.dp))
        }
    }

    if (confirmLogout) {
        // The confirm button clears the flag, then calls logout, then onBack. The body text warns
        // that the pending unpushed edits will be lost when pending is above zero, and otherwise
        // says offline data is cleared and fetched again at the next login.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; vm.logout(); onBack() }) {
                    Text("退出", color = colors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text("取消") }
            },
            title = { Text("退出登录？") },
            text = { Text(if (pending > 0) "还有 $pending 条改动没有同步上去，退出会丢掉它们。" else "本机的离线数据会一并清空，下次登录重新拉取。") },
        )
    }
}

/**
 * Each header adds 24 dp of space above itself. This spaces sections evenly, and it also puts 24
 * dp between the first section and the top of the content.
 */
@Composable
private fun Section(title: String) {
    val colors = SkuldTheme.colors
    Spacer(Modifier.height(24.dp))
    Text(title, color = colors.inkDim, style = MaterialTheme.typography.labelSmall)
    Spacer(Modifier.height(4.dp))
    HorizontalDivider(color = colors.line)
}

/**
 * The value text takes the rest of the row through weight. A long value, such as an error message,
 * wraps inside that space while the label keeps its natural width.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    val colors = SkuldTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(16.dp))
        Text(value, color = colors.inkDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}
