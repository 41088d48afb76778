/*
 * Holds Search.parse output: the remaining text, the tag list and an optional priority.
 */
package cn.teltefen.skuld.lib

data class SearchQuery(val text: String, val tags: List<String>, val priority: Int?)
