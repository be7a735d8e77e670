/*
 * Parses videos and a live event from JSON and checks how live info is derived. Only videos
 * flagged is_live_video have it, and a live video without a status counts as PENDING. An event
 * takes its live info from its latest_video. It also checks isLiveEventLatest, both for plain
 * videos and for LiveEventVideo pairs.
 */
package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isLiveEventLatest

class LiveInfoTest {

    private fun video(json: String) = RestClient.gson.fromJson(json, Video::class.java)

    private val week2 = """{"id": 11, "is_live_video": true, "live_event_id": 301, "live_status": "ended"}"""
    private val week3 = """{"id": 12, "is_live_video": true, "live_event_id": 301, "live_status": "started", "scheduled_at": "2024-05-17T19:00:00Z"}"""
    /**
     * The event's latest_video is week3, so the event's live info and its latest checks follow
     * week3.
     */
    private val event = RestClient.gson.fromJson("""{"id": 301, "title": "Friday Night Live", "latest_video": $week3}""", LiveEvent::class.java)

    @Test
    fun onlyLiveVideosHaveLiveInfoAndAnEventHasItsLatestVideos() {
        assertNull(video("""{"id": 1, "duration": 1320}""").getLiveInfo())
        assertEquals(LiveStatus.STARTED, video(week3).getLiveInfo()!!.status)
        // These are the epoch milliseconds of week3's scheduled_at, read as UTC.
        assertEquals(1715972400000, video(week3).getLiveInfo()!!.scheduledAt!!.time)
        assertEquals(LiveInfo(LiveStatus.PENDING, null), video("""{"id": 13, "is_live_video": true}""").getLiveInfo())

        assertEquals(video(week3).getLiveInfo(), event.getLiveInfo())
        // An event without a latest video has no live info.
        assertNull(LiveEvent(id = 302).getLiveInfo())
    }

    @Test
    fun theLatestVideoOfAnEventIsItsLatestOneOrALiveVideoNotEnded() {
        assertTrue(video(week3).isLiveEventLatest())
        // week2 belongs to the same event but has ended, so it does not count as latest.
        assertFalse(video(week2).isLiveEventLatest())
        assertFalse(video("""{"id": 1}""").isLiveEventLatest())

        // The event's latest video, turned into a Video by toTemporaryVideo and paired with its
        // event, counts as latest.
        assertTrue(LiveEventVideo(event.latestVideo!!.toTemporaryVideo(event), event).isLiveEventLatest())
        assertFalse(LiveEventVideo(video(week2), event).isLiveEventLatest())
    }
}
