/*
 * Lifecycle states the sync engine publishes through its status flow.
 */
package cn.teltefen.skuld.sync

enum class SyncState { IDLE, SYNCING, OFFLINE, ERROR, UNAUTHORIZED }
