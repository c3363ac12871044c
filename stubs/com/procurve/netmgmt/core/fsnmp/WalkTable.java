package com.procurve.netmgmt.core.fsnmp;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

/**
 * Stand-in for the fsnmp library's walk result: the requested columns as a table, one row per
 * instance, and the message that ended the walk.
 */
public class WalkTable {

	private final List<VariableBinding[]> m_rows;
	private final int m_cols;
	private final Msg m_endMsg;

	WalkTable(List<VariableBinding[]> rows, int cols, Msg endMsg) {
		m_rows = rows;
		m_cols = cols;
		m_endMsg = endMsg;
	}

	public int getNumRows() {
		return m_rows.size();
	}

	public int getNumCols() {
		return m_cols;
	}

	public Value getVal(int row, int col) {
		return new Value(m_rows.get(row)[col]);
	}

	public Msg getEndMsg() {
		return m_endMsg;
	}
}
