package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication

/**
 * The address of a video's comments on the API, which names them in replies.
 */
fun getUrlForComments(item: OttVideo): String = "${VHXApplication.preferences.baseUrl.trimEnd('/')}/videos/${item.id}/comments"
