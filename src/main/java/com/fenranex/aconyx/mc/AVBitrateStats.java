package com.fenranex.aconyx.mc;

/**
 * One bitrate sample of a call as stored by MCCallAVBitrateStatsStorage: the time it was taken,
 * upload and download bandwidth (kbit/s) and loss percentage, all kept as text.
 */
public class AVBitrateStats {

	private String mBitrateTime;
	private String mUploadBitrate;
	private String mDownloadBitrate;
	private String mLossPercentage;

	public String getmBitrateTime() {
		return mBitrateTime;
	}

	public void setmBitrateTime(String bitrateTime) {
		mBitrateTime = bitrateTime;
	}

	public String getUploadBitrate() {
		return mUploadBitrate;
	}

	public void setUploadBitrate(String uploadBitrate) {
		mUploadBitrate = uploadBitrate;
	}

	public String getDownloadBitrate() {
		return mDownloadBitrate;
	}

	public void setDownloadBitrate(String downloadBitrate) {
		mDownloadBitrate = downloadBitrate;
	}

	public String getLossPercentage() {
		return mLossPercentage;
	}

	public void setLossPercentage(String lossPercentage) {
		mLossPercentage = lossPercentage;
	}
}
