// Stand-in for the amsip engine's H.264 MediaCodec decoder: no hardware decoder is offered.
package com.beldanix.amsip;

import android.media.MediaCodecInfo;

public class H264MediaCodecDecoder {

	public static MediaCodecInfo mMediaCodecInfo = null;
}
