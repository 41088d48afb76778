package cn.teltefen.skuld.sync

import cn.teltefen.skuld.data.db.OutboxOp

/** Fold buffered writes to ONE latest op per logical row (table + row id).
 *  LinkedHashMap keeps the FIRST key position but overwrites the VALUE, so each
 *  row ends holding its LATEST op, emitted in FIRST-occurrence order. */
fun foldOps(ops: List<OutboxOp>): List<OutboxOp> {
    val latest = LinkedHashMap<String, OutboxOp>()
    // For ops A1, B1, A2 on rows A and B, the result is A2, B1.
    for (op in ops) latest["${op.tableName} ${op.rowId}"] = op
    return latest.values.toList()
}
