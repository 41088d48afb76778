// Test-only helpers shared by the two stand-ins in this folder (OidcStandIn, SyncServer): starting a
// loopback HTTP server on a free port, reading queries and form bodies, writing JSON and redirect
// answers, and making / reading the unsigned JWTs the stand-ins use as id_tokens.
// Compiled with the tests only, never into the app.
package cn.teltefen.skuld.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One running loopback server: the JDK server, its worker threads and its base URL. */
internal class LoopbackServer(name: String, handler: (HttpExchange) -> Unit) {
    private val threadNo = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "$name-${threadNo.incrementAndGet()}").apply { isDaemon = true }
    }
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** `http://127.0.0.1:<port>`, no trailing slash. */
    val baseUrl: String

    init {
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handler(exchange)
            } catch (e: Exception) {
                try {
                    exchange.sendJson(500, errorJson("server_error", e.toString()))
                } catch (_: Exception) {
                    // the answer was already (partly) sent
                }
            } finally {
                exchange.close()
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        executor.awaitTermination(2, TimeUnit.SECONDS)
    }
}

internal fun errorJson(error: String, description: String? = null): JsonObject = buildJsonObject {
    put("error", error)
    if (description != null) put("error_description", description)
}

internal fun HttpExchange.sendJson(status: Int, body: JsonElement) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    responseHeaders.set("Cache-Control", "no-store")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

internal fun HttpExchange.sendRedirect(location: String) {
    responseHeaders.set("Location", location)
    responseHeaders.set("Cache-Control", "no-store")
    sendResponseHeaders(302, -1)
}

internal fun HttpExchange.readBody(): String =
    requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

/** Decodes `a=1&b=x%20y` (a query string or a form body); the first value of a repeated key wins. */
internal fun parseForm(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val key = decode(if (i < 0) pair else pair.substring(0, i))
        val value = if (i < 0) "" else decode(pair.substring(i + 1))
        out.putIfAbsent(key, value)
    }
    return out
}

private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

internal fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

private val random = SecureRandom()

internal fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** A fresh random base64url string from [bytes] random bytes. */
internal fun randomToken(bytes: Int = 24): String =
    ByteArray(bytes).also { random.nextBytes(it) }.let(::base64Url)

/** BASE64URL(SHA-256(ASCII(verifier))), the PKCE S256 challenge. */
internal fun s256(verifier: String): String =
    base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

/** An unsigned JWT: `{"alg":"none","typ":"JWT"}`.`claims`. (empty signature part). */
internal fun unsignedJwt(claims: JsonObject): String {
    val header = buildJsonObject {
        put("alg", "none")
        put("typ", "JWT")
    }
    return base64Url(header.toString().toByteArray(Charsets.UTF_8)) + "." +
        base64Url(claims.toString().toByteArray(Charsets.UTF_8)) + "."
}

/** The payload of a JWT as a JSON object, or null when it is not one (signature not checked). */
internal fun jwtPayload(token: String): JsonObject? = try {
    val part = token.split('.').getOrNull(1)
    if (part.isNullOrEmpty()) {
        null
    } else {
        val text = Base64.getUrlDecoder().decode(part).toString(Charsets.UTF_8)
        Json.parseToJsonElement(text) as? JsonObject
    }
} catch (_: Exception) {
    null
}

private val ISO_MILLIS: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** ISO-8601 UTC with milliseconds and a literal Z, the form the app writes. */
internal fun isoUtc(instant: Instant): String = ISO_MILLIS.format(instant)

private fun parseInstant(s: String): Instant? = try {
    Instant.parse(s)
} catch (_: Exception) {
    try {
        OffsetDateTime.parse(s).toInstant()
    } catch (_: Exception) {
        null
    }
}

/** Compares two `updated_at` texts as instants; when either does not parse, as plain strings. */
internal fun compareTimestamps(a: String, b: String): Int {
    val ia = parseInstant(a)
    val ib = parseInstant(b)
    return if (ia != null && ib != null) ia.compareTo(ib) else a.compareTo(b)
}
