/*
 * Cached OIDC tokens and identity. [loggedIn] checks only that the ID token is non-null and
 * non-empty.
 */
package cn.teltefen.skuld.data.prefs

/**
 * OIDC 会话。身份 [userId]/[displayName] 一并缓存。
 */
data class Session(
    val idToken: String?,
    val refreshToken: String?,
    /** 过期的绝对时间（epoch ms）。 */
    val expiresAtMs: Long,
    val userId: String?,
    val displayName: String?,
) {
    val loggedIn: Boolean get() = !idToken.isNullOrEmpty()
}
