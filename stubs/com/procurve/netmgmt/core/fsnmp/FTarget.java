package com.procurve.netmgmt.core.fsnmp;

import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * Stand-in for the fsnmp library's target: an SNMP v2c agent and its community, at the port that
 * the system property cfgmgr.snmp.port gives (default 161).
 */
public class FTarget {

	final CommunityTarget<UdpAddress> m_target;

	public FTarget(InetAddress address, String community) {
		m_target = new CommunityTarget<>(new UdpAddress(address, Integer.getInteger("cfgmgr.snmp.port", 161)),
				new OctetString(community));
		m_target.setVersion(SnmpConstants.version2c);
		m_target.setTimeout(1500);
		m_target.setRetries(1);
	}
}
