package com.hp.nis.doloader;

/**
 * Error raised by a configuration-manager driver, with an optional numeric code for the host.
 */
public class CfgMgrException extends Exception {

	private int m_code;

	public CfgMgrException(String message) {
		this(message, 0);
	}

	public CfgMgrException(String message, int code) {
		super(message);
		m_code = code;
	}

	public int getExceptionCode() {
		return m_code;
	}
}
