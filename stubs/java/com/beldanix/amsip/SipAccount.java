// Stand-in for the amsip engine's SipAccount: the SIP account values AmsipService hands to the
// native stack, kept as plain fields.
package com.beldanix.amsip;

public class SipAccount {

	private String domain;
	private String userDomain;
	private String userid;
	private String passwd;
	private String identity;
	private String outboundProxy;
	private String transport;
	private String displayName;
	private int port;
	private int registerInterval;
	private boolean echoCancellation;
	private boolean multipleDomainSupport;
	private boolean enableRport;

	/**
	 * An account can register once it names a domain, a user and an identity.
	 */
	public boolean isDefined() {
		return notEmpty(domain) && notEmpty(userid) && notEmpty(identity);
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getUserDomain() { return userDomain; }
	public void setUserDomain(String userDomain) { this.userDomain = userDomain; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getPasswd() { return passwd; }
	public void setPasswd(String passwd) { this.passwd = passwd; }
	public String getIdentity() { return identity; }
	public void setIdentity(String identity) { this.identity = identity; }
	public String getOutboundProxy() { return outboundProxy; }
	public void setOutboundProxy(String outboundProxy) { this.outboundProxy = outboundProxy; }
	public String getTransport() { return transport; }
	public void setTransport(String transport) { this.transport = transport; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getRegisterInterval() { return registerInterval; }
	public void setRegisterInterval(int registerInterval) { this.registerInterval = registerInterval; }
	public boolean isEchoCancellation() { return echoCancellation; }
	public void setEchoCancellation(boolean echoCancellation) { this.echoCancellation = echoCancellation; }
	public boolean isMultipleDomainSupport() { return multipleDomainSupport; }
	public void setMultipleDomainSupport(boolean multipleDomainSupport) { this.multipleDomainSupport = multipleDomainSupport; }
	public boolean isRportEnable() { return enableRport; }
	public void setEnableRport(boolean enableRport) { this.enableRport = enableRport; }
}
