package com.valrebex.player.ott.api;

/**
 * Told how a fetch of the player's data ended.
 */
public interface FetchListener<T> {

    void onSuccess(T item);

    /**
     * Gets the error that ended the fetch.
     */
    void onFailure(Throwable throwable);
}
