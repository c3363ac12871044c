package com.procurve.netmgmt.core.fsnmp;

/**
 * Stand-in for the fsnmp library's message: a PDU, or the error that ended a request.
 */
public class Msg {

	private final Pdu m_pdu;
	private final String m_err;

	Msg(Pdu pdu, String err) {
		m_pdu = pdu;
		m_err = err;
	}

	public Pdu getPdu() {
		return m_pdu;
	}

	public boolean isOk() {
		return m_err == null;
	}

	public String getErrString() {
		return m_err;
	}
}
