/*
 * Callback interface whose single method, onConnected, signals a connection.
 */
package com.fenranex.aconyx.mcf.screenshare;

public interface ScreenShareClientListener {

	public void onConnected();
}
