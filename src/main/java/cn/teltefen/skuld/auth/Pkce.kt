/*
 * Produces the random values for a PKCE authorization request: generate() draws a verifier and
 * derives its S256 challenge, and randomState() draws a separate state value. Both use one shared
 * SecureRandom, and their output is URL-safe Base64 with no padding and no line breaks.
 */
package cn.teltefen.skuld.auth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * OAuth2 PKCE 参数（RFC 7636）。
 * - verifier：随机字节的 base64url 编码（无填充）
 * - challenge：challenge = BASE64URL-ENCODE(SHA256(verifier))，method=S256
 */
data class Pkce(val verifier: String, val challenge: String) {
    companion object {
        private val random: SecureRandom = SecureRandom()

        fun generate(): Pkce {
            val bytes = ByteArray(32) // 32 bytes -> 43 chars base64url (no padding)
            random.nextBytes(bytes)
            val verifier = base64Url(bytes)
            // The digest is taken over the ASCII bytes of the encoded verifier string, not over
            // the raw random bytes. The 32-byte SHA-256 result also encodes to 43 characters.
            val challenge = base64Url(
                MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            )
            return Pkce(verifier, challenge)
        }

        fun randomState(): String {
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            return base64Url(bytes)
        }

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
    }
}
