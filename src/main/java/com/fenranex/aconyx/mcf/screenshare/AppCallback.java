package com.fenranex.aconyx.mcf.screenshare;

/**
 * Outcome of an asynchronous screen-share call: the result on success, the reason on failure.
 */
public interface AppCallback<T> {

    void onComplete(T result);

    void onFailed(String reason);
}
