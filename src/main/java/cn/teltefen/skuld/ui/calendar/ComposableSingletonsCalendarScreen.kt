/*
 * Keeps calendar-screen UI pieces as composable lambdas held once in an object, so each field
 * returns the same lambda instance every time it is read. None of them reads state, which is what
 * lets one instance be shared. The receiver type decides where each may be used: RowScope lambdas
 * go in row-based content slots, plain ones go in icon slots, and the LazyItemScope one goes
 * inside a lazy list item.
 */
package cn.teltefen.skuld.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/// Stateless composable lambdas shared by the calendar screen.
internal object ComposableSingletonsCalendarScreen {
    @JvmField
    val scheduleThisDayText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("排到这天", style = MaterialTheme.typography.labelSmall)
    }

    @JvmField
    val previousMonthIcon: @Composable (() -> Unit) = @Composable {
        // The second argument is the content description read by accessibility services.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上个月")
    }

    @JvmField
    val todayText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("今天")
    }

    @JvmField
    val nextMonthIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下个月")
    }

    @JvmField
    val backIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }

    @JvmField
    val spacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // Gives 48 dp of empty height as a list item.
        Spacer(Modifier.height(48.dp))
    }
}
