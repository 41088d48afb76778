/*
 * Declares three status choices, ACTIVE, DONE and ALL, as an enum.
 */
package cn.teltefen.skuld.lib

enum class StatusFilter { ACTIVE, DONE, ALL }
