/*
 * Connects WorkManager to the app's sync engine: doWork runs one push-and-pull cycle through
 * runOnce, then turns the status that cycle left into a worker Result. schedule enqueues the
 * periodic request under a fixed unique name.
 */
package cn.teltefen.skuld.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cn.teltefen.skuld.skuld
import java.util.concurrent.TimeUnit

/**
 * Background sync (every 15 min, network-constrained), skipped when logged out.
 * UNAUTHORIZED finishes without retry; OFFLINE and ERROR ask WorkManager to
 * retry with backoff.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val skuld = applicationContext.skuld
        // A logged-out session reports success, so the periodic schedule continues without
        // retries.
        if (!skuld.settings.sessionNow().loggedIn) return Result.success()
        skuld.sync.runOnce()
        // runOnce returns only after its locked cycle has set the status, so this reads that
        // cycle's outcome; IDLE falls to else.
        return when (skuld.sync.status.value.state) {
            SyncState.UNAUTHORIZED -> Result.success()
            SyncState.ERROR, SyncState.OFFLINE -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val NAME = "skuld-sync"
        fun schedule(context: Context) {
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already-enqueued request with this name untouched, so repeated calls
            // don't restart its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
