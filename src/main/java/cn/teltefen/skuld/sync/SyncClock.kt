package cn.teltefen.skuld.sync

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the server clock offset and parses the sync protocol's ISO-8601 UTC text
 * timestamps.
 */
object SyncClock {
    private val offset = AtomicLong(0L) // serverTime - deviceTime, ms

    /** Measure the server−device offset from a server ISO-8601 timestamp.
     *  Keeps and returns the previous offset if the text can't be parsed. */
    fun updateFromServer(serverTimeIso: String): Long {
        val serverInstant = parseOrNull(serverTimeIso) ?: return offset.get()
        val serverMs = serverInstant.toEpochMilli()
        val deviceMs = System.currentTimeMillis()
        // Positive when the server is ahead: a server time of 10_000 ms against a device time of
        // 9_500 ms stores 500.
        val delta = serverMs - deviceMs
        offset.set(delta)
        return delta
    }

    fun setOffset(ms: Long) = offset.set(ms)

    fun offsetMs(): Long = offset.get()

    /**
     * Device clock shifted by the last measured offset, so timestamps line up with server time
     * even when the device clock drifts.
     */
    fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis() + offset.get())

    fun nowIso(): String = format(now())

    fun format(instant: Instant): String = ISO.format(instant)

    /** Parses an ISO-8601 instant (`Z` suffix) or an offset variant; null on garbage.
     *  `null` is a "not a timestamp" sentinel, so callers get `Instant?`, not a throw. */
    fun parseOrNull(iso: String?): Instant? {
        if (iso.isNullOrEmpty()) return null
        return try {
            Instant.parse(iso)
        } catch (_: Exception) {
            try {
                // Fallback for inputs that Instant.parse rejects, such as a numeric offset like
                // "+08:00".
                java.time.OffsetDateTime.parse(iso).toInstant()
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Always writes millisecond precision and a literal Z. The UTC zone is required because an
     * Instant carries no date fields of its own.
     */
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)
}
