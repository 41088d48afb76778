/*
 * Renders the sign-in screen: a title block, a login button that shows the busy and error state
 * supplied by the caller, and a collapsible panel for editing the connection settings. The
 * connection is read from the view model's connection flow, copied into local draft fields, and
 * written back only when the save button calls setConnection. Login itself is handed to onLogin,
 * and the screen sees its progress only through the busy and error parameters.
 */
package cn.teltefen.skuld.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.teltefen.skuld.ui.AppViewModel
import cn.teltefen.skuld.ui.theme.SkuldTheme

/**
 * Holds no login state of its own, so the spinner and the message change only when the parent
 * passes new busy and error values after onLogin runs.
 */
@Composable
fun LoginScreen(
    vm: AppViewModel,
    busy: Boolean,
    error: String?,
    onLogin: () -> Unit,
) {
    val colors = SkuldTheme.colors
    // Lifecycle-aware collection pauses while the screen is below the started state, so conn keeps
    // the last value it received.
    val conn by vm.connection.collectAsStateWithLifecycle()
    // Plain remember means the panel starts collapsed again whenever this screen leaves
    // composition and returns.
    var showConfig by remember { mutableStateOf(false) }

    // Editable connection fields, reset whenever the stored connection changes.
    var serverUrl by remember(conn.serverUrl) { mutableStateOf(conn.serverUrl) }
    // Each draft is keyed on its own stored value, so a save that changes only the issuer resets
    // only the issuer draft, and unsaved edits in the other fields stay.
    var issuer by remember(conn.issuer) { mutableStateOf(conn.issuer) }
    var clientId by remember(conn.clientId) { mutableStateOf(conn.clientId) }

    // Vertical scrolling together with imePadding keeps the lower fields and the save button
    // reachable when the keyboard shrinks the available space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))

        Text(
            "Skuld",
            color = colors.accent,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "掌管未来的那一位",
            color = colors.inkDim,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(48.dp))

        // Disabling the button while busy stops repeated taps from calling onLogin again during a
        // login already in progress.
        Button(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.height(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("用 Authentik 登录")
            }
        }

        // The spacer sits inside the null check, so no gap is left when there is no error.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                error,
                color = colors.danger,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(24.dp))
        TextButton(onClick = { showConfig = !showConfig }) {
            Text(if (showConfig) "收起连接设置" else "连接设置")
        }

        // The draft state lives above this block, so collapsing the panel keeps the typed values
        // even after the fields leave composition.
        AnimatedVisibility(visible = showConfig) {
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Server URL") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = issuer,
                    onValueChange = { issuer = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Issuer") },
                    supportingText = { Text("OIDC Issuer URL") },
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = clientId,
                    onValueChange = { clientId = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Client ID") },
                    supportingText = { Text("OAuth2 Client ID") },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Passes the three drafts exactly as typed, with no trimming or validation here;
                // the changed conn values then reset the drafts through the remember keys.
                Button(
                    onClick = { vm.setConnection(serverUrl, issuer, clientId) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("保存")
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    "回调地址（要填进 Authentik 的 Redirect URIs）：",
                    color = colors.inkDim,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A fixed string that is not derived from the saved connection, so editing the
                // fields above never changes it.
                Text(
                    "cn.teltefen.skuld.debug://oauth2redirect",
                    color = colors.ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
