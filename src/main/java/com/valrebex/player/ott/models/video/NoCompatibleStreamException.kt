package com.valrebex.player.ott.models.video

/**
 * None of a video's streams can be played on this device.
 */
class NoCompatibleStreamException : Exception("No compatible stream")
