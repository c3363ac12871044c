package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the fsnmp library's value of one variable binding.
 */
public class Value {

	private final VariableBinding m_vb;

	Value(VariableBinding vb) {
		m_vb = vb;
	}

	public String asString() {
		return m_vb.getVariable().toString();
	}
}
