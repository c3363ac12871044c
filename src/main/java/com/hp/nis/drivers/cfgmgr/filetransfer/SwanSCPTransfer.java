/*
 * Copies files to and from a device with SCP over an SSH session opened with the DevID's address,
 * user name and password. loginToScp starts an SSH client and authenticates, and leaves the client
 * and session in fields that transferTo and transferFrom then use, so a login must come first.
 * logoutFromScp stops the client and clears both fields. isReadyToTransfer is a probe: it logs in,
 * logs straight out again and returns the login result.
 */
package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.scp.client.ScpClientCreator;

/**
 * SCP to and from an HP WAN router over SSH, logged in with the device's CLI credentials.
 */
public class SwanSCPTransfer implements IFileTransferHandle {

	/**
	 * Milliseconds that the connect and the authentication may each take before verify fails.
	 */
	private static final long TIMEOUT = 10000;

	private DevID m_devid;
	private SshClient m_client;
	private ClientSession m_session;

	public SwanSCPTransfer(DevID devid) {
		m_devid = devid;
	}

	@Override
	public int isReadyToTransfer(DevID devid) {
		m_devid = devid;
		int res = loginToScp();
		logoutFromScp();
		return res;
	}

	@Override
	public int loginToScp() {
		m_client = SshClient.setUpDefaultClient();
		m_client.start();
		try {
			m_session = m_client.connect(m_devid.getUsername(), m_devid.getAddress().getHostAddress(),
					Integer.getInteger("cfgmgr.ssh.port", 22)).verify(TIMEOUT).getSession();
			m_session.addPasswordIdentity(m_devid.getPassword());
			m_session.auth().verify(TIMEOUT);
			return 0;
		} catch (IOException e) {
			// A failure to connect or authenticate returns 1 rather than throwing, after the
			// client has been stopped.
			logoutFromScp();
			return 1;
		}
	}

	@Override
	public void transferTo(String localFile, String remoteFile) throws CfgMgrException {
		try {
			ScpClientCreator.instance().createScpClient(m_session).download(remoteFile, Paths.get(localFile));
		} catch (IOException e) {
			// Both directions report a failure with code 40.
			throw new CfgMgrException("SCP download of " + remoteFile + " failed: " + e, 40);
		}
	}

	@Override
	public void transferFrom(String localFile, String remoteFile) throws CfgMgrException {
		try {
			ScpClientCreator.instance().createScpClient(m_session).upload(Paths.get(localFile), remoteFile);
		} catch (IOException e) {
			throw new CfgMgrException("SCP upload of " + localFile + " failed: " + e, 40);
		}
	}

	@Override
	public void logoutFromScp() {
		if (m_client != null) {
			m_client.stop();
		}
		m_session = null;
		m_client = null;
	}
}
