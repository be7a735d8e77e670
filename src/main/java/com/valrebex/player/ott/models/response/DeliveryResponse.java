/*
 * Holds the delivered streams and picks one by method and DRM: getAndroidCompatibleStreams keeps
 * DASH and HLS in a new response, and the getters scan in list order.
 */
package com.valrebex.player.ott.models.response;

import com.valrebex.player.ott.models.video.OttStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The streams the API delivers for a video.
 */
public class DeliveryResponse {

    private static final String DASH = "dash";
    private static final String HLS = "hls";

    private List<OttStream> streams = new ArrayList<>();

    public DeliveryResponse() {
    }

    private DeliveryResponse(List<OttStream> streams) {
        this.streams = streams;
    }

    public List<OttStream> getStreams() {
        return streams;
    }

    /**
     * The streams Android's player can play: DASH and HLS.
     */
    public DeliveryResponse getAndroidCompatibleStreams() {
        List<OttStream> compatible = new ArrayList<>();
        for (OttStream stream : streams) {
            // A null method is dropped, since equals is called on the constant.
            if (DASH.equals(stream.getMethod()) || HLS.equals(stream.getMethod())) compatible.add(stream);
        }
        return new DeliveryResponse(compatible);
    }

    /**
     * The first stream protected by DRM, DASH first when [preferDash] is set.
     */
    public OttStream getDrmStream(boolean preferDash) {
        OttStream found = null;
        for (OttStream stream : streams) {
            if (stream.getDrmLicenseUrl() == null) continue;
            // Without preferDash the first DRM stream wins; with it the first DRM DASH stream
            // wins, falling back to the first DRM stream of any method, e.g. [HLS+DRM, DASH+DRM]
            // gives the DASH one.
            if (!preferDash || DASH.equals(stream.getMethod())) return stream;
            if (found == null) found = stream;
        }
        return found;
    }

    public OttStream getNoDrmDash() {
        return firstWithoutDrm(DASH);
    }

    public OttStream getNoDrmHls() {
        return firstWithoutDrm(HLS);
    }

    private OttStream firstWithoutDrm(String method) {
        for (OttStream stream : streams) {
            // Matches only a stream with no licence URL and exactly this method.
            if (stream.getDrmLicenseUrl() == null && method.equals(stream.getMethod())) return stream;
        }
        return null;
    }
}
