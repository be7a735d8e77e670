package tv.vhx.extension

import android.content.Context
import com.valrebex.player.offline.DownloadUtil

/**
 * Makes the player's [DownloadUtil] over [context]'s application unless it exists already, so its
 * downloader and notification helper can be read.
 */
fun guaranteeDownloadUtilWasInitialized(context: Context) {
    // The returned instance is dropped; the call is made only to create it.
    DownloadUtil.getInstance(context)
}
