/*
 * Serializable push payload holding the list of WireOp entries to send.
 */
package cn.teltefen.skuld.sync

import kotlinx.serialization.Serializable

@Serializable
data class PushRequest(
    val ops: List<WireOp>,
)
