package cn.teltefen.skuld.lib

import java.time.Instant
import java.time.ZoneId

/**
 * Null when no date was parsed; otherwise it is local wall time in zone.
 */
fun ParsedQuickAdd.dueInstant(zone: ZoneId = ZoneId.systemDefault()): Instant? =
    dueAt?.atZone(zone)?.toInstant()
