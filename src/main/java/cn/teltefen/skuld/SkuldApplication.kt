/*
 * Holds the app's shared services as lazy singletons, each built on first access from the ones it
 * depends on, so reading sync first pulls in the local store, database, API client, auth and
 * settings. The Context.skuld extension exposes these services from any Context.
 */
package cn.teltefen.skuld

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import cn.teltefen.skuld.auth.AuthManager
import cn.teltefen.skuld.data.db.SkuldDatabase
import cn.teltefen.skuld.data.prefs.SettingsStore
import cn.teltefen.skuld.data.repo.LocalStore
import cn.teltefen.skuld.data.repo.TaskRepository
import cn.teltefen.skuld.sync.ApiClient
import cn.teltefen.skuld.sync.SyncEngine
import cn.teltefen.skuld.sync.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class SkuldApplication : Application(), Configuration.Provider {

    /** Process-scoped coroutine scope; lives for the whole process. */
    val appScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob()) }

    val database: SkuldDatabase by lazy { SkuldDatabase.get(this) }
    val settings: SettingsStore by lazy { SettingsStore(this) }
    val auth: AuthManager by lazy { AuthManager(settings) }
    val localStore: LocalStore by lazy { LocalStore(database) }
    val repository: TaskRepository by lazy { TaskRepository(localStore) }
    val api: ApiClient by lazy { ApiClient(settings, auth) }
    /**
     * The sync engine runs on appScope, so its coroutines outlive any activity, and the
     * SupervisorJob keeps one failed child from cancelling the rest.
     */
    val sync: SyncEngine by lazy { SyncEngine(localStore, api, appScope) }

    /** WorkManager initialises on demand from this, so it needs no manifest provider. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Schedule the background sync worker.
        SyncWorker.schedule(this)
    }
}

/**
 * The cast works only when the process's Application is SkuldApplication; otherwise it throws
 * ClassCastException.
 */
val Context.skuld: SkuldApplication
    get() = applicationContext as SkuldApplication
