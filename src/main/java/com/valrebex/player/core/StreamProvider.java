package com.valrebex.player.core;

import com.valrebex.player.ott.models.video.NoCompatibleStreamException;
import com.valrebex.player.ott.models.video.OttStream;

/**
 * Gives the player the stream of a video, and the address of its ads if it has any.
 */
public abstract class StreamProvider {

    /**
     * Implementations may block on the network; it throws when no stream can be played here.
     */
    public abstract OttStream getStream() throws NoCompatibleStreamException;

    /**
     * Null when the video has no ads.
     */
    public abstract String getAdsURL();
}
