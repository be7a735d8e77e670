package com.valrebex.player.drm

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

object DrmHelper {

    /**
     * Fetches a Widevine licence for offline playback of [format] from [licenseUrl]; gives its key set id.
     */
    fun downloadLicense(licenseUrl: String, format: Format): ByteArray {
        // A new helper per licence; it is released below even when the download throws.
        val helper = OfflineLicenseHelper.newWidevineInstance(licenseUrl, DefaultHttpDataSource.Factory(), DrmSessionEventListener.EventDispatcher())
        return try {
            // Blocks until the licence server answers, so call it off the main thread.
            helper.downloadLicense(format)
        } finally {
            helper.release()
        }
    }
}
