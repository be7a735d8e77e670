package com.valrebex.player.ott.api;

import com.valrebex.player.core.DeliveryParams;
import com.valrebex.player.core.TextTrack;
import com.valrebex.player.ott.models.response.DeliveryResponse;
import com.valrebex.player.ott.models.video.OttStreamProvider;
import com.valrebex.player.ott.models.video.OttVideo;
import com.valrebex.player.ott.models.video.OttVideoInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import retrofit2.HttpException;
import tv.vhx.api.RestClient;
import tv.vhx.api.models.video.playstate.PlayState;

/**
 * The player's door to the service: videos, their streams, text tracks and play states.
 */
public class OttClient {

    /**
     * Made eagerly; the field and [getInstance] give the same object.
     */
    public static final OttClient instance = new OttClient();

    public static OttClient getInstance() {
        return instance;
    }

    private OttClient() {
    }

    public Single<OttVideo> getOttVideo(long videoId) {
        return RestClient.INSTANCE.getApiServices().video(videoId).map(video -> video);
    }

    public Single<OttVideoInfo> getOttVideoInfo(long videoId) {
        // Without a user id no play states are fetched, so the info has no play state.
        return getOttVideoInfo(videoId, null);
    }

    /**
     * The video with the streams this device plays and, for a signed-in {@code userId}, where the user
     * stopped in it; a play state that cannot be read leaves the info without one.
     */
    public Single<OttVideoInfo> getOttVideoInfo(long videoId, String userId) {
        // A play state fetch that fails becomes an empty list, so it never fails the whole info.
        Single<List<PlayState>> playStates = userId == null
                ? Single.just(Collections.emptyList())
                : playStatesFor(userId, Collections.singletonList(videoId)).onErrorReturnItem(Collections.emptyList());
        // Any other failure of the video or stream fetch fails the whole Single.
        return Single.zip(
                getOttVideo(videoId),
                streamsFor(videoId, OttStreamProvider.Companion.getDefaultDeliveryParams(), false)
                        .map(DeliveryResponse::getAndroidCompatibleStreams)
                        // Streams refused to this user leave none: the player's access check then opens the video's gate
                        .onErrorResumeNext(e -> e instanceof HttpException && ((HttpException) e).code() == 403
                                ? Single.just(new DeliveryResponse()) : Single.error(e)),
                playStates,
                (video, delivery, states) -> new OttVideoInfo(video, delivery, states.isEmpty() ? null : states.get(0)));
    }

    /**
     * @param offline whether the streams are for a download rather than for playback
     */
    public Single<DeliveryResponse> streamsFor(long videoId, DeliveryParams deliveryParams, boolean offline) {
        Map<String, String> query = new HashMap<>();
        // Empty codecs, a zero height or fps, and a null width are left out, so the API applies no
        // limit for them. For example, codecs "avc,hevc" with max height 1080.
        if (!deliveryParams.getCodecs().isEmpty()) query.put("codecs", deliveryParams.getCodecs());
        if (deliveryParams.getMaxHeight() > 0) query.put("max_height", String.valueOf(deliveryParams.getMaxHeight()));
        if (deliveryParams.getMaxWidth() != null) query.put("max_width", String.valueOf(deliveryParams.getMaxWidth()));
        if (deliveryParams.getMaxFps() > 0) query.put("max_fps", String.valueOf(deliveryParams.getMaxFps()));
        // Always sent, as "true" or "false".
        query.put("offline", String.valueOf(offline));
        return RestClient.INSTANCE.getApiServices().delivery(videoId, query);
    }

    public Single<List<TextTrack>> textTracksFor(long videoId) {
        return RestClient.INSTANCE.getApiServices().textTracks(videoId);
    }

    public Single<List<PlayState>> playStatesFor(String userId, List<Long> videoIds) {
        // [12, 34] becomes "12,34"; an empty list sends an empty string.
        StringBuilder ids = new StringBuilder();
        for (Long videoId : videoIds) {
            if (ids.length() > 0) ids.append(',');
            ids.append(videoId);
        }
        return RestClient.INSTANCE.getApiServices().playStates(userId, ids.toString());
    }
}
