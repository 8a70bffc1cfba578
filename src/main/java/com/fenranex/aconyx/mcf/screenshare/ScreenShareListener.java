package com.fenranex.aconyx.mcf.screenshare;

/**
 * Outcome of starting or joining a screen share: the share id on success, the reason on failure.
 */
public interface ScreenShareListener {

    void onSuccess(String screenShareId);

    void onFailure(String reason);
}
