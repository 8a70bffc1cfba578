package com.fenranex.aconyx.mcf.pinsecurity;

/**
 * Lock settings read by PINSecurityAdapter. The idle timeout is in seconds and is multiplied by
 * 1000 for alarm times.
 */
public class PINSettings {

	private int mIdleTimeOutSeconds;
	private int mFailureAttempts;
	private Class<?> mPinActivityClass;
	private boolean mDoWipe;

	public PINSettings(Class<?> pinActivityClass, int idleTimeOutSeconds) {
		mPinActivityClass = pinActivityClass;
		mIdleTimeOutSeconds = idleTimeOutSeconds;

		// Defaults are 5 failure attempts and no wipe; the setters change them.
		mFailureAttempts = 5;
		mDoWipe = false;
	}

	/**
	 * @return the mPinActivityClass
	 */
	public Class<?> getPinActivityClass() {
		return mPinActivityClass;
	}

	/**
	 * @param pinActivityClass
	 *            the mPinActivityClass to set
	 */
	public void setPinActivityClass(Class<?> pinActivityClass) {
		this.mPinActivityClass = pinActivityClass;
	}

	/**
	 * @return the mIdleTimeOutSeconds
	 */
	public int getIdleTimeOut() {
		return mIdleTimeOutSeconds;
	}

	/**
	 * @param idleTimeOut
	 *            the mIdleTimeOutSeconds to set
	 */
	public void setIdleTimeOut(int idleTimeOut) {
		this.mIdleTimeOutSeconds = idleTimeOut;
	}

	/**
	 * @return the mFailureAttempts
	 */
	public int getFailureAttempts() {
		return mFailureAttempts;
	}

	/**
	 * @param failureAttempts
	 *            the mFailureAttempts to set
	 */
	public void setFailureAttempts(int failureAttempts) {
		this.mFailureAttempts = failureAttempts;
	}

	/**
	 * @return the mDoWipe
	 */
	public boolean doWipe() {
		return mDoWipe;
	}

	/**
	 * @param doWipe
	 *            the mDoWipe to set
	 */
	public void setDoWipe(boolean doWipe) {
		this.mDoWipe = doWipe;
	}

}
