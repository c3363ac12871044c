package standin;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.StdErrTracer;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.wanrouter.CmWanRouter;

import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the configuration manager, the host program that loads the driver: it reads the
 * driver's private data and the device's credentials from a properties file, creates CmWanRouter,
 * hands it a tracer and the private data, and runs one job on the device at the given address.
 *
 * Usage: CfgMgrStandIn cfgmgr.properties address job [arguments]
 *   getSwConfig tftp|scp|scp-fallback
 *   sendConfig file tftpHost tftp|scp|scp-fallback
 *   getHwConfig | getOsVersion | getRomVersion
 *   waitForReboot timeoutMillis
 *   extractIpAddress configFile oldIpAddress
 *   openSession command...
 */
public class CfgMgrStandIn {

	public static void main(String[] args) throws Exception {
		PropertyDB privateData = new PropertyDB();
		try (Reader r = Files.newBufferedReader(Paths.get(args[0]))) {
			privateData.load(r);
		}
		CfgMgrDevDriverObj driver = load(privateData);
		DevID devid = devId(privateData, args[1]);
		try {
			switch (args[2]) {
			case "getSwConfig":
				System.out.println(driver.getSwConfig(devid, scpOption(args[3])));
				break;
			case "sendConfig":
				System.out.println(driver.sendConfig(devid, args[3], args[4], scpOption(args[5])));
				break;
			case "getHwConfig":
				System.out.println(driver.getHwConfig(devid));
				break;
			case "getOsVersion":
				System.out.println(driver.getOsVersion(devid));
				break;
			case "getRomVersion":
				System.out.println(driver.getRomVersion(devid));
				break;
			case "waitForReboot":
				System.out.println(driver.waitForReboot(devid, Long.parseLong(args[3])));
				break;
			case "extractIpAddress":
				System.out.println(driver.extractIpAddress(Files.readString(Paths.get(args[3])), args[4]));
				break;
			case "openSession":
				AbstractDeviceCliSession session = driver.openSession(devid);
				for (int i = 3; i < args.length; i++) {
					System.out.println(session.sendCLICommand(args[i]));
				}
				session.logout();
				break;
			default:
				throw new IllegalArgumentException("unknown job: " + args[2]);
			}
		} catch (CfgMgrException e) {
			System.out.println("CfgMgrException: " + e.getMessage() + " (code " + e.getExceptionCode() + ")");
			System.exit(1);
		}
	}

	/**
	 * Creates the driver and hands it what the configuration manager hands every driver.
	 */
	public static CfgMgrDevDriverObj load(PropertyDB privateData) {
		CfgMgrDevDriverObj driver = new CmWanRouter();
		driver.init(new StdErrTracer(), privateData);
		return driver;
	}

	public static DevID devId(PropertyDB privateData, String address) throws UnknownHostException {
		DevID devid = new DevID(InetAddress.getByName(address), privateData.getProperty("community"));
		devid.setCliParameters(privateData.getProperty("username"), privateData.getProperty("password"),
				privateData.getProperty("mgrUsername"), privateData.getProperty("mgrPassword"),
				privateData.getProperty("enablePassword"));
		return devid;
	}

	public static long scpOption(String name) {
		switch (name) {
		case "tftp":
			return CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
		case "scp":
			return CfgMgrScpConstants.CFGMGR_SCP_ONLY;
		case "scp-fallback":
			return CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP;
		default:
			throw new IllegalArgumentException("scpOption is tftp, scp or scp-fallback: " + name);
		}
	}
}
