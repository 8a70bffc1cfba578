/*
 * Holds one SIP user's account settings as a mutable bean, preset with port 5060, transport tcp
 * and a non-empty default password. Only the port and transport setters check their input.
 */
package com.fenranex.aconyx.mcf.sip;

/**
 * @brief Equivalent to SipProfile
 */

public class SipUserProfile {

    private static final int DEFAULT_PORT = 5060;
    private static final String DEFAULT_TRANSPORT = "tcp";
    private static final String DEFAULT_PASSWORD = "q"; //Password properties must not be empty.

    private String mUserId;
    private String mPassword = DEFAULT_PASSWORD;
    private String mDisplayName;
    private String mUserDomain;
    private String mServer;
    private String mOutboundProxy;
    private int mPort = DEFAULT_PORT;
    private String mTransport = DEFAULT_TRANSPORT;


    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getPassword() {
        // Falls back to the default whenever the stored value is null or empty, so
        // setPassword(null) or setPassword("") never makes this return an empty value.
        return (mPassword == null || mPassword.length() == 0) ? DEFAULT_PASSWORD : mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Accepts 1000 to 65535 inclusive; 5061 is stored, while 80 throws and keeps the previous
     * port.
     */
    public void setPort(int port) throws SipException {
        if (port > 65535 || port < 1000) {
            throw new SipException("Incorrect port: " + port);
        }
        mPort = port;
    }

    public String getTransport() {
        return mTransport;
    }

    /**
     * The check ignores case, but the value is stored as given, so "TLS" stays "TLS". A null
     * argument throws NullPointerException, not SipException.
     */
    public void setTransport(String transport) throws SipException {
        if (!transport.equalsIgnoreCase("tcp") && !transport.equalsIgnoreCase("udp")
                && !transport.equalsIgnoreCase("tls")) {
            throw new SipException("Incorrect transpoprt: " + transport);
        }
        mTransport = transport;
    }

    public String getUserDomain() {
        return mUserDomain;
    }

    public void setUserDomain(String userDomain) {
        mUserDomain = userDomain;
    }

    public void setOutboundProxy(String outboundProxy) {
        mOutboundProxy = outboundProxy;
    }

    public String getOutboundProxy() {
        return mOutboundProxy;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }
}
