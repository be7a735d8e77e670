package com.valrebex.player.ott.models.response;

import com.valrebex.player.ott.models.video.OttStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams the API delivers for a video.
 */
public class DeliveryResponse {

    private List<OttStream> streams = new ArrayList<>();

    public List<OttStream> getStreams() {
        return streams;
    }
}
