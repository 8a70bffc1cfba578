package com.beldanix.vbyantisip;

/**
 * Audio codecs offered by the SIP layer. AmsipService registers the enabled ones, in its own
 * order of preference, each time it starts the stack.
 */
public class AudioCodec {

	public static boolean G729 = false;
	public static boolean SILKWB = false;
	public static boolean SILKNB = false;
	public static boolean G722 = true;
	public static boolean OPUS = true;
	public static boolean SPEEX16 = false;
	public static boolean SPEEX8 = false;
	public static boolean ISAC16 = false;
	public static boolean ILBC = false;
	public static boolean GSM = false;
	public static boolean PCMU = true;
	public static boolean PCMA = true;
}
