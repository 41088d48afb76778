// Sign-in stand-in for tests: a plain OpenID Connect provider (public client + PKCE S256) on
// 127.0.0.1 and a free port. It serves the discovery document, an authorize endpoint that has no
// login page and redirects at once to `redirect_uri` with a fresh code for one configured user, and
// a token endpoint (authorization_code with the PKCE check, refresh_token) answering an unsigned
// id_token JWT. It is not a real sign-in service. Compiled with the tests only, never into the app.
package cn.teltefen.skuld.stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/** The user the stand-in signs in; becomes the id_token's sub, preferred_username, name and email. */
data class StubUser(
    val sub: String,
    val username: String = sub,
    val name: String = username,
    val email: String = "$username@example.test",
)

/**
 * OIDC stand-in. Create, [start], point the app's issuer at [issuer] and its client id at
 * [clientId]; [close] stops it.
 *
 * @param idTokenTtlSeconds lifetime of the id_tokens it issues (`exp` = now + this); may be zero
 *   or negative for an already expired token. Also settable later via [idTokenTtlSeconds].
 */
class OidcStandIn(
    val clientId: String,
    val user: StubUser,
    idTokenTtlSeconds: Long = 3600,
    private val clock: Clock = Clock.systemUTC(),
) : AutoCloseable {

    /** Lifetime in seconds of the id_tokens issued from now on. */
    @Volatile
    var idTokenTtlSeconds: Long = idTokenTtlSeconds

    private class PendingCode(
        val clientId: String,
        val redirectUri: String,
        val challenge: String,
        val user: StubUser,
    )

    private val lock = Any()
    private val codes = HashMap<String, PendingCode>()
    private val refreshTokens = HashMap<String, StubUser>()
    private val grants = HashMap<String, Int>()

    @Volatile
    private var server: LoopbackServer? = null

    private fun base(): String =
        (server ?: error("OidcStandIn is not started")).baseUrl

    /** The issuer URL, e.g. `http://127.0.0.1:PORT/oidc` (valid after [start]). */
    val issuer: String get() = base() + ISSUER_PATH

    /** Discovery document URL: `[issuer]/.well-known/openid-configuration`. */
    val discoveryUrl: String get() = "$issuer/.well-known/openid-configuration"

    /** `[issuer]/authorize`. */
    val authorizationEndpoint: String get() = "$issuer/authorize"

    /** `[issuer]/token`. */
    val tokenEndpoint: String get() = "$issuer/token"

    /** Binds 127.0.0.1 on a free port and starts serving; returns this. */
    fun start(): OidcStandIn {
        synchronized(lock) {
            check(server == null) { "already started" }
            server = LoopbackServer("oidc-stand-in", ::handle)
        }
        return this
    }

    override fun close() {
        synchronized(lock) {
            server?.stop()
            server = null
        }
    }

    /** An id_token for any user, as the token endpoint would issue it (no refresh token). */
    fun tokenFor(sub: String, name: String = sub, ttlSeconds: Long = idTokenTtlSeconds): String =
        tokenFor(StubUser(sub = sub, username = sub, name = name), ttlSeconds)

    /** An id_token for [user] that expires [ttlSeconds] from now (negative: already expired). */
    fun tokenFor(user: StubUser, ttlSeconds: Long = idTokenTtlSeconds): String {
        val now = clock.instant().epochSecond
        val claims = buildJsonObject {
            put("iss", if (server != null) issuer else ISSUER_PATH)
            put("aud", clientId)
            put("sub", user.sub)
            put("name", user.name)
            put("preferred_username", user.username)
            put("email", user.email)
            put("iat", now)
            put("exp", now + ttlSeconds)
            put("jti", randomToken(12))
        }
        return unsignedJwt(claims)
    }

    /** Forgets every refresh token issued so far; later refresh_token grants answer 400. */
    fun revokeRefreshTokens() {
        synchronized(lock) { refreshTokens.clear() }
    }

    /** How many successful token answers were given for [grantType] (`authorization_code`, `refresh_token`). */
    fun grantCount(grantType: String): Int = synchronized(lock) { grants[grantType] ?: 0 }

    // ---- HTTP ---------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        when (path) {
            "$ISSUER_PATH/.well-known/openid-configuration" ->
                if (ex.requestMethod == "GET") ex.sendJson(200, discovery())
                else ex.sendJson(405, errorJson("method_not_allowed"))
            "$ISSUER_PATH/authorize" ->
                if (ex.requestMethod == "GET") authorize(ex)
                else ex.sendJson(405, errorJson("method_not_allowed"))
            "$ISSUER_PATH/token" ->
                if (ex.requestMethod == "POST") token(ex)
                else ex.sendJson(405, errorJson("method_not_allowed"))
            else -> ex.sendJson(404, errorJson("not_found", path))
        }
    }

    private fun discovery(): JsonObject = buildJsonObject {
        put("issuer", issuer)
        put("authorization_endpoint", authorizationEndpoint)
        put("token_endpoint", tokenEndpoint)
        putJsonArray("response_types_supported") { add("code") }
        putJsonArray("grant_types_supported") {
            add("authorization_code")
            add("refresh_token")
        }
        putJsonArray("code_challenge_methods_supported") { add("S256") }
        putJsonArray("token_endpoint_auth_methods_supported") { add("none") }
        putJsonArray("subject_types_supported") { add("public") }
        putJsonArray("id_token_signing_alg_values_supported") { add("none") }
        putJsonArray("scopes_supported") {
            add("openid")
            add("profile")
            add("email")
            add("offline_access")
        }
    }

    /** No login page: answers 302 to redirect_uri with `code` + `state`, or with `error=`. */
    private fun authorize(ex: HttpExchange) {
        val q = parseForm(ex.requestURI.rawQuery)
        val redirectUri = q["redirect_uri"].orEmpty()
        if (redirectUri.isBlank()) {
            // Nowhere to send the user back to: answer here instead of redirecting.
            ex.sendJson(400, errorJson("invalid_request", "missing redirect_uri"))
            return
        }
        val state = q["state"]
        val challenge = q["code_challenge"].orEmpty()
        val method = q["code_challenge_method"].orEmpty()
        val error: Pair<String, String>? = when {
            q["client_id"] != clientId -> "unauthorized_client" to "unknown client_id"
            q["response_type"] != null && q["response_type"] != "code" ->
                "unsupported_response_type" to "only response_type=code"
            challenge.isBlank() -> "invalid_request" to "missing code_challenge"
            method != "S256" -> "invalid_request" to "code_challenge_method must be S256"
            else -> null
        }
        val params = LinkedHashMap<String, String>()
        if (error != null) {
            params["error"] = error.first
            params["error_description"] = error.second
        } else {
            val code = randomToken()
            synchronized(lock) {
                codes[code] = PendingCode(clientId, redirectUri, challenge, user)
            }
            params["code"] = code
        }
        if (state != null) params["state"] = state
        val sep = if (redirectUri.contains('?')) "&" else "?"
        ex.sendRedirect(
            redirectUri + sep + params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        )
    }

    private fun token(ex: HttpExchange) {
        val form = parseForm(ex.readBody())
        val clientIdParam = form["client_id"]
        if (clientIdParam != null && clientIdParam != clientId) {
            ex.sendJson(400, errorJson("invalid_client", "unknown client_id"))
            return
        }
        when (val grant = form["grant_type"]) {
            "authorization_code" -> codeGrant(ex, form)
            "refresh_token" -> refreshGrant(ex, form)
            null -> ex.sendJson(400, errorJson("invalid_request", "missing grant_type"))
            else -> ex.sendJson(400, errorJson("unsupported_grant_type", grant))
        }
    }

    private fun codeGrant(ex: HttpExchange, form: Map<String, String>) {
        val code = form["code"]
        val verifier = form["code_verifier"]
        if (code.isNullOrEmpty() || verifier.isNullOrEmpty()) {
            ex.sendJson(400, errorJson("invalid_request", "code and code_verifier are required"))
            return
        }
        // A code is good for one attempt only, whether that attempt succeeds or not.
        val pending = synchronized(lock) { codes.remove(code) }
        val problem = when {
            pending == null -> "unknown or already used code"
            form["client_id"] != pending.clientId -> "client_id does not match the code"
            form["redirect_uri"] != pending.redirectUri -> "redirect_uri does not match the code"
            s256(verifier) != pending.challenge -> "code_verifier does not match code_challenge"
            else -> null
        }
        if (problem != null || pending == null) {
            ex.sendJson(400, errorJson("invalid_grant", problem))
            return
        }
        val refresh = randomToken(32)
        synchronized(lock) { refreshTokens[refresh] = pending.user }
        answerTokens(ex, "authorization_code", pending.user, refresh)
    }

    private fun refreshGrant(ex: HttpExchange, form: Map<String, String>) {
        val refresh = form["refresh_token"]
        if (refresh.isNullOrEmpty()) {
            ex.sendJson(400, errorJson("invalid_request", "missing refresh_token"))
            return
        }
        val who = synchronized(lock) { refreshTokens[refresh] }
        if (who == null) {
            ex.sendJson(400, errorJson("invalid_grant", "unknown refresh_token"))
            return
        }
        // The refresh token stays valid and is answered again.
        answerTokens(ex, "refresh_token", who, refresh)
    }

    private fun answerTokens(ex: HttpExchange, grant: String, who: StubUser, refresh: String) {
        val ttl = idTokenTtlSeconds
        val idToken = tokenFor(who, ttl)
        synchronized(lock) { grants[grant] = (grants[grant] ?: 0) + 1 }
        ex.sendJson(200, buildJsonObject {
            put("access_token", randomToken())
            put("token_type", "Bearer")
            put("expires_in", ttl)
            put("id_token", idToken)
            put("refresh_token", refresh)
            put("scope", "openid profile email offline_access")
        })
    }

    companion object {
        /** Path of the issuer under the server's root. */
        const val ISSUER_PATH = "/oidc"
    }
}
