// Stand-in for android.net.sip.SipProfile, which the platform no longer ships (removed from the
// API the app compiles against): the user name, domain and display name of a SIP contact.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

	private final String mUserName;
	private final String mSipDomain;
	private final String mDisplayName;

	private SipProfile(String userName, String sipDomain, String displayName) {
		mUserName = userName;
		mSipDomain = sipDomain;
		mDisplayName = displayName;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getSipDomain() {
		return mSipDomain;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public static class Builder {

		private final String mUserName;
		private final String mServerDomain;
		private String mDisplayName;

		public Builder(String username, String serverDomain) throws ParseException {
			if (username == null || serverDomain == null) {
				throw new NullPointerException("username and serverDomain cannot be null");
			}
			mUserName = username;
			mServerDomain = serverDomain;
		}

		public Builder setDisplayName(String displayName) {
			mDisplayName = displayName;
			return this;
		}

		public SipProfile build() {
			return new SipProfile(mUserName, mServerDomain, mDisplayName);
		}
	}
}
