/*
 * Runs each driver job the way the host does, through CfgMgrStandIn, against a WanRouterStandIn
 * that serves SNMP, the telnet CLI and SSH on loopback ports chosen at startup. startRouter sets
 * the three port system properties before anything reads them. unreachable briefly points one of
 * them at a port where nothing listens, which forces the failure and fallback paths. The driver,
 * the device ID and the device folder holding startup-config are static and shared by all tests,
 * so tests that read the config write it first.
 */
package com.hp.nis.drivers.cfgmgr.wanrouter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

import java.io.File;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CfgMgrStandIn;
import standin.WanRouterStandIn;

/**
 * Each job of the driver, run as the configuration manager runs it, against the WAN-router
 * stand-in on free loopback ports.
 */
class CmWanRouterTest {

	/**
	 * The first semicolon is at index 5, so one character before it is the newline at index 4; the
	 * SCP fetches therefore expect CONFIG.substring(4), which drops "junk".
	 */
	private static final String CONFIG = "junk\n; J8752A Configuration Editor\nhostname \"lab\"\n";
	private static final long TFTP = CfgMgrScpConstants.CFGMGR_TFTP_ONLY;
	private static final long SCP = CfgMgrScpConstants.CFGMGR_SCP_ONLY;
	/**
	 * 2 | 8 gives 10: SCP first, with TFTP allowed when SCP cannot be used.
	 */
	private static final long SCP_FALLBACK = SCP | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP;
	/**
	 * Serves both as the driver's private data and, through devId, as the device's community and
	 * credentials; two tests derive variants by text replacement.
	 */
	private static final String PRIVATE_DATA = "isSCPSupported=true\ncommunity=lab\nusername=op\npassword=secret\n";

	@TempDir
	static Path device;
	static CfgMgrDevDriverObj driver;
	static DevID devid;

	@BeforeAll
	static void startRouter() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(0)) {
			System.setProperty("cfgmgr.snmp.port", "" + udp.getLocalPort());
		}
		System.setProperty("cfgmgr.telnet.port", "" + freePort());
		System.setProperty("cfgmgr.ssh.port", "" + freePort());
		Properties router = new Properties();
		// Uses the same credentials and community as PRIVATE_DATA so that logins and SNMP requests
		// succeed; the .1 and .2 entPhysical keys become the two table rows checked in
		// readsInventoryAndVersionsOverSnmp.
		router.load(new StringReader("username=op\npassword=secret\ncommunity=lab\nsysObjectID=1.3.6.1.4.1.11.2.3.7.5.14\n"
				+ "hpWANRoutersDeviceVersion=J.08.17\nhpWANRoutersBootRevision=J.08.04\n"
				+ "entPhysicalName.1=Chassis\nentPhysicalDescr.1=SR7102dl\nentPhysicalName.2=eth 0/1\nentPhysicalDescr.2=Ethernet\n"));
		new WanRouterStandIn(router, device).start();
		driver = CfgMgrStandIn.load(privateData(PRIVATE_DATA));
		devid = CfgMgrStandIn.devId(privateData(PRIVATE_DATA), "127.0.0.1");
	}

	static PropertyDB privateData(String text) throws Exception {
		PropertyDB db = new PropertyDB();
		db.load(new StringReader(text));
		return db;
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void setStartupConfig(String text) throws Exception {
		Files.writeString(device.resolve("startup-config"), text);
	}

	/** Runs the job with the given port pointing at nothing. */
	static <T> T unreachable(String port, Callable<T> job) throws Exception {
		// The port from freePort is closed again before use, so connections to it fail. The
		// property must already be set, since setProperty rejects null, and the finally block
		// restores it even when the job throws.
		String saved = System.getProperty(port);
		System.setProperty(port, "" + freePort());
		try {
			return job.call();
		} finally {
			System.setProperty(port, saved);
		}
	}

	/** Pushes a new config with the given option and checks that the device holds it. */
	static void assertPush(long scpOption) throws Exception {
		setStartupConfig(CONFIG);
		String pushed = "; pushed with option " + scpOption + "\n";
		File file = new File("./data/download/test_" + scpOption + "_cfg");
		Files.writeString(file.toPath(), pushed);
		assertEquals("Success:", driver.sendConfig(devid, file.getName(), "127.0.0.1", scpOption));
		assertEquals(pushed, Files.readString(device.resolve("startup-config")));
		// A successful push is expected to remove the local file.
		assertFalse(file.exists());
	}

	@Test
	void fetchesConfigOverTftp() throws Exception {
		setStartupConfig(CONFIG);
		assertEquals(CONFIG, driver.getSwConfig(devid, TFTP));
	}

	@Test
	void fetchesConfigOverScpFromOneCharacterBeforeTheFirstSemicolon() throws Exception {
		setStartupConfig(CONFIG);
		assertEquals(CONFIG.substring(4), driver.getSwConfig(devid, SCP));
		// No local copy named from the address plus startup-config may be left behind.
		assertFalse(new File("./data/download/127.0.0.1startup-config").exists());
	}

	@Test
	void fetchesConfigOverScpOrFallsBackToTftp() throws Exception {
		setStartupConfig(CONFIG);
		assertEquals(CONFIG.substring(4), driver.getSwConfig(devid, SCP_FALLBACK));
		// With SSH unreachable, the notice and the "$&$" separator come before the whole config
		// fetched over TFTP, "junk" included.
		assertEquals("SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed; Proceeding with TFTP..$&$"
				+ CONFIG, unreachable("cfgmgr.ssh.port", () -> driver.getSwConfig(devid, SCP_FALLBACK)));
	}

	@Test
	void pushesConfigOverTftp() throws Exception {
		assertPush(TFTP);
	}

	@Test
	void pushesConfigOverScp() throws Exception {
		assertPush(SCP);
	}

	@Test
	void pushesConfigOverScpOrFallsBackToTftp() throws Exception {
		assertPush(SCP_FALLBACK);
		// The second push runs with SSH unreachable, so it must succeed over TFTP alone.
		unreachable("cfgmgr.ssh.port", () -> {
			assertPush(SCP_FALLBACK);
			return null;
		});
	}

	@Test
	void readsInventoryAndVersionsOverSnmp() throws Exception {
		// Each inventory row is the name, two spaces, a tab and the description.
		assertEquals("Chassis  \tSR7102dl\neth 0/1  \tEthernet\n", driver.getHwConfig(devid));
		assertEquals("J.08.17", driver.getOsVersion(devid));
		assertEquals("J.08.04", driver.getRomVersion(devid));
	}

	@Test
	void waitsForReboot() throws Exception {
		assertTrue(driver.waitForReboot(devid, 5000));
	}

	@Test
	void opensALoggedInCliSession() throws Exception {
		setStartupConfig(CONFIG);
		AbstractDeviceCliSession session = driver.openSession(devid);
		assertEquals(CONFIG, session.sendCLICommand("show startup-config"));
		session.logout();
	}

	@Test
	void extractIpAddressKeepsTheOldAddress() {
		// CONFIG holds no address line, so the old address comes back unchanged.
		assertEquals("10.1.1.1", driver.extractIpAddress(CONFIG, "10.1.1.1"));
	}

	@Test
	void wrongCliPasswordFails() throws Exception {
		DevID wrong = CfgMgrStandIn.devId(privateData(PRIVATE_DATA.replace("secret", "wrong")), "127.0.0.1");
		assertThrows(CfgMgrException.class, () -> driver.getSwConfig(wrong, TFTP));
	}

	@Test
	void scpNotSupportedWithoutThePrivateDataFlag() throws Exception {
		// Without isSCPSupported, getSwConfig answers with a message while sendConfig throws code
		// 42.
		CfgMgrDevDriverObj noScp = CfgMgrStandIn.load(privateData(PRIVATE_DATA.replace("isSCPSupported=true", "")));
		assertEquals("SecureCopy not supported for this device.", noScp.getSwConfig(devid, SCP));
		assertEquals(42, assertThrows(CfgMgrException.class,
				() -> noScp.sendConfig(devid, "any_cfg", "127.0.0.1", SCP)).getExceptionCode());
	}

	@Test
	void scpOnlyFailsWhenSshIsUnreachable() throws Exception {
		unreachable("cfgmgr.ssh.port", () -> {
			// SCP without fallback fails with code 39 in both directions.
			assertEquals(39, assertThrows(CfgMgrException.class, () -> driver.getSwConfig(devid, SCP)).getExceptionCode());
			assertEquals(39, assertThrows(CfgMgrException.class,
					() -> driver.sendConfig(devid, "any_cfg", "127.0.0.1", SCP)).getExceptionCode());
			return null;
		});
	}

	@Test
	void pushOfAMissingFileFails() {
		// Code 18 when the named file is not in the download folder.
		assertEquals(18, assertThrows(CfgMgrException.class,
				() -> driver.sendConfig(devid, "missing_cfg", "127.0.0.1", TFTP)).getExceptionCode());
	}

	@Test
	void noSnmpAgent() throws Exception {
		unreachable("cfgmgr.snmp.port", () -> {
			assertEquals(25, assertThrows(CfgMgrException.class, () -> driver.getOsVersion(devid)).getExceptionCode());
			assertEquals(25, assertThrows(CfgMgrException.class, () -> driver.getRomVersion(devid)).getExceptionCode());
			// With SNMP unreachable the versions throw code 25, while the inventory comes back as
			// the string "Exception" and waitForReboot, given 1 ms, returns false.
			assertEquals("Exception", driver.getHwConfig(devid));
			assertFalse(driver.waitForReboot(devid, 1));
			return null;
		});
	}
}
