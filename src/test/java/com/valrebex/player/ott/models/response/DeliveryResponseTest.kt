/*
 * Checks which stream a parsed delivery response offers for each need: DRM, DASH without DRM and
 * HLS without DRM. Each check builds its stream list from small JSON objects, and a missing kind
 * yields null.
 */
package com.valrebex.player.ott.models.response

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.RestClient

@RunWith(RobolectricTestRunner::class)
class DeliveryResponseTest {

    /**
     * Joins the raw stream objects into a "streams" array, parses it with the app's own Gson and
     * returns the filtered androidCompatibleStreams.
     */
    private fun delivery(vararg streams: String) =
        RestClient.gson.fromJson("""{"streams": [${streams.joinToString()}]}""", DeliveryResponse::class.java).androidCompatibleStreams

    @Test
    fun streamsForADownloadAreDrmFirstThenDashThenHls() {
        val hls = """{"method": "hls", "url": "hls"}"""
        val dash = """{"method": "dash", "url": "dash"}"""
        val drmHls = """{"method": "hls", "url": "drm-hls", "drm_license_url": "https://licence"}"""
        val drmDash = """{"method": "dash", "url": "drm-dash", "drm_license_url": "https://licence"}"""
        val smooth = """{"method": "smooth", "url": "smooth"}"""

        // When DRM HLS and DRM DASH are both present, DASH is picked even though it comes later in
        // the list.
        assertEquals("drm-dash", delivery(hls, dash, drmHls, drmDash).getDrmStream(true).url)
        assertEquals("drm-hls", delivery(hls, drmHls).getDrmStream(true).url)
        assertNull(delivery(hls, dash).getDrmStream(true))
        assertEquals("dash", delivery(hls, dash).noDrmDash.url)
        // A smooth stream never counts as DASH, so a list with no DASH gives null.
        assertNull(delivery(hls, smooth).noDrmDash)
        assertEquals("hls", delivery(smooth, hls).noDrmHls.url)
        assertNull(delivery(smooth).noDrmHls)
    }
}
