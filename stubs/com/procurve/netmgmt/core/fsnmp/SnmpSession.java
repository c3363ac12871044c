/*
 * Hands requests to one SNMP4J session that listens from construction until close. get throws
 * IOException on a timeout, an error status or an exception binding, while walk keeps its last
 * error in the end message.
 */
package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Stand-in for the fsnmp library's SNMP session: hands each request on to SNMP4J.
 */
public class SnmpSession {

	private final Snmp m_snmp;

	public SnmpSession() throws IOException {
		m_snmp = new Snmp(new DefaultUdpTransportMapping());
		m_snmp.listen();
	}

	public Msg createMsg(FTarget target) {
		return new Msg(new Pdu(), null);
	}

	/**
	 * SNMP get of the request's OIDs; throws IOException on a timeout or an error.
	 */
	public Msg get(FTarget target, Msg req) throws IOException {
		PDU pdu = new PDU(PDU.GET, req.getPdu().m_vbs);
		ResponseEvent<UdpAddress> event = m_snmp.get(pdu, target.m_target);
		PDU resp = event.getResponse();
		if (resp == null) {
			throw new IOException("SNMP get timed out: " + target.m_target.getAddress());
		}
		if (resp.getErrorStatus() != PDU.noError) {
			throw new IOException("SNMP get failed: " + resp.getErrorStatusText());
		}
		Pdu res = new Pdu();
		for (VariableBinding vb : resp.getVariableBindings()) {
			if (vb.isException()) {
				throw new IOException("SNMP get failed: " + vb);
			}
			res.m_vbs.add(vb);
		}
		return new Msg(res, null);
	}

	/**
	 * Walks the request's OIDs as the columns of one table.
	 */
	public WalkTable walk(FTarget target, Msg req) {
		OID[] columns = req.getPdu().m_vbs.stream().map(VariableBinding::getOid).toArray(OID[]::new);
		TableUtils table = new TableUtils(m_snmp, new DefaultPDUFactory(PDU.GETNEXT));
		List<VariableBinding[]> rows = new ArrayList<>();
		String err = null;
		for (TableEvent event : table.getTable(target.m_target, columns, null, null)) {
			if (event.isError()) {
				err = event.getErrorMessage();
			} else {
				rows.add(event.getColumns());
			}
		}
		return new WalkTable(rows, columns.length, new Msg(null, err));
	}

	public void close() {
		try {
			m_snmp.close();
		} catch (IOException e) {
		}
	}
}
