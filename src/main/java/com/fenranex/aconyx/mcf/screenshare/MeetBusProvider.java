/*
 * A final class with no members and no state.
 */
package com.fenranex.aconyx.mcf.screenshare;

public final class MeetBusProvider {
}
