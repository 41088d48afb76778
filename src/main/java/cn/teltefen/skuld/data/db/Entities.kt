package cn.teltefen.skuld.data.db

/**
 * seq of a row written here that the server has not numbered yet.
 */
const val SEQ_LOCAL = 0L
const val OP_UPSERT = "upsert"
const val OP_DELETE = "delete"

const val META_CURSOR = "sync_cursor"
const val META_CLOCK_OFFSET = "clock_offset_ms"
