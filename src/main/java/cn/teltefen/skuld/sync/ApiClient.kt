/*
 * Wraps the sync backend's HTTP endpoints: pull and push go through SyncJson with typed
 * serializers, while me reads single fields from a raw JSON object. Every call passes through get
 * or post into execute. Execute runs on the IO dispatcher, reads the current server URL and bearer
 * token, sends the request on one shared OkHttpClient and returns the body as text. A missing URL
 * or token, a network error or a non-2xx reply all surface as ApiException.
 */
package cn.teltefen.skuld.sync

import cn.teltefen.skuld.auth.AuthManager
import cn.teltefen.skuld.data.prefs.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 对 Skuld 后端接口的小封装：拉取、推送，以及读取当前用户资料。
 */
class ApiClient(
    private val settings: SettingsStore,
    private val auth: AuthManager,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    suspend fun pull(since: Long): PullResponse {
        // The timestamp goes into the query string as a plain decimal number.
        val body = get("/api/sync/pull?since=$since")
        return SyncJson.decodeFromString(PullResponse.serializer(), body)
    }

    suspend fun push(request: PushRequest): PushResponse {
        val payload = SyncJson.encodeToString(PushRequest.serializer(), request)
        val body = post("/api/sync/push", payload)
        return SyncJson.decodeFromString(PushResponse.serializer(), body)
    }

    data class Me(
        val userId: String,
        val username: String,
        val displayName: String,
        val email: String,
    )

    /** 取当前登录用户的资料；缺失的字段按空串处理。 */
    suspend fun me(): Me {
        val body = get("/api/me")
        /**
         * A body that is valid JSON but not an object fails this cast with ClassCastException, not
         * ApiException.
         */
        val obj = SyncJson.parseToJsonElement(body) as JsonObject
        /**
         * A missing key yields an empty string; with no "email" key, for example, email is "".
         */
        fun s(key: String) = obj[key]?.jsonPrimitive?.content.orEmpty()
        return Me(
            userId = s("user_id"),
            username = s("username"),
            displayName = s("display_name"),
            email = s("email"),
        )
    }

    private suspend fun get(path: String): String = execute { base, token ->
        Request.Builder().url("$base$path").header("Authorization", "Bearer $token").get().build()
    }

    private suspend fun post(path: String, json: String): String = execute { base, token ->
        Request.Builder()
            .url("$base$path")
            .header("Authorization", "Bearer $token")
            .post(json.toRequestBody(jsonMedia))
            .build()
    }

    private suspend fun execute(build: (base: String, token: String) -> Request): String =
        withContext(Dispatchers.IO) {
            val conn = settings.connectionNow()
            val base = conn.serverUrl.trimEnd('/')
            // This check runs after trimming, so a URL of just "/" counts as unconfigured.
            if (base.isEmpty()) throw ApiException(0, "还没配置服务器地址")
            // The token is read on every call, and a missing token fails as 401 before any request
            // is sent.
            val token = auth.bearer() ?: throw ApiException(401, "unauthorized")
            try {
                http.newCall(build(base, token)).execute().use { resp ->
                    val body = resp.body.string()
                    if (!resp.isSuccessful) {
                        throw ApiException(resp.code, errorMessage(body, resp.message))
                    }
                    body
                }
            } catch (e: IOException) {
                // ApiExceptions thrown inside the try are not IOExceptions, so they pass through
                // unchanged.
                throw ApiException(0, e.message ?: "网络不可达")
            }
        }

    /** 优先取后端的 `{"error": "..."}`，再退到 HTTP 状态行。 */
    private fun errorMessage(body: String, fallback: String): String = try {
        // A body that is not JSON, such as an HTML error page, lands in the catch and falls back
        // to the status line's message.
        val obj = SyncJson.parseToJsonElement(body) as JsonObject
        obj["error"]?.jsonPrimitive?.content ?: fallback
    } catch (_: Exception) {
        fallback
    }
}
