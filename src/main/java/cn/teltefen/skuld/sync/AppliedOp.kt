/*
 * Serializable record of a table, row id and sequence number.
 */
package cn.teltefen.skuld.sync

import kotlinx.serialization.Serializable

@Serializable
data class AppliedOp(
    val table: String,
    val id: String,
    val seq: Long,
)
