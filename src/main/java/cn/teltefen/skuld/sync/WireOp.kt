package cn.teltefen.skuld.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Wire envelope of one sync op. Field names are snake_case on the wire; the
 * entity fields ride in [fields], which is absent or null when there are none.
 */
@Serializable
data class WireOp(
    val table: String,
    val id: String,
    val op: String,
    @SerialName("updated_at") val updatedAt: String,
    val fields: JsonObject? = null,
)
