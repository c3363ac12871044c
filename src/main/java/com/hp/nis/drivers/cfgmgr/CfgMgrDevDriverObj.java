package com.hp.nis.drivers.cfgmgr;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.StdErrTracer;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.FTarget;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the configuration manager's device drivers: the calls the configuration manager makes,
 * the tracer and private data it hands in, and SNMP access to the device.
 */
public abstract class CfgMgrDevDriverObj {

	private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";

	protected PropertyDB m_privateData;
	protected SnmpSession m_snmp;
	protected FTarget m_ftarget;

	private TracerIF m_t;

	/**
	 * Called by the configuration manager once it has loaded the driver.
	 */
	public void init(TracerIF tracer, PropertyDB privateData) {
		m_t = tracer;
		m_privateData = privateData;
	}

	public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

	public abstract String sendConfig(DevID devid, String fileName, String hostName, long scpOption)
			throws CfgMgrException;

	public abstract IFileTransferHandle getSecureFileTransferHandle(DevID devId) throws CfgMgrException;

	public abstract String getHwConfig(DevID devid) throws CfgMgrException;

	public abstract String getOsVersion(DevID devid) throws CfgMgrException;

	public abstract String getRomVersion(DevID devid) throws CfgMgrException;

	public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

	public abstract String extractIpAddress(String config, String oldIpAddress);

	public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

	public TracerIF getTracer() {
		if (m_t == null) {
			m_t = new StdErrTracer();
		}
		return m_t;
	}

	public void trace(int level, String text) {
		getTracer().trace(level, text);
	}

	public void stackTrace(int level, String text, Throwable e) {
		StringWriter sw = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(sw));
		}
		trace(level, text + "\n" + sw);
	}

	/**
	 * Opens an SNMP session to the device.
	 */
	protected void open(DevID devid) throws IOException {
		close();
		m_snmp = new SnmpSession();
		m_ftarget = new FTarget(devid.getAddress(), devid.getCommunity());
	}

	protected void close() {
		if (m_snmp != null) {
			m_snmp.close();
			m_snmp = null;
		}
	}

	/**
	 * SNMP get of one OID on the open session.
	 */
	protected String getString(String oid) throws IOException {
		Msg req = m_snmp.createMsg(m_ftarget);
		req.getPdu().addOid(oid);
		return m_snmp.get(m_ftarget, req).getPdu().getVal(0).asString();
	}

	/**
	 * Reads sysObjectID; throws IOException while the device doesn't answer.
	 */
	public String getSysOID(DevID devid) throws IOException {
		open(devid);
		try {
			return getString(OID_sysObjectID);
		} finally {
			close();
		}
	}
}
