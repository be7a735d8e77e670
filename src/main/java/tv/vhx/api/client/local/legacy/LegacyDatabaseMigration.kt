package tv.vhx.api.client.local.legacy

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * Clears the local database of older app versions, whose content the app now fetches again from
 * the API. Runs once per process; a fresh install has nothing to migrate.
 */
object LegacyDatabaseMigration {

    private const val LEGACY_DATABASE_NAME = "vhx.db"

    @Volatile
    private var hasRun = false

    /**
     * Runs [onComplete] on the main thread once the migration is done, or at once when it already is.
     */
    fun migrate(onComplete: () -> Unit) {
        // On this path onComplete runs at once on the caller's thread, which need not be the main
        // thread.
        if (hasRun) {
            onComplete()
            return
        }

        // On failure the error is logged, onComplete is never called and hasRun stays false, so
        // the next call tries again.
        Completable.fromAction {
            val context = VHXApplication.context
            if (context.getDatabasePath(LEGACY_DATABASE_NAME).exists()) context.deleteDatabase(LEGACY_DATABASE_NAME)
            hasRun = true
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onComplete, AnalyticsClient::logException)
    }
}
