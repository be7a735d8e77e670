package com.valrebex.player.core;

/**
 * What the player needs to play a video: where its stream comes from, and for a download, the
 * offline licence.
 */
public class PlaybackInfo {

    private final StreamProvider streamProvider;
    private final byte[] offlineLicenseId;
    private final long videoId;

    private PlaybackInfo(Builder builder) {
        streamProvider = builder.streamProvider;
        offlineLicenseId = builder.offlineLicenseId;
        videoId = builder.videoId;
    }

    public StreamProvider getStreamProvider() {
        return streamProvider;
    }

    public byte[] getOfflineLicenseId() {
        return offlineLicenseId;
    }

    public long getVideoId() {
        return videoId;
    }

    public static class Builder {
        private final StreamProvider streamProvider;
        private byte[] offlineLicenseId;
        private long videoId;

        public Builder(StreamProvider streamProvider) {
            this.streamProvider = streamProvider;
        }

        public Builder setOfflineLicenseId(byte[] offlineLicenseId) {
            this.offlineLicenseId = offlineLicenseId;
            return this;
        }

        public Builder setVideoId(long videoId) {
            this.videoId = videoId;
            return this;
        }

        public PlaybackInfo build() {
            return new PlaybackInfo(this);
        }
    }
}
