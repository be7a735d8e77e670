/*
 * Extension helpers for ExoPlayer downloads: status shortcuts, rebuilding playback info from a
 * stored download, loading the whole download index off the main thread, choosing which tracks a
 * DownloadHelper fetches, and fetching a DRM license for offline keys. updateTrackSelectionParams
 * and getKeySetId both walk the helper's per-period mapped track info. updateTrackSelectionParams
 * ranks tracks through the two private scoring functions below it.
 */
package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.valrebex.player.core.ImmutableStreamProvider
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.drm.DrmHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.internal.toLongOrDefault
import kotlin.io.use

val Download.completed: Boolean
    inline get() = state == Download.STATE_COMPLETED

val Download.failed: Boolean
    inline get() = state == Download.STATE_FAILED

/**
 * The offline license comes from the request's key set id, and the video id is parsed from the
 * request id, so a non-numeric id such as "abc" becomes 0.
 */
fun Download.toPlaybackInfoBuilder(): PlaybackInfo.Builder = PlaybackInfo.Builder(ImmutableStreamProvider(""))
    .setOfflineLicenseId(request.keySetId)
    .setVideoId(request.id.toLongOrDefault(0))

/**
 * The index is read on the IO dispatcher and the cursor is closed by use even if reading fails;
 * downloads are keyed by request id, so a later row with the same id overwrites an earlier one.
 */
suspend fun DownloadManager.loadDownloads(): Map<String, Download> {
    val map = mutableMapOf<String, Download>()
    withContext(Dispatchers.IO) {
        downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                map.put(download.request.id, download)
            }
        }
    }
    return map
}

fun DownloadHelper.updateTrackSelectionParams(context: Context, maxVideoSmallerDimension: Int) {
    // One builder is reused for every period, so overrides added while handling an earlier period
    // are still present in the parameters built for later periods.
    val trackSelectionParameters = DefaultTrackSelector.Parameters.Builder(context)
    for (periodIndex in 0 until periodCount) {
        val mappedTrackInfo = getMappedTrackInfo(periodIndex)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            when (mappedTrackInfo.getRendererType(rendererIndex)) {
                C.TRACK_TYPE_AUDIO -> {
                    // Select the highest bitrate audio of the first group that has a match.
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]
                        // Tracks are ranked by bitrate, so an unknown bitrate of -1 loses to any
                        // known one; only an empty group yields null, so the first non-empty group
                        // gets the override.
                        val bestMatchTrackIndex: Int = getBestMatchTrackIndex(trackGroup, Format::bitrate) ?: continue
                        trackSelectionParameters.addOverride(TrackSelectionOverride(trackGroup, bestMatchTrackIndex))
                        break
                    }
                }

                C.TRACK_TYPE_TEXT -> {
                    // Use all text tracks.
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]
                        trackSelectionParameters.addOverride(TrackSelectionOverride(trackGroup, (0 until trackGroup.length).toList()))
                    }
                }

                C.TRACK_TYPE_VIDEO -> {
                    // Select the video closest to the maximum smaller dimension.
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        val trackGroup = trackGroups[groupIndex]
                        val bestMatchTrackIndex: Int = getBestMatchTrackIndex(trackGroup) {
                            // For each non-empty group, one track is chosen, giving at most one
                            // video override per group.
                            score(it, maxVideoSmallerDimension)
                        } ?: continue
                        trackSelectionParameters.addOverride(TrackSelectionOverride(trackGroup, bestMatchTrackIndex))
                    }
                }

                else -> {
                    // Renderers that are not audio, text or video are turned off, so their tracks
                    // are not downloaded.
                    trackSelectionParameters.setRendererDisabled(rendererIndex, true)
                }
            }
        }
        // The selections for this period are replaced with parameters built from everything added
        // so far.
        replaceTrackSelections(periodIndex, trackSelectionParameters.build())
    }
}

/**
 * Determines the index of the best match track using [getScore]
 *
 * @return The best match track index or null if the group has no tracks.
 */
private fun getBestMatchTrackIndex(trackGroup: TrackGroup, getScore: (Format) -> Int): Int? = when (trackGroup.length) {
    0 -> null
    1 -> 0 // Fast path for a single track.
    else -> (0 until trackGroup.length)
        .associateWith(trackGroup::getFormat)
        .maxBy { (_, value): Map.Entry<Int, Format> -> getScore(value) }
        .key
}

/**
 * With a threshold of 720, sizes 854x480, 1280x720 and 1920x1080 score 480, 720 and -1080, so 720
 * wins; when every track is above the threshold, the smallest one wins. An unknown size of -1
 * scores 1.
 */
private fun score(format: Format, maxThresholdForSmallerDimension: Int): Int {
    val smallerDimension = format.height.coerceAtMost(format.width)
    return if (smallerDimension < 0 || smallerDimension > maxThresholdForSmallerDimension) {
        // Above the threshold, a smaller dimension scores higher.
        -smallerDimension
    } else {
        // Within the threshold, a bigger dimension scores higher.
        smallerDimension
    }
}

@Throws(DrmSession.DrmSessionException::class)
fun DownloadHelper.getKeySetId(drmLicenseUrl: String): ByteArray? {
    // Periods, renderers, groups and tracks are scanned in order, and the license is fetched for
    // the first format that carries DRM init data; if none does, null is returned and no license
    // request is made.
    for (periodIndex in 0 until periodCount) {
        val mappedTrackInfo = getMappedTrackInfo(periodIndex)
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            for (groupIndex in 0 until trackGroups.length) {
                val trackGroup = trackGroups[groupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    if (format.drmInitData != null) {
                        return DrmHelper.downloadLicense(drmLicenseUrl, format)
                    }
                }
            }
        }
    }
    return null
}
