/*
 * Serializable push result listing applied and rejected ops; either list decodes as empty when
 * absent.
 */
package cn.teltefen.skuld.sync

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse(
    val applied: List<AppliedOp> = emptyList(),
    val rejected: List<RejectedOp> = emptyList(),
)
