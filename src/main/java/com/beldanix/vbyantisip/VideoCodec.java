package com.beldanix.vbyantisip;

/**
 * Video codecs and RTP options of the SIP layer. The flags are process-wide; AmsipService reads
 * them each time it starts the stack.
 */
public class VideoCodec {

	public static boolean VP8 = true;
	public static boolean H264 = true;
	/**
	 * H.264 packetization mode offered in the SDP.
	 */
	public static int H264_PKT_MODE = 1;
	public static boolean MP4V = false;
	public static boolean H263 = false;
	/**
	 * Encode H.264 with the OpenH264 filter instead of x264.
	 */
	public static boolean OPENH264 = true;
	/**
	 * Bandwidth feedback through RTCP (AVPF profiles); MCFSip.enableTMMBR also turns on RTCP_MUX.
	 */
	public static boolean TMMBR = false;
	public static boolean RTCP_MUX = false;
	public static boolean SRTP = false;
}
