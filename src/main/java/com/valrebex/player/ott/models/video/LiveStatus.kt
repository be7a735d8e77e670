/*
 * The phase of a live video, mapped by Gson from lowercase names.
 */
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

enum class LiveStatus {
    @SerializedName("pending") PENDING,
    @SerializedName("started") STARTED,
    @SerializedName("ended") ENDED
}
