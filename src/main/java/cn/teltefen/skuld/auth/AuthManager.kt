/*
 * Implements OpenID Connect login as a public client using PKCE, and keeps the resulting session
 * fresh. beginLogin snapshots the connection settings and stores a pending draft holding the state
 * and PKCE values, then builds the authorization URL from the issuer's discovery document, which
 * is cached for one issuer at a time. completeLogin consumes that draft, checks the callback and
 * exchanges the code at the token endpoint, and persist writes the tokens, their expiry and the
 * profile claims into SettingsStore. bearer reads that stored session under a mutex and refreshes
 * it shortly before expiry. Only the latest beginLogin draft can be completed, so calls must
 * follow that order.
 */
package cn.teltefen.skuld.auth

import android.net.Uri
import android.util.Base64
import cn.teltefen.skuld.data.prefs.Connection
import cn.teltefen.skuld.data.prefs.SettingsStore
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OpenID Connect 作为 **public client + PKCE** 的最小实现。
 *
 * 流程概览：
 *  1. GET `{issuer}/.well-known/openid-configuration` 拿到 authorization/token endpoint。
 *  2. [beginLogin] 生成 state + PKCE，返回带参的授权 URL。
 *  3. 授权服务器跳回 redirect URI 后，调用方把回调 Uri 交给 [completeLogin]，用授权码换 token。
 *  4. token 落 [SettingsStore]；[bearer] 需要时刷新，过期前一分钟就刷。
 */
class AuthManager(private val settings: SettingsStore) {

    /**
     * Shared by the discovery and token requests, with a 15 s connect timeout and a 30 s read
     * timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** 刷新 token 的串行锁；见 [bearer]。 */
    private val refreshLock = Mutex()

    /** 给 Authentik provider 的 "Redirect URIs" 填同一个值。 */
    val redirectUri: String
        get() = "cn.teltefen.skuld.debug://oauth2redirect"

    /** 正在登录途中的草稿（state / PKCE / 发起登录时的连接快照）；完成或失败后即废弃。 */
    @Volatile private var pending: PendingAuth? = null

    /** issuer → 发现文档，按 issuer 缓存，换服务器时才重新拉。 */
    @Volatile private var cachedEndpoints: Pair<String, Endpoints>? = null

    /** 开始登录：连接快照、生成 state + PKCE，拼好授权 URL。 */
    suspend fun beginLogin(): Uri {
        // Read once and kept in the draft, so settings edited mid-login do not change which server
        // or client completes it.
        val connection = settings.connectionNow()
        if (connection.issuer.isBlank() || connection.clientId.isBlank()) {
            throw AuthException("")
        }
        val pkce = Pkce.generate()
        val state = Pkce.randomState()
        // Each call overwrites any earlier draft, so only the callback of the most recent login
        // can match its state. The draft is stored before discovery runs, so it remains even if
        // that request throws.
        pending = PendingAuth(pkce, state, connection)

        val ep = endpoints(connection.issuer)
        return Uri.parse(ep.authorization).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", connection.clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            // 没有 openid 拿不到 id_token；offline_access 才给 refresh_token
            .appendQueryParameter("scope", "openid profile email offline_access")
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", pkce.challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * 接住授权码并换 token。**用发起登录时的连接快照**（[PendingAuth.connection]），
     * 不读当前设置。
     */
    suspend fun completeLogin(callback: Uri) {
        // The draft is cleared before any check, which makes it single-use: after an error, a
        // state mismatch or a missing code, login must start again from beginLogin.
        val p = pending ?: throw AuthException("没有进行中的登录请求")
        pending = null
        // The error code and its description are joined with no separator into one message.
        callback.getQueryParameter("error")?.let { err ->
            throw AuthException("$err${callback.getQueryParameter("error_description").orEmpty()}")
        }
        if (callback.getQueryParameter("state") != p.state) {
            // state 对不上说明这条回调不是我们发起的，接过来= CSRF
            throw AuthException("state 不匹配，已丢弃这次回调")
        }
        val code = callback.getQueryParameter("code")
            ?: throw AuthException("回调里没有授权码")

        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", redirectUri)
            .add("client_id", p.connection.clientId)
            .add("code_verifier", p.pkce.verifier)
            .build()
        // The token request uses the issuer and client id from the snapshot, not the current
        // settings.
        persist(postToken(p.connection, form))
    }

    /**
     * 返回可发给服务器的 bearer（id_token），快过期就用 refresh_token 续一次。
     * 没登录或续失败 → null。
     *
     * 读写是多步操作，用 Mutex 串起来。
     */
    suspend fun bearer(): String? {
        // The mutex makes concurrent callers wait for one refresh. A caller that enters afterwards
        // reads the newly stored expiry and returns the cached token instead of spending the
        // refresh token again.
        return refreshLock.withLock {
            val session = settings.sessionNow()
            val idToken = session.idToken ?: return null
            // 离过期不到 60s 就预先刷
            if (System.currentTimeMillis() < session.expiresAtMs - 60_000) {
                return idToken
            }
            // Without a refresh token the result is null even though an id token is still stored.
            val refresh = session.refreshToken ?: return null
            // Unlike completeLogin, a refresh reads the connection as it is now.
            val connection = settings.connectionNow()
            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refresh)
                .add("client_id", connection.clientId)
                .build()
            // persist returns the new id token, which becomes the result. Any failure yields null
            // and leaves the stored session as it was.
            try {
                persist(postToken(connection, form))
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun logout() {
        // Dropping the draft makes completeLogin reject any callback that is still in flight.
        pending = null
        // 只清本地 token
        settings.clearSession()
    }

    // ---- internals ----------------------------------------------------------------------

    data class Endpoints(val authorization: String, val token: String)

    private data class PendingAuth(
        val pkce: Pkce,
        val state: String,
        /** 登录开始时的连接快照；[completeLogin] 用它而不是现读。 */
        val connection: Connection,
    )

    /**
     * refreshToken may be null because the token response can omit it.
     */
    private data class Tokens(val idToken: String, val refreshToken: String?)

    /**
     * Runs on the IO dispatcher. The cache holds a single issuer, so switching servers replaces
     * the entry.
     */
    private suspend fun endpoints(issuer: String): Endpoints =
        withContext(Dispatchers.IO) {
            cachedEndpoints?.let { (cachedIssuer, ep) ->
                if (cachedIssuer == issuer) return@withContext ep
            }
            val url = issuer.trimEnd('/') + "/.well-known/openid-configuration"
            val body = http.newCall(Request.Builder().url(url).build())
                .execute().use {
                    // A non-2xx response throws with only the HTTP status code as its message.
                    if (!it.isSuccessful) throw AuthException("${it.code}")
                    it.body.string()
                }
            val doc = json.parseToJsonElement(body) as? JsonObject
                ?: throw AuthException("")
            val authz = doc["authorization_endpoint"]?.jsonPrimitive?.content
                ?: throw AuthException("发现文档缺 authorization_endpoint")
            val token = doc["token_endpoint"]?.jsonPrimitive?.content
                ?: throw AuthException("")

            val ep = Endpoints(authz, token)
            cachedEndpoints = issuer to ep
            ep
        }

    /** token 端点不用 JWT，鉴权走 client_id（public client）。 */
    private suspend fun postToken(conn: Connection, form: FormBody): Tokens =
        withContext(Dispatchers.IO) {
            // Resolved through endpoints, so a token call usually hits the discovery cache.
            val ep = endpoints(conn.issuer)
            val body = http.newCall(
                Request.Builder().url(ep.token).post(form).build()
            ).execute().use {
                // The body is read before the status check so that error responses carry the
                // server's text in the exception.
                val text = it.body.string()
                if (!it.isSuccessful) throw AuthException("${it.code} $text")
                text
            }
            val tok = json.parseToJsonElement(body) as? JsonObject
                ?: throw AuthException("token 响应不是 JSON 对象")
            val idToken = tok["id_token"]?.jsonPrimitive?.content
                ?: throw AuthException(
                    "token 响应里没有 id_token —— 检查 Authentik 里这个应用是否勾了 openid scope"
                )
            Tokens(
                idToken = idToken,
                refreshToken = tok["refresh_token"]?.jsonPrimitive?.content,
            )
        }

    /**
     * Returns the id token so bearer can hand it to its caller directly.
     */
    private suspend fun persist(tokens: Tokens): String {
        // exp 在 id_token 的 payload 里；只用来决定何时刷新，不校验签名。
        // 解析失败就按 5 分钟后过期处理，宁可多刷一次。
        val expiryMs = jwtExpiryMs(tokens.idToken)
            ?: System.currentTimeMillis() + 5 * 60_000
        // With the five-minute fallback and bearer's 60 s margin, the token is used for about four
        // minutes before a refresh is attempted.
        settings.setTokens(tokens.idToken, tokens.refreshToken, expiryMs)

        // 身份也顺手从 token 的 claims 里取。
        jwtClaims(tokens.idToken)?.let { claims ->
            val id = claims["sub"]?.jsonPrimitive?.content
            val name = claims["name"]?.jsonPrimitive?.content
                ?: claims["preferred_username"]?.jsonPrimitive?.content
            // The profile is written only when sub is present. The display name falls back from
            // name to preferred_username to sub.
            if (id != null) {
                settings.setProfile(userId = id, displayName = name ?: id)
            }
        }
        return tokens.idToken
    }

    private fun jwtClaims(jwt: String): JsonObject? {
        return try {
            // The payload is the second dot-separated segment, so "a.b.c" yields "b". Any decoding
            // or parsing error returns null.
            val payload = jwt.split('.').getOrNull(1) ?: return null
            // base64url，无 padding
            val bytes = Base64.decode(
                payload,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )
            json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun jwtExpiryMs(jwt: String): Long? {
        val claims = jwtClaims(jwt) ?: return null
        val expSec = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
        // exp is in seconds, so an exp of 2000 becomes 2,000,000 ms. A missing or non-numeric exp
        // returns null.
        return expSec * 1000
    }
}
