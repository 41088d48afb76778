package cn.teltefen.skuld.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Skuld 设计系统 - 完整色板。
 *
 * **Token 命名规则**
 *  - `surface` / `sunken` / `line`:底色层次与描边。
 *  - `ink` / `inkDim`:文字层次。
 *  - `accent` / `onAccent` / `hover`:强调填色、强调色上的文字、悬停背景。
 *  - `danger` / `dangerSoft`:删除 / 错误。
 *  - `warning` / `success`:警告与成功状态。
 *  - `priorityHigh` / `priorityMedium` / `priorityLow`:优先级配色。
 *  - `isDark`:该色板是否为暗色。
 */
data class SkuldColors(
    // Surface layers -------------------------------------------------------
    val surface: Color,
    val sunken: Color,
    val line: Color,
    // Text ----------------------------------------------------------------
    val ink: Color,
    val inkDim: Color,
    // Action ---------------------------------------------------------------
    val accent: Color,
    val onAccent: Color,
    val hover: Color,
    // Status ---------------------------------------------------------------
    val danger: Color,
    val dangerSoft: Color,
    val warning: Color,
    val success: Color,
    // Priority -------------------------------------------------------------
    val priorityHigh: Color,
    val priorityMedium: Color,
    val priorityLow: Color,
    // Theme metadata -------------------------------------------------------
    val isDark: Boolean,
)
