package com.hp.nis.cli;

import com.hp.nis.doloader.CfgMgrException;

/**
 * A logged-in CLI session on a device, as a driver's openSession hands it to the caller.
 */
public abstract class AbstractDeviceCliSession {

	/** Sends one command and returns its output up to the next prompt. */
	public abstract String sendCLICommand(String cmd) throws CfgMgrException;

	public abstract void logout();
}
