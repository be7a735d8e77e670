package tv.vhx.video

/**
 * The video is not offered in the user's country.
 */
class GeoBlockedContentException : Exception()
