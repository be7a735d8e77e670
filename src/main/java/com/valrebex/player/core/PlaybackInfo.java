/*
 * Holds what one playback needs: a StreamProvider, an optional offline licence key set id, the
 * video's id and texts, live and trailer flags, subtitle tracks, bitrate and height caps, a start
 * time and free-form extras. Instances come only from Builder, started either from a
 * StreamProvider or from an existing PlaybackInfo to copy and change. The fields are final once
 * built, but the byte array, list and map are stored as given, so the builder, the instance and
 * callers hold the same objects.
 */
package com.valrebex.player.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import tv.vhx.api.models.video.ApiTextTrack;

/**
 * What the player needs to play a video: where its stream comes from, and for a download, the
 * offline licence; its text tracks, the quality cap, where to start and what it is.
 */
public class PlaybackInfo {

    /**
     * Set by both Builder constructors; no setter changes it.
     */
    private final StreamProvider streamProvider;
    /**
     * Key set id of a downloaded Widevine licence; when non-null the player adds a DRM
     * configuration even with no licence URL. Null by default.
     */
    private final byte[] offlineLicenseId;
    /**
     * The player also looks up the download under this id as a decimal string; 0 by default.
     */
    private final long videoId;
    private final String videoTitle;
    private final String videoDescription;
    private final boolean isLive;
    private final List<ApiTextTrack> subtitles;
    /**
     * Integer.MAX_VALUE unless set, which leaves the track selector's bitrate uncapped.
     */
    private final int maxBitrate;
    /**
     * In pixels; the player caps height only, passing Integer.MAX_VALUE as the width.
     */
    private final int maxVideoHeight;
    /**
     * In seconds; the player turns it into milliseconds, so 90 starts at 90000 ms.
     */
    private final long initialTime;
    private final boolean isTrailer;
    /**
     * Empty by default, so it is null only if setExtras was given null.
     */
    private final Map<String, Object> extras;

    /**
     * Copies each builder field once, so later builder changes do not reach this instance, though
     * the array, list and map objects are shared.
     */
    private PlaybackInfo(Builder builder) {
        streamProvider = builder.streamProvider;
        offlineLicenseId = builder.offlineLicenseId;
        videoId = builder.videoId;
        videoTitle = builder.videoTitle;
        videoDescription = builder.videoDescription;
        isLive = builder.isLive;
        subtitles = builder.subtitles;
        maxBitrate = builder.maxBitrate;
        maxVideoHeight = builder.maxVideoHeight;
        initialTime = builder.initialTime;
        isTrailer = builder.isTrailer;
        extras = builder.extras;
    }

    public StreamProvider getStreamProvider() {
        return streamProvider;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getOfflineLicenseId() {
        return offlineLicenseId;
    }

    public long getVideoId() {
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public boolean isLive() {
        return isLive;
    }

    public List<ApiTextTrack> getSubtitles() {
        return subtitles;
    }

    /**
     * The highest video bitrate to pick, in bits per second.
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    public int getMaxVideoHeight() {
        return maxVideoHeight;
    }

    /**
     * Where playback starts, in seconds.
     */
    public long getInitialTime() {
        return initialTime;
    }

    public boolean isTrailer() {
        return isTrailer;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public static class Builder {
        private final StreamProvider streamProvider;
        private byte[] offlineLicenseId;
        private long videoId;
        private String videoTitle;
        private String videoDescription;
        private boolean isLive;
        /**
         * Defaults keep the getters non-null and the caps open: an empty list, an empty map and
         * Integer.MAX_VALUE limits; unset primitives stay 0 or false.
         */
        private List<ApiTextTrack> subtitles = Collections.emptyList();
        private int maxBitrate = Integer.MAX_VALUE;
        private int maxVideoHeight = Integer.MAX_VALUE;
        private long initialTime;
        private boolean isTrailer;
        private Map<String, Object> extras = Collections.emptyMap();

        /**
         * Starts from the defaults: no licence, video id 0, start at 0 seconds.
         */
        public Builder(StreamProvider streamProvider) {
            this.streamProvider = streamProvider;
        }

        /**
         * A builder holding every value of [playbackInfo], to change some of them.
         */
        public Builder(PlaybackInfo playbackInfo) {
            // Takes the same array, list and map objects as the source, not copies.
            streamProvider = playbackInfo.streamProvider;
            offlineLicenseId = playbackInfo.offlineLicenseId;
            videoId = playbackInfo.videoId;
            videoTitle = playbackInfo.videoTitle;
            videoDescription = playbackInfo.videoDescription;
            isLive = playbackInfo.isLive;
            subtitles = playbackInfo.subtitles;
            maxBitrate = playbackInfo.maxBitrate;
            maxVideoHeight = playbackInfo.maxVideoHeight;
            initialTime = playbackInfo.initialTime;
            isTrailer = playbackInfo.isTrailer;
            extras = playbackInfo.extras;
        }

        /**
         * Each setter returns this, for chaining.
         */
        public Builder setOfflineLicenseId(byte[] offlineLicenseId) {
            this.offlineLicenseId = offlineLicenseId;
            return this;
        }

        public Builder setVideoId(long videoId) {
            this.videoId = videoId;
            return this;
        }

        public Builder setVideoTitle(String videoTitle) {
            this.videoTitle = videoTitle;
            return this;
        }

        public Builder setVideoDescription(String videoDescription) {
            this.videoDescription = videoDescription;
            return this;
        }

        public Builder setIsLive(boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        public Builder setSubtitles(List<ApiTextTrack> subtitles) {
            this.subtitles = subtitles;
            return this;
        }

        public Builder setMaxBitrate(int maxBitrate) {
            this.maxBitrate = maxBitrate;
            return this;
        }

        public Builder setMaxVideoHeight(int maxVideoHeight) {
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setInitialTime(long initialTime) {
            this.initialTime = initialTime;
            return this;
        }

        public Builder setIsTrailer(boolean isTrailer) {
            this.isTrailer = isTrailer;
            return this;
        }

        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * May be called more than once; each call gives a new instance with the builder's current
         * values.
         */
        public PlaybackInfo build() {
            return new PlaybackInfo(this);
        }
    }
}
