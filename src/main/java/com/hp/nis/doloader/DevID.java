/*
 * Holds one device's address, SNMP community and CLI credentials and hands them out through
 * getters.
 */
package com.hp.nis.doloader;

import java.net.InetAddress;

/**
 * A device as the configuration manager knows it: its address, SNMP community and CLI credentials.
 */
public class DevID {

	private InetAddress m_address;
	private String m_community;
	private String m_username;
	private String m_password;
	private String m_mgrUsername;
	private String m_mgrPassword;
	private String m_enablePassword;

	public DevID(InetAddress address, String community) {
		m_address = address;
		m_community = community;
	}

	/**
	 * Until this is called the CLI getters return null; a later call replaces all five values,
	 * including any passed as null.
	 */
	public void setCliParameters(String username, String password, String mgrUsername,
			String mgrPassword, String enablePassword) {
		m_username = username;
		m_password = password;
		m_mgrUsername = mgrUsername;
		m_mgrPassword = mgrPassword;
		m_enablePassword = enablePassword;
	}

	public InetAddress getAddress() {
		return m_address;
	}

	public String getCommunity() {
		return m_community;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPassword() {
		return m_password;
	}

	public String getMgrPassword() {
		return m_mgrPassword;
	}

	@Override
	public String toString() {
		// Shows the address, community and user name but none of the passwords; a null address
		// makes this throw NullPointerException.
		return "DevID[" + m_address.getHostAddress() + " community=" + m_community + " user=" + m_username + "]";
	}
}
