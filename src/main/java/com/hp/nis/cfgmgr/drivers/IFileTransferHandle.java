package com.hp.nis.cfgmgr.drivers;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

/**
 * A secure file transfer to and from a device.
 */
public interface IFileTransferHandle {

	/** Returns 0 when the device accepts a secure session. */
	int isReadyToTransfer(DevID devid);

	/** Returns 0 once logged in. */
	int loginToScp();

	/** Downloads remoteFile from the device to localFile. */
	void transferTo(String localFile, String remoteFile) throws CfgMgrException;

	/** Uploads localFile to remoteFile on the device. */
	void transferFrom(String localFile, String remoteFile) throws CfgMgrException;

	void logoutFromScp();
}
