/*
 * App theme options: follow the system setting, or force light or dark.
 */
package cn.teltefen.skuld.data.prefs

enum class ThemeChoice { SYSTEM, LIGHT, DARK }
