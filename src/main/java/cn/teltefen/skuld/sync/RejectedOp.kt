package cn.teltefen.skuld.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One op the server rejected: the target [table] and row [id], the [reason],
 * and optionally the server's current row in [server] (null when absent).
 */
@Serializable
data class RejectedOp(
    val table: String,
    val id: String,
    val reason: String,
    val server: JsonObject? = null,
)
