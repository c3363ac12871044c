package com.procurve.netmgmt.core.fsnmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the fsnmp library's PDU: the variable bindings of a request or response.
 */
public class Pdu {

	final List<VariableBinding> m_vbs = new ArrayList<>();

	public void addOid(String oid) {
		m_vbs.add(new VariableBinding(new OID(oid)));
	}

	public Value getVal(int i) {
		return new Value(m_vbs.get(i));
	}
}
