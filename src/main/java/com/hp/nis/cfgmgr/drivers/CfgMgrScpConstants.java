package com.hp.nis.cfgmgr.drivers;

/**
 * Bit flags of the scpOption that the configuration manager passes to getSwConfig and sendConfig.
 */
public interface CfgMgrScpConstants {

	long CFGMGR_TFTP_ONLY = 1;
	long CFGMGR_SCP_ONLY = 2;
	long CFGMGR_SCP_NOT_SUPPORTED = 4;
	long CFGMGR_SCP_FAILED_OVER_TFTP = 8;
}
