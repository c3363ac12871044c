/*
 * Moves configuration files to and from a WAN router device and reads its inventory and version
 * data over SNMP. Configuration reads and writes go through either a CLI session (the path the
 * messages call TFTP) or secure copy, chosen by the bit value in scpOption. Before any secure
 * copy, a short CLI session turns on the device's SCP server. Hardware, OS and boot readings are
 * bracketed by open and close calls around the inherited SNMP state (m_snmp, m_ftarget). Reboot
 * waiting polls the system OID until the device answers or time runs out.
 */
package com.hp.nis.drivers.cfgmgr.wanrouter;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.SwanSCPTransfer;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Interface implementation for Config MGR for HP WAN Router devices
 */
public class CmWanRouter extends CfgMgrDevDriverObj {

	/**
	 * getOsVersionFromDevice reads this scalar through getString and returns its text as the OS
	 * version.
	 */
	private static final String OID_hpWANRoutersDeviceVersion = ".1.3.6.1.4.1.11.2.14.11.7.1.10.14";
	/**
	 * getRomVersionFromDevice reads this scalar the same way and returns it as the ROM version.
	 */
	private static final String OID_hpWANRoutersBootRevision = ".1.3.6.1.4.1.11.2.14.11.7.1.10.1";

	// ENTITY-MIB
	private static final String OID_entPhysicalName = ".1.3.6.1.2.1.47.1.1.1.1.7";
	/**
	 * getHwConfigFromDevice walks this OID together with OID_entPhysicalName, so each table row
	 * yields a name column followed by a description column.
	 */
	private static final String OID_entPhysicalDescr = ".1.3.6.1.2.1.47.1.1.1.1.2";
    
	private static final String OID_hpWANRoutersDeviceContactPerson = ".1.3.6.1.4.1.11.2.14.11.7.1.10.16";
	private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0";
 
	private static final int MAX_TRIES = 25;
	/**
	 * Milliseconds slept after every poll in waitForDeviceReboot, including the poll that
	 * succeeds, so a ready device is reported about two seconds after it first answers.
	 */
	private static final long TRY_PERIOD = 2000;
	/**
	 * Milliseconds slept once before polling starts. The timer starts after this wait, so it is
	 * not counted against the caller's timeout.
	 */
	private static final long INITIAL_WAIT = 10000;
	/**
	 * Sent right before "ip scp server" so that command runs in configuration mode, in the SCP
	 * paths of getSwConfig and sendConfig.
	 */
	protected static final String STR_CONFIG = "configure terminal";
	protected static final String STR_END = "end";
	
    /**
     * Gets the switch software configuration file from the device (scalar).
     * 
     * @param DevID
     *            devid Device address and community.
     * @return String Device configuration file
     * @exception CfgMgrException
     *                   CfgMgrException
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {

        // res collects status messages and the configuration text, and the method returns it as it
        // stands. The caller can therefore get error text in the same string as configuration
        // data. If scpOption matches none of the branches below, res stays empty.
        boolean failedSCP = false;
        boolean transferHappened = false;
        // Worked case: the SCP fallback branch can return readiness text, then the marker "
        // Proceeding with TFTP..$&$", then the configuration, all joined in this one string.
        String res = "";
        IFileTransferHandle transferHandle = null;
        // Name of the file copied from the device. The local copy is named with the device's
        // host-address text followed directly by this name, with no separator, under
        // ./data/download relative to the working directory.
        String remoteFilename = "startup-config";
        String remoteAddress = devid.getAddress().getHostAddress();
        String localFilename = "./data/download/" + remoteAddress
                + remoteFilename;
        // TFTP_ONLY: the configuration is read entirely through the CLI session. On a read failure
        // the session is logged out before the exception is rethrown unchanged.
        if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
            CmCliWanRouter cli = new CmCliWanRouter(devid, getTracer(),
                    m_privateData);
            cli.loginAuthenticate();
            try {
                res += cli.getSwConfig(devid);
            } catch (CfgMgrException e) {
                cli.logout();
                throw e;
            }
            cli.logout();

        } else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
            // The handle is null unless the private data has isSCPSupported set to true.
            transferHandle = getSecureFileTransferHandle(devid);
            // With no handle, this method returns only this message and throws nothing. sendConfig
            // turns the same text into exception code 42.
            if (transferHandle == null) {
                failedSCP = true;
                res += "SecureCopy not supported for this device."; 
            } else {

                // The CLI session enables the device's SCP server. Any exception during those
                // commands is caught and ends the session, and the code still goes on to the
                // readiness check.
                CmCliWanRouter cli = new CmCliWanRouter(devid, getTracer(),
                        m_privateData);
                // Enable scp server
                try {
                    cli.loginAuthenticate();
                    cli.sendCLICommand(STR_CONFIG);
                    cli.sendCLICommand("ip scp server");
                } catch (Exception exp) {
                    cli.logout();
                }
                cli.logout();

                // isReadyToTransfer returns 0 when secure copy can proceed. Any other value takes
                // this branch, which throws code 39 with no fallback to the CLI read.
                int scpReadiness = 0;
                if (transferHandle != null) {
                    scpReadiness = transferHandle.isReadyToTransfer(devid);
                    if (scpReadiness != 0) {
                        failedSCP = true;
                        // no scp support
                        if (scpReadiness != 0) {
                            res += "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";

                        }
                        
                        // The exception carries only code 39 and an empty message. The status text
                        // appended to res just above does not reach the caller.
                        throw new CfgMgrException(
                                "", 39);
                        

                    } else {

                        //try SCP
                        try {

                            // A non-zero loginToScp result skips the copy. The handle is still
                            // logged out below, and res is returned empty.
                            if (transferHandle.loginToScp()==0) {

                                localFilename = new File(localFilename)
                                        .getAbsolutePath();
                                // The device's startup-config ends up in the local file, which is
                                // then read back and deleted.
                                transferHandle.transferTo(localFilename,
                                        remoteFilename);

                                String resNew = "";
                                try {
                                    FileInputStream f = new FileInputStream(
                                            localFilename);
                                    // Reads the file in 512-byte chunks and decodes each chunk
                                    // with the platform default charset before appending it to
                                    // resNew.
                                    byte[] buffer = new byte[512];
                                    int numBytes;
                                    while ((numBytes = f.read(buffer)) >= 0) {
                                        String s = new String(buffer, 0,
                                                numBytes);
                                        resNew += s;
                                    }
                                    f.close();
                                    File fd = new File(localFilename);
                                    // The local copy is deleted after it is read. A failed delete
                                    // is only traced and is not treated as an error.
                                    if (fd.delete() == false) {
                                        trace(5,
                                                "CmWanRouter: getSwConfig: could not close file: "
                                                        + localFilename);
                                    }
                                } catch (FileNotFoundException e) {
                                    // The code-18 exceptions thrown here and in the read handler
                                    // below are CfgMgrExceptions. The catch at the end of the
                                    // enclosing try absorbs them, so the caller gets "SecureCopy
                                    // failed." appended to res instead of an exception.
                                    stackTrace(
                                            5,
                                            "CmWanRouter: getSwConfig: Error retrieving tftp'd file: "
                                                    + localFilename, e);
                                    transferHandle.logoutFromScp();

                                    throw new CfgMgrException(
                                            "Error retrieving TFTP'd file: "
                                                    + e.toString(),
                                            18);

                                } catch (IOException ioe) {
                                    stackTrace(
                                            5,
                                            "CmWanRouter: getSwConfig: Error reading tftp'd file: "
                                                    + localFilename, ioe);
                                    transferHandle.logoutFromScp();

                                    throw new CfgMgrException(
                                            "Error reading TFTP'd file: "
                                                    + ioe.toString(),
                                            18);
                                }

                                // Start the config one character before the first ';'
                                String delimeter = ";";
                                int start = 0;

                                // Trims the text to start one character before the first ';'. For
                                // example, "ab;cd" has index 2, so start is 1 and the result is
                                // "b;cd". If ';' is at index 0 or absent (index -1), start stays 0
                                // and the text is kept whole.
                                if (delimeter != null && delimeter.length() > 0) {
                                	int index = resNew.indexOf(delimeter);
                                	if (index > 0 && resNew.length() >= index - 1)
                                		start = index - 1;
                                }
                                resNew = resNew.substring(start, resNew.length());
                                res += resNew;

                              //SCP is not supported on this device
                                if(res.equals("SecureCopy not supported for this device."))
                                {
                                    transferHandle.logoutFromScp();
                                    throw new CfgMgrException(
                                            "", 42);
                                }

                                // res was empty before the copy, so an empty copied file leaves it
                                // empty and raises "Scan failed!". The enclosing catch turns that
                                // into the "SecureCopy failed." text.
                                if (res.equals("")) {
                                    transferHandle.logoutFromScp();
                                    throw new CfgMgrException("Scan failed!");
                                }
                                
                            }
                            transferHandle.logoutFromScp();
                        } catch (CfgMgrException e) {
                            // Every CfgMgrException from the secure-copy attempt ends here. The
                            // handle is logged out again and the failure is reported as text, not
                            // rethrown.
                            transferHandle.logoutFromScp();
                            failedSCP = true;
                            res += "SecureCopy failed.";
                        }


                    }
                }
            }

        } else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
                | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {

            // This branch runs when SCP_ONLY is combined by bitwise OR with NOT_SUPPORTED,
            // FAILED_OVER_TFTP or both. Unlike plain SCP_ONLY, a non-zero readiness result falls
            // back to the CLI read instead of throwing.
            transferHandle = getSecureFileTransferHandle(devid);

            if (transferHandle == null) {

                failedSCP = true;
                res += "SecureCopy not supported for this device."; 
            } else {

                CmCliWanRouter cli = new CmCliWanRouter(devid, getTracer(),
                        m_privateData);
                // Enable scp server
                try {
                    cli.loginAuthenticate();
                    cli.sendCLICommand(STR_CONFIG);
                    cli.sendCLICommand("ip scp server");
                } catch (Exception exp) {
                    cli.logout();
                }
                cli.logout();

                int scpReadiness = 0;
                if (transferHandle != null) {
                    scpReadiness = transferHandle.isReadyToTransfer(devid);
                    // The secure-copy steps match the SCP_ONLY branch: copy, read in 512-byte
                    // chunks, delete, trim before the first ';'. Any failure is reported as
                    // "SecureCopy failed.".
                    if (scpReadiness == 0) {
                        // try scp
                        try {

                            if (transferHandle.loginToScp()==0) {

                                localFilename = new File(localFilename)
                                        .getAbsolutePath();
                                transferHandle.transferTo(localFilename,
                                        remoteFilename);

                                String resNew = "";
                                try {
                                    FileInputStream f = new FileInputStream(
                                            localFilename);
                                    byte[] buffer = new byte[512];
                                    int numBytes;
                                    while ((numBytes = f.read(buffer)) >= 0) {
                                        String s = new String(buffer, 0,
                                                numBytes);
                                        resNew += s;
                                    }
                                    f.close();
                                    File fd = new File(localFilename);
                                    if (fd.delete() == false) {
                                        trace(5,
                                                "CmWanRouter: getSwConfig: could not close file: "
                                                        + localFilename);
                                    }
                                } catch (FileNotFoundException e) {
                                    stackTrace(
                                            5,
                                            "CmWanRouter: getSwConfig: Error retrieving tftp'd file: "
                                                    + localFilename, e);
                                    transferHandle.logoutFromScp();

                                    throw new CfgMgrException(
                                            "Error retrieving TFTP'd file: "
                                                    + e.toString(),
                                            18);

                                } catch (IOException ioe) {
                                    stackTrace(
                                            5,
                                            "CmWanRouter: getSwConfig: Error reading tftp'd file: "
                                                    + localFilename, ioe);
                                    transferHandle.logoutFromScp();

                                    throw new CfgMgrException(
                                            "Error reading TFTP'd file: "
                                                    + ioe.toString(),
                                            18);
                                }

                                // Start the config one character before the first ';'
                                String delimeter = ";";
                                int start = 0;

                                if (delimeter != null && delimeter.length() > 0) {
                                	int index = resNew.indexOf(delimeter);
                                	if (index > 0 && resNew.length() >= index - 1)
                                		start = index - 1;
                                }
                                resNew = resNew.substring(start, resNew.length());
                                res += resNew;

                                //SCP is not supported on this device
                                if(res.equals("SecureCopy not supported for this device."))
                                {
                                    transferHandle.logoutFromScp();
                                    throw new CfgMgrException(
                                            "", 42);
                                }

                                if (res.equals("")) {
                                    transferHandle.logoutFromScp();
                                    throw new CfgMgrException("Scan failed!");
                                }
                                
                            }
                            transferHandle.logoutFromScp();
                        } catch (CfgMgrException e) {
                            transferHandle.logoutFromScp();
                            failedSCP = true;
                            res += "SecureCopy failed.";
                        }
                    } else {

                        // In this else branch scpReadiness is non-zero, so the readiness message
                        // is the one appended before the fallback.
                        if (scpReadiness != 0) {
                            res += "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";
                        } else if (failedSCP) {
                            res += "SecureCopy failed.";
                        }

                        // Fallback read over the CLI. res becomes the readiness message, then the
                        // literal " Proceeding with TFTP..$&$" marker, then the configuration
                        // text, in that order. A CfgMgrException from the read logs the session
                        // out and is rethrown.
                        cli = new CmCliWanRouter(devid, getTracer(),
                                m_privateData);
                        cli.loginAuthenticate();
                        res += " Proceeding with TFTP..$&$";
                        // Try TFTP
                        try {
                            res += cli.getSwConfig(devid);
                        } catch (CfgMgrException e) {
                            cli.logout();
                            throw e;
                        }
                        cli.logout();
                    }
                }
            }

        }

        // Reached after every branch that does not throw. The string may hold status text,
        // configuration text or both.
        return res;
    }

	/**
	 * Creates a SwanSCPTransfer for the device only when the private data's isSCPSupported flag is
	 * true, read with false as the default. Otherwise it returns null, which both callers in this
	 * class treat as secure copy being unsupported.
	 */
	@Override
	public IFileTransferHandle getSecureFileTransferHandle(DevID devId)
			throws CfgMgrException {
		SwanSCPTransfer scpTransfer = null;
		boolean isScpSupported = m_privateData.getBoolean(null, "isSCPSupported",
				false);
		if (isScpSupported) {
			scpTransfer = new SwanSCPTransfer(devId);
		}

		return scpTransfer;
	}

	/**
	 * Opens the SNMP session, reads the physical table and closes the session. An IOException from
	 * open is returned as text, not thrown: "Error Initiating Snmp" followed directly by the
	 * exception text.
	 */
	@Override
	public String getHwConfig(DevID devid) throws CfgMgrException {
		String res = "";

		try {
			open(devid);
			res = getHwConfigFromDevice(devid);
		} catch (IOException ioe) {
			res = "Error Initiating Snmp" + ioe.toString();
		}

		close();
		return res;
	}	
	
	/**
	 * Walks the name and description columns of the physical table and writes one line per column
	 * pair: name, two spaces, a tab, description, newline. For example, a row with name Chassis
	 * and description Router gives Chassis, two spaces, a tab, Router and a newline.
	 */
	protected String getHwConfigFromDevice(DevID devid)
			throws CfgMgrException {
		String res = "";
				
		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();		
		pdu.addOid(OID_entPhysicalName);
		pdu.addOid(OID_entPhysicalDescr);

		WalkTable walk = m_snmp.walk(m_ftarget, req);
		// If the walk's end message is not OK, "Exception" is added at the start of the result,
		// but the collected rows are still formatted after it.
		if (walk != null && !walk.getEndMsg().isOk()) {
			stackTrace(
					5,
					"CmWanRouter: getHwConfig: Accessing Entity MIB Physical Table: Failure: "
							+ devid.toString(), new IOException(walk
							.getEndMsg().getErrString()));
			res +="Exception";
		}

		// A null walk is treated as a device timeout, and the method returns "Timeout" with no
		// rows.
		if (walk == null)
		{
			stackTrace(
					5,
					"CmWanRouter: getHwConfig: Device Timeout: Failure: "
							+ devid.toString(), null);
			res +="Timeout";
			return res;
		}

		int rows = walk.getNumRows();
		int cols = walk.getNumCols();
		String sName;
		String sDesc;
		for (int r = 0; r < rows; r++) {
			// c advances by two per pass, reading the name column and then the description column.
			// With the two OIDs added above, that is one pass per row.
			for(int c=0; c<cols; )
			{
				sName = walk.getVal(r, c++).asString();
				sDesc = walk.getVal(r, c++).asString();
				res += sName+"  \t"+ sDesc +"\n";
			}
		}
		
		return res;
	}
		
	/**
	 * close runs on success and on both failure paths. An IOException from open is rethrown as a
	 * CfgMgrException that carries only its text and no code.
	 */
	@Override
	public String getOsVersion(DevID devid) throws CfgMgrException {
		String res = null;
		try {
			open(devid);
			res = getOsVersionFromDevice(devid);

		} catch (IOException ioe) {
			close();
			throw new CfgMgrException(ioe.toString());
		} catch (CfgMgrException e) {
			close();
			throw e;
		}

		close();

		return res;
	}

	/**
	 * A failed SNMP get is logged and rethrown with code 25. On success, the reply string from
	 * getString is returned as is.
	 */
	protected String getOsVersionFromDevice(DevID devid)
			throws CfgMgrException {
		String res = null;
		try {
			res = getString(OID_hpWANRoutersDeviceVersion);
			trace(5,
					"CmWanRouter: getOsVersion: Accessing hpWANRoutersDeviceVersion: "
							+ devid.toString()
							+ " hpWANRoutersDeviceVersion: " + res);
		} catch (IOException e) {
			stackTrace(
					5,
					"CmWanRouter: getOsVersion: Accessing hpWANRoutersDeviceVersion: Failure: "
							+ devid.toString(), e);
			throw new CfgMgrException(
					"Retrieving OS Version: SNMP Get Failure: " + e.toString(),
					25);
		}

		return res;
	}

	/**
	 * Same open, read and close pattern as getOsVersion, reading the boot revision instead.
	 */
	public String getRomVersion(DevID devid) throws CfgMgrException {
		String res = null;
		try {
			open(devid);
			res = getRomVersionFromDevice(devid);

		} catch (IOException ioe) {
			close();
			throw new CfgMgrException(ioe.toString());
		} catch (CfgMgrException e) {
			close();
			throw e;
		}

		close();

		return res;

	}

	/**
	 * Mirrors getOsVersionFromDevice, using the boot revision OID and the same code 25 on SNMP
	 * failure.
	 */
	protected String getRomVersionFromDevice(DevID devid)
			throws CfgMgrException {
		String res = null;
		try {
			res = getString(OID_hpWANRoutersBootRevision);
			trace(5,
					"CmWanRouter: getRomVersion: Accessing hpWANRoutersBootRevision: "
							+ devid.toString() + " hpSwitchRomVersion: " + res);
		} catch (IOException e) {
			stackTrace(
					5,
					"CmWanRouter: getRomVersion: Accessing hpWANRoutersBootRevision: Failure: "
							+ devid.toString(), e);
			throw new CfgMgrException(
					"Retrieving Rom Version: SNMP Get Failure: " + e.toString(),
					25);
		}

		return res;
	}

	/**
	 * Sends a config file to the device. Typically send config uses TFTP to put
	 * a file on the device and a CLI client session to manipulate the device.
	 * 
	 * @param DevID
	 *            devid Devices address
	 * @param String
	 *            fileName Name of the file that should be sent to the device
	 * @param String
	 *            hostName Name of the tftp host.
	 * @return String result of the operation.
	 * @exception CfgMgrException
	 *                    CfgMgrException
	 */
	@Override
	public String sendConfig(DevID devid, String fileName, String hostName,long scpOption)
			throws CfgMgrException {
	    
		boolean failedSCP = false;
		String res = "";

		//default
        IFileTransferHandle transferHandle = null;
        // Target file name on the device. The local file is fileName under ./data/download, turned
        // into an absolute path against the working directory before the copy.
        String remoteFilename = "startup-config";  
        String localFilename =  "./data/download/"+ fileName; 

        // The CLI result is appended to res, so it is still subject to the empty-result and
        // not-supported checks at the end of the method.
        if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
			// Run the CLI command to download the config from the TFTP server
			CmCliWanRouter cliDriver = new CmCliWanRouter(devid, getTracer(),
					m_privateData);
			// On a CLI failure the session is logged out and the exception is rethrown with its code.
			try {
				cliDriver.loginAuthenticate();
				res += cliDriver.sendConfig(fileName, hostName);

			} catch (CfgMgrException e) {
				cliDriver.logout();
				throw new CfgMgrException(e.getMessage(), e.getExceptionCode());

			}		
			cliDriver.logout();


        }
        else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
            // try SCP transfer
            transferHandle = getSecureFileTransferHandle(devid);

            // In sendConfig, the not-supported text does not reach the caller: the check after the
            // branches turns it into code 42.
            if (transferHandle == null) {
                failedSCP = true;
                res += "SecureCopy not supported for this device.";

            } else {

                // The CLI session enables the SCP server, and any exception only ends it early.
                // The same session object is logged in again below to run the reload.
                CmCliWanRouter cli = new CmCliWanRouter(devid, getTracer(),
                        m_privateData);
                // Enable scp server
                try {
                    cli.loginAuthenticate();
                    cli.sendCLICommand(STR_CONFIG);
                    cli.sendCLICommand("ip scp server");
                } catch (Exception exp) {
                    cli.logout();
                }
                cli.logout();

                int scpReadiness = 0;
                if (transferHandle != null) {
                    scpReadiness = transferHandle.isReadyToTransfer(devid);

                    // In SCP_ONLY mode, a non-zero readiness result aborts with code 39 and no
                    // fallback.
                    if (scpReadiness != 0) {
                        failedSCP = true;
                        // no scp support
                        if (scpReadiness != 0) {
                            res += "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";

                        }

                        throw new CfgMgrException("",
                                39);

                    } else {


                        //try SCP
                        try {

                            if (transferHandle.loginToScp()==0) {

                                localFilename = new File(localFilename)
                                        .getAbsolutePath();
                                // transferFrom receives the absolute local path and the device
                                // file name. res is then set to "Success:" and replaced by
                                // reloadForSCP's result if the CLI reload succeeds. If login or
                                // reload throws, the session is logged out and res stays
                                // "Success:". If loginToScp returned non-zero, nothing runs, res
                                // stays empty and the final check throws.
                                transferHandle.transferFrom(localFilename,
                                        remoteFilename);
                                res = "Success:";
                                try
                                {

                                    cli.loginAuthenticate();
                                   
                                    res = cli.reloadForSCP(new File(localFilename));
                                    cli.logout();
                                    
                                }
                                catch (Exception exp1) {

                                    cli.logout();
                                }

                            }                                                       
                            transferHandle.logoutFromScp();
                        } catch (CfgMgrException e) {
                            // A secure-copy CfgMgrException is rethrown here with an empty message
                            // but its original exception code, after the handle is logged out.
                            transferHandle.logoutFromScp();
                            failedSCP = true;
                            res += "SecureCopy failed";
                            throw new CfgMgrException("",
                                    e.getExceptionCode());

                        }

                    }
                }
            }

        } else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
                || scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED
                | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {

            // Fallback branch for the same OR combinations as in getSwConfig. Secure copy is tried
            // when the readiness check returns 0; otherwise the CLI transfer runs instead.
            transferHandle = getSecureFileTransferHandle(devid);

            if (transferHandle == null) {

                failedSCP = true;
                res += "SecureCopy not supported for this device.";
            } else {

                CmCliWanRouter cli = new CmCliWanRouter(devid, getTracer(),
                        m_privateData);

                // Enable scp server
                try {
                    cli.loginAuthenticate();
                    cli.sendCLICommand(STR_CONFIG);
                    cli.sendCLICommand("ip scp server");
                } catch (Exception exp) {
                    cli.logout();
                }

                cli.logout();

                int scpReadiness = 0;
                if (transferHandle != null) {
                    scpReadiness = transferHandle.isReadyToTransfer(devid);
                    if (scpReadiness == 0) {

                        // try scp
                        try {

                            if (transferHandle.loginToScp()==0) {

                                localFilename = new File(localFilename)
                                        .getAbsolutePath();
                                transferHandle.transferFrom(localFilename,
                                        remoteFilename);

                                res = "Success:";
                                try {
                                    cli.loginAuthenticate();                                   
                                    res = cli.reloadForSCP(new File(
                                            localFilename));
                                    cli.logout();
                                } catch (Exception exp1) {
                                    cli.logout();
                                }

                            }
                            transferHandle.logoutFromScp();
                        } catch (CfgMgrException e) {
                            // In this branch a secure-copy CfgMgrException is not rethrown. The
                            // text "SecureCopy failed" is appended and returned.
                            transferHandle.logoutFromScp();
                            failedSCP = true;
                            res += "SecureCopy failed";
                        }
                    } else {

                        if (scpReadiness != 0) {
                            res += "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";

                        } else if (failedSCP) {
                            res += "SecureCopy failed.";
                        }

                        // When the CLI transfer below succeeds, its result replaces res by
                        // assignment, so the caller sees only that result and not these status
                        // texts.
                        res += " Proceeding with TFTP..$&$";


                        cli = new CmCliWanRouter(devid, getTracer(),
                                m_privateData);
                        try
                        {
                            cli.loginAuthenticate();
                            res = cli.sendConfig(fileName, hostName);
                            cli.logout();
                        }
                        catch (CfgMgrException e) {
                            // A CLI failure logs the session out and throws a new CfgMgrException
                            // with the same message and code.
                            cli.logout();
                            throw new CfgMgrException(e.getMessage(), e.getExceptionCode());

                        }
                        
                    }
                }
            }

        }

		// Applies after every branch. An exact match with the not-supported text becomes code 42,
		// and an empty result raises a message about checking secure copy and SSH manager access.
		if(res.equals("SecureCopy not supported for this device."))
        {
         
            throw new CfgMgrException("", 42);
        }

		if (res.equals("")) {
			throw new CfgMgrException(" Please check if SecureCopy is supported on the device and SSH is enabled" +
                    " with manager access");
		}

		// Returns the CLI result, reloadForSCP's result, "Success:" or status text, depending on
		// the path taken.
		return res;

	}

	/**
	 * Timeout is in milliseconds, since waitForDeviceReboot compares it with differences of
	 * System.currentTimeMillis.
	 */
	@Override
	public boolean waitForReboot(DevID devid, long timeout)
			throws CfgMgrException {

		return waitForDeviceReboot(devid, timeout);
	}

	/**
	 * Sleeps INITIAL_WAIT, then polls getSysOID every TRY_PERIOD until a call returns without
	 * IOException or the elapsed time reaches timeout. For example, a timeout of 60000 with
	 * fast-failing polls gives about 30 attempts, about 70 seconds in all counting the initial
	 * wait. A timeout of zero or less skips polling and returns false after the initial wait.
	 */
	private boolean waitForDeviceReboot(DevID devid, long timeout)
	throws CfgMgrException {

		trace(7, "CmWanRouter::waitForReboot devid=" + devid.toString()
					+ " \ttimeout=" + timeout);
		
		// Give the device a bit of time for the request to take effect and the
		// network to settle...
		try {
			// An interrupt here, as in the loop, is swallowed: the sleep ends early and the method
			// continues.
			Thread.sleep(INITIAL_WAIT);
		} catch (InterruptedException ie) {
		}

		// Try to communication with the device until we have success
		int loop = 0;
		
		boolean bDevReady = false;
		
		// t1 is taken after the initial wait, so elapsed starts at 0 and the first poll runs
		// whenever timeout is positive.
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		long elapsed = t2-t1;
		
		while(!bDevReady && elapsed < timeout)
		{
			loop++;
			try {
				// Any call that returns without IOException counts as the device being back.
				getSysOID(devid);
				trace(5, "CmWanRouter::waitForReboot returned");
				bDevReady = true;
				
			} catch (IOException e) {
				trace(8, "CmWanRouter::waitForReboot waiting for reboot: attempt=" + loop 
						+ " Elapsed=" + elapsed);
			}

			// Give the device sometime to recover...
			try {
				Thread.sleep(TRY_PERIOD);
			} catch (InterruptedException ie) {
			}
			
			t2 = System.currentTimeMillis();
			elapsed = t2-t1;
		}
		
		
		trace(7,"CmWanRouter::waitForReboot Complete bDevRead=" + bDevReady 
				+ " \tElapsed=" + elapsed );
		return bDevReady;
	}
	
	
	/**
	 * Returns the old address unchanged and does not examine the config text.
	 */
	@Override
	public String extractIpAddress(String config, String oldIpAddress) {
		return oldIpAddress;
	}

	/**
	 * Returns the CLI session still logged in, so logging it out is left to the caller.
	 */
	@Override
	public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
	    CmCliWanRouter cliDriver = new CmCliWanRouter(devid, getTracer(),
                m_privateData);
	    cliDriver.loginAuthenticate();
	    return cliDriver;
	}
}
