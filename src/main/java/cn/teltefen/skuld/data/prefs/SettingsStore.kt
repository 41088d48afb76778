/*
 * Keeps the app's server connection, sign-in tokens, user profile and theme choice in one
 * preferences DataStore. Reads come two ways: the Flow properties emit a freshly mapped value each
 * time the stored preferences change, while the suspend ...Now functions take a single snapshot
 * with first(). Each setter goes through edit, so the keys it writes are applied together in one
 * transaction. Both read paths share the same private mappers, so missing keys get the same
 * defaults everywhere.
 */
package cn.teltefen.skuld.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences file; a single instance per process, as DataStore requires. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Persists the connection (server URL + OIDC pointers), the OIDC tokens, the profile and the
 * theme in DataStore.
 */
class SettingsStore(private val context: Context) {

    val connection: Flow<Connection> = context.dataStore.data.map { it.toConnection() }
    val session: Flow<Session> = context.dataStore.data.map { it.toSession() }
    // A missing or unknown stored theme name falls back to SYSTEM.
    val theme: Flow<ThemeChoice> = context.dataStore.data.map { prefs ->
        ThemeChoice.entries.firstOrNull { it.name == prefs[Keys.THEME] } ?: ThemeChoice.SYSTEM
    }

    // Reads the current value once and returns, without watching for later changes.
    suspend fun connectionNow(): Connection = context.dataStore.data.first().toConnection()
    suspend fun sessionNow(): Session = context.dataStore.data.first().toSession()

    suspend fun setConnection(serverUrl: String, issuer: String, clientId: String) {
        context.dataStore.edit {
            it[Keys.SERVER_URL] = serverUrl.trimEnd('/')
            it[Keys.ISSUER] = issuer
            it[Keys.CLIENT_ID] = clientId.trim()
        }
    }

    suspend fun setTokens(idToken: String, refreshToken: String?, expiresAtMs: Long) {
        context.dataStore.edit {
            it[Keys.ID_TOKEN] = idToken
            // A null refresh token leaves any previously stored one in place; it is not cleared.
            if (refreshToken != null) it[Keys.REFRESH_TOKEN] = refreshToken
            it[Keys.EXPIRES_AT] = expiresAtMs
        }
    }

    suspend fun setProfile(userId: String, displayName: String) {
        context.dataStore.edit {
            it[Keys.USER_ID] = userId
            it[Keys.DISPLAY_NAME] = displayName
        }
    }

    suspend fun setTheme(choice: ThemeChoice) {
        context.dataStore.edit { it[Keys.THEME] = choice.name }
    }

    // Connection and theme are kept. After this call, toSession returns null tokens and profile
    // fields and an expiry of 0.
    suspend fun clearSession() {
        context.dataStore.edit {
            it.remove(Keys.ID_TOKEN)
            it.remove(Keys.REFRESH_TOKEN)
            it.remove(Keys.EXPIRES_AT)
            it.remove(Keys.USER_ID)
            it.remove(Keys.DISPLAY_NAME)
        }
    }

    private fun Preferences.toConnection() = Connection(
        serverUrl = this[Keys.SERVER_URL] ?: DEFAULT_SERVER_URL,
        issuer = this[Keys.ISSUER] ?: DEFAULT_ISSUER,
        clientId = this[Keys.CLIENT_ID] ?: DEFAULT_CLIENT_ID,
    )

    // A missing expiry reads as 0L, while the other missing fields stay null.
    private fun Preferences.toSession() = Session(
        idToken = this[Keys.ID_TOKEN],
        refreshToken = this[Keys.REFRESH_TOKEN],
        expiresAtMs = this[Keys.EXPIRES_AT] ?: 0L,
        userId = this[Keys.USER_ID],
        displayName = this[Keys.DISPLAY_NAME],
    )

    // These key names are what is written to storage. Renaming one leaves values saved under the
    // old name unread.
    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val ISSUER = stringPreferencesKey("oidc_issuer")
        val CLIENT_ID = stringPreferencesKey("oidc_client_id")
        val ID_TOKEN = stringPreferencesKey("id_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at")
        val USER_ID = stringPreferencesKey("user_id")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
        val THEME = stringPreferencesKey("theme")
    }

    companion object {
        // Defaults used when no connection has been stored yet.
        const val DEFAULT_SERVER_URL = "https://companion.example"
        const val DEFAULT_ISSUER = "https://auth.companion.example/application/o/YOUR_CLIENT_ID/"
        const val DEFAULT_CLIENT_ID = "YOUR_CLIENT_ID"
    }
}
