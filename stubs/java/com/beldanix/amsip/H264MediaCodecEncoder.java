// Stand-in for the amsip engine's H.264 MediaCodec encoder: no hardware encoder is offered.
package com.beldanix.amsip;

import android.media.MediaCodecInfo;

public class H264MediaCodecEncoder {

	public static MediaCodecInfo mMediaCodecInfo = null;
}
