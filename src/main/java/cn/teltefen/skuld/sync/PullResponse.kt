/*
 * Serializable pull reply: JSON rows keyed by string, a cursor, a more-pages flag and server time.
 */
package cn.teltefen.skuld.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Missing keys decode to the defaults.
 */
@Serializable
data class PullResponse(
    val changes: Map<String, List<JsonObject>> = emptyMap(),
    val cursor: Long = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("server_time") val serverTime: String = "",
)
