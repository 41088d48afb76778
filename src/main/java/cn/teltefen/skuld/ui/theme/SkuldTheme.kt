package cn.teltefen.skuld.ui.theme

import androidx.compose.runtime.Composable

/**
 * Skuld 设计系统 - Theme 入口。
 *
 * 通过 `SkuldTheme.colors` 读取当前配色,取值来自 [LocalSkuldColors]。
 */
object SkuldTheme {
    /** 从 composition local 拿当前配色(只能在 Composable 中读取)。 */
    val colors: SkuldColors
        /**
         * The getter must be Composable because CompositionLocal.current only resolves inside
         * composition.
         */
        @Composable
        get() = LocalSkuldColors.current
}
