/*
 * Shows a bottom sheet for typing a task in one line and previews, as the user types, the time,
 * priority and tags that QuickAdd.parse finds in it. Every change to the text state reparses it,
 * and the result drives three things: whether sending is allowed, the preview chips and the shown
 * title. Both the keyboard's Done action and the send button go through submit, which forwards the
 * raw text rather than the parsed result and then closes the sheet. EmptyState is a separate
 * centred message for empty lists.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.teltefen.skuld.data.model.PRIORITY_NONE
import cn.teltefen.skuld.lib.Dates
import cn.teltefen.skuld.lib.ParsedQuickAdd
import cn.teltefen.skuld.lib.QuickAdd
import cn.teltefen.skuld.lib.dueInstant
import cn.teltefen.skuld.lib.priorityName
import cn.teltefen.skuld.ui.theme.SkuldTheme
import cn.teltefen.skuld.ui.theme.priorityColor

/**
 * 快速录入底栏：输入时下方即刻显示识别到的时间 / 优先级 / 标签，
 * 让"自然语言输入"有可见反馈。
 */
@Composable
fun QuickAddSheet(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    val colors = SkuldTheme.colors
    // skipPartiallyExpanded makes the sheet open straight to full height, so the field and the
    // preview below it are visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Held with remember rather than rememberSaveable, so typed text is lost when the sheet leaves
    // composition and each new opening starts empty.
    val text = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }

    // 每次输入变化都重新解析。
    val parsed = remember(text.value) { QuickAdd.parse(text.value) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        // imePadding lifts the content above the soft keyboard, and navigationBarsPadding keeps it
        // clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Done is not gated by the title the way the send button is. On empty input,
                // submit simply closes the sheet without adding anything.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    placeholder = { Text("明天下午3点 交周报 !高 #工作", color = colors.inkDim) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        submit(parsed, onSubmit, onDismiss, text)
                    }),
                )
                Spacer(Modifier.width(8.dp))
                // Enabled only when parsing leaves a non-empty title, so input such as a bare tag,
                // which fills the preview but yields no title, cannot be sent from here.
                IconButton(
                    onClick = { submit(parsed, onSubmit, onDismiss, text) },
                    enabled = parsed.title.isNotEmpty(),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "添加",
                        tint = if (parsed.title.isNotEmpty()) colors.accent else colors.inkDim,
                    )
                }
            }
            // The Unit key runs this once, when the sheet first enters composition, so the field gets
            // focus and the keyboard opens right away. It sits inside the sheet's content, which is
            // composed in the sheet's own window, so the field's focusRequester is attached by then.
            LaunchedEffect(Unit) { focus.requestFocus() }

            // 实时解析预览（有任何识别结果才显示）。
            val due = parsed.dueInstant()
            // PRIORITY_NONE counts as "no priority recognised", so the preview appears only when a
            // time, a non-zero priority or a tag was found.
            val hasNl = due != null || parsed.priority != PRIORITY_NONE || parsed.tags.isNotEmpty()
            if (hasNl) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Formatted with the parsed all-day flag, so a date-only entry and a timed
                    // entry produce different hint text.
                    due?.let {
                        Hint(Dates.formatFull(it, parsed.isAllDay), colors.accent)
                    }
                    // Each chip uses the colour tied to its priority level, unlike the time and
                    // tag chips, which share the accent colour.
                    if (parsed.priority != PRIORITY_NONE) Hint(priorityName(parsed.priority), priorityColor(parsed.priority))
                    parsed.tags.forEach { Hint("#$it", colors.accent) }
                }
                Spacer(Modifier.height(6.dp))
                // Shows the title that will remain once the recognised pieces are parsed out. When
                // nothing remains, it shows the placeholder, which tells the user why sending is
                // disabled.
                Text(
                    "标题：${parsed.title.ifEmpty { "（空）" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.inkDim,
                )
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Takes the already-parsed result, so the check uses the same parse the preview shows. onDismiss
 * runs in every case, so Done always closes the sheet, whether or not a task was submitted.
 */
private fun submit(parsed: ParsedQuickAdd, onSubmit: (String) -> Unit, onDismiss: () -> Unit, text: MutableState<String>) {
    if (parsed.title.isNotEmpty()) {
        onSubmit(text.value)
        // Clears the field only after a real submit. A dismissed empty input leaves the state
        // untouched.
        text.value = ""
    }
    onDismiss()
}

/**
 * Draws a small chip whose background is the text colour at 12% opacity, so one colour argument
 * sets both the text and its tint.
 */
@Composable
private fun Hint(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        color = color,
    )
}

/**
 * Shows a single dimmed message, centred horizontally and placed 96 dp below the top of its
 * container.
 */
@Composable
fun EmptyState(message: String) {
    val colors = SkuldTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = colors.inkDim)
    }
}
