/*
 * Defines the app's light and dark color palettes and its type scale, and turns a stored
 * ThemeChoice into a theme for the whole composition. SkuldAppTheme picks one palette and
 * publishes it through LocalSkuldColors. It also converts the palette into a Material 3
 * ColorScheme, so Material components and custom code draw from the same colors. priorityColor
 * maps a task priority onto the palette.
 */
package cn.teltefen.skuld.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.teltefen.skuld.data.model.PRIORITY_HIGH
import cn.teltefen.skuld.data.model.PRIORITY_LOW
import cn.teltefen.skuld.data.model.PRIORITY_MEDIUM
import cn.teltefen.skuld.data.prefs.ThemeChoice

/**
 * Arguments before isDark are positional, so their order must match the SkuldColors constructor;
 * swapping two entries silently swaps their roles.
 */
private val LightColors = SkuldColors(
    Color(0xFFFFFFFF),
    Color(0xFFF6F7F9),
    Color(0xFFE4E6EA),
    Color(0xFF1C1E21),
    Color(0xFF6B7280),
    Color(0xFF2C6E4E),
    Color(0xFFFFFFFF),
    Color(0x0D000000),
    Color(0xFFDC2626),
    Color(0xFFFEF2F2),
    Color(0xFFD97706),
    Color(0xFF10B981),
    Color(0xFFEF4444),
    Color(0xFFF59E0B),
    Color(0xFF0EA5E9),
    isDark = false,
)

/**
 * Lists the same roles in the same order as LightColors; isDark = true makes toMaterialScheme
 * build from darkColorScheme.
 */
private val DarkColors = SkuldColors(
    Color(0xFF1A1D21),
    Color(0xFF131518),
    Color(0xFF2B2F36),
    Color(0xFFE6E8EA),
    Color(0xFF9099A6),
    Color(0xFF57B98A),
    Color(0xFF0D1512),
    Color(0x0FFFFFFF),
    Color(0xFFF87171),
    Color(0x1FF87171),
    Color(0xFFFBBF24),
    Color(0xFF34D399),
    Color(0xFFF87171),
    Color(0xFFFBBF24),
    Color(0xFF38BDF8),
    isDark = true,
)

/**
 * A static local recomposes its whole provided subtree when the value changes, which fits a value
 * that changes only on a theme switch. Composables with no provider above them get LightColors.
 */
internal val LocalSkuldColors = staticCompositionLocalOf { LightColors }

private val SkuldTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
)

/**
 * Both branches map the same roles, so the branch matters only for Material roles left unmapped
 * here, which take the dark or light Material defaults.
 */
private fun SkuldColors.toMaterialScheme(): ColorScheme = if (isDark) darkColorScheme(
    primary = accent,
    onPrimary = onAccent,
    background = sunken,
    onBackground = ink,
    surface = surface,
    onSurface = ink,
    surfaceVariant = sunken,
    onSurfaceVariant = inkDim,
    error = danger,
    onError = Color.White,
    outline = line,
    outlineVariant = line,
    surfaceContainer = surface,
    surfaceContainerHigh = surface,
    surfaceContainerHighest = sunken,
    surfaceContainerLow = sunken,
    surfaceContainerLowest = sunken,
) else lightColorScheme(
    primary = accent,
    onPrimary = onAccent,
    background = sunken,
    onBackground = ink,
    surface = surface,
    onSurface = ink,
    surfaceVariant = sunken,
    onSurfaceVariant = inkDim,
    error = danger,
    onError = Color.White,
    outline = line,
    outlineVariant = line,
    surfaceContainer = surface,
    surfaceContainerHigh = surface,
    surfaceContainerHighest = sunken,
    surfaceContainerLow = sunken,
    surfaceContainerLowest = sunken,
)

@Composable
fun SkuldAppTheme(choice: ThemeChoice, content: @Composable () -> Unit) {
    // SYSTEM follows the device setting and recomposes when that changes; the when is exhaustive,
    // so a new ThemeChoice value won't compile until it is handled here.
    val dark = when (choice) {
        ThemeChoice.SYSTEM -> isSystemInDarkTheme()
        ThemeChoice.LIGHT -> false
        ThemeChoice.DARK -> true
    }
    val colors = if (dark) DarkColors else LightColors
    // Wrapping MaterialTheme lets content read both the custom palette and its matching Material
    // scheme.
    CompositionLocalProvider(LocalSkuldColors provides colors) {
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
            typography = SkuldTypography,
            content = content,
        )
    }
}

/** Priority → indicator color: 5+ high, 3+ medium, 1+ low, otherwise the dim ink color. */
@Composable
fun priorityColor(priority: Int): Color {
    val c = SkuldTheme.colors
    // Thresholds are checked from the highest down, so each priority gets the first band it
    // reaches; anything below PRIORITY_LOW, such as zero or negatives, falls through to inkDim.
    return when {
        priority >= PRIORITY_HIGH -> c.priorityHigh
        priority >= PRIORITY_MEDIUM -> c.priorityMedium
        priority >= PRIORITY_LOW -> c.priorityLow
        else -> c.inkDim
    }
}
