package cn.teltefen.skuld.sync

/**
 * Sync status for the UI: the current [state], the time of the last sync in
 * [lastSyncedAtMs] (ms), and the [lastError], if any.
 */
data class SyncStatus(
    val state: SyncState = SyncState.IDLE,
    val lastSyncedAtMs: Long = 0,
    val lastError: String? = null,
)
