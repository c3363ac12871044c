/*
 * Builds a sorted OID map from the properties, and start then opens three listeners that share
 * that map and the startup-config folder. SNMP requests are answered from the map. SSH logins and
 * the CLI both check the username and password properties, and each telnet connection runs on its
 * own daemon thread.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for an HP WAN router, so that the driver can be tried on this machine. On 127.0.0.1 it
 * serves an SNMP v2c agent, a telnet CLI and SSH with SCP, at the ports that the system properties
 * cfgmgr.snmp.port, cfgmgr.telnet.port and cfgmgr.ssh.port give (161, 23, 22). Its answers come
 * from a properties file (credentials, community, MIB values) and from the file startup-config
 * in a folder. "copy tftp startup-config" takes the named file from the TFTP root (the system
 * property cfgmgr.tftp.root, default ./data/download), standing in for the TFTP leg too.
 *
 * Usage: WanRouterStandIn router.properties startup-config-folder
 */
public class WanRouterStandIn implements CommandResponder {

	private static final String HOST = "127.0.0.1";
	private static final String PROMPT = "\r\nwan-router";
	/** Property name and OID of each MIB object; a name with a suffix ".n" is row n of a column. */
	private static final String[][] MIB = { { "sysObjectID", ".1.3.6.1.2.1.1.2.0" },
			{ "hpWANRoutersDeviceVersion", ".1.3.6.1.4.1.11.2.14.11.7.1.10.14" },
			{ "hpWANRoutersBootRevision", ".1.3.6.1.4.1.11.2.14.11.7.1.10.1" },
			{ "entPhysicalName", ".1.3.6.1.2.1.47.1.1.1.1.7" }, { "entPhysicalDescr", ".1.3.6.1.2.1.47.1.1.1.1.2" } };

	private final Properties m_props;
	private final Path m_folder;
	private final TreeMap<OID, Variable> m_mib = new TreeMap<>();

	public WanRouterStandIn(Properties props, Path folder) {
		m_props = props;
		m_folder = folder.toAbsolutePath();
		for (String key : props.stringPropertyNames()) {
			for (String[] obj : MIB) {
				if (key.equals(obj[0]) || key.startsWith(obj[0] + ".")) {
					String value = props.getProperty(key);
					m_mib.put(new OID(obj[1] + key.substring(obj[0].length())),
							key.equals("sysObjectID") ? new OID(value) : new OctetString(value));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(args[0]))) {
			props.load(r);
		}
		new WanRouterStandIn(props, Paths.get(args[1])).start();
		System.out.println("WAN router stand-in on " + HOST + ": snmp " + port("snmp", 161) + ", telnet "
				+ port("telnet", 23) + ", ssh " + port("ssh", 22));
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(HOST + "/" + port("snmp", 161))));
		snmp.addCommandResponder(this);
		snmp.listen();

		SshServer ssh = SshServer.setUpDefaultServer();
		ssh.setHost(HOST);
		ssh.setPort(port("ssh", 22));
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((user, password, session) -> isUser(user, password));
		ssh.setCommandFactory(new ScpCommandFactory.Builder().build());
		ssh.setFileSystemFactory(new VirtualFileSystemFactory(m_folder));
		ssh.start();

		ServerSocket cli = new ServerSocket(port("telnet", 23), 50, InetAddress.getByName(HOST));
		daemon(() -> {
			while (true) {
				try {
					Socket s = cli.accept();
					daemon(() -> serveCli(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	private static int port(String name, int standard) {
		return Integer.getInteger("cfgmgr." + name + ".port", standard);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private boolean isUser(String user, String password) {
		return user.equals(m_props.getProperty("username")) && password.equals(m_props.getProperty("password"));
	}

	@Override
	public synchronized void processPdu(CommandResponderEvent event) {
		PDU req = event.getPDU();
		if (req == null || !m_props.getProperty("community").equals(new String(event.getSecurityName()))) {
			return;
		}
		PDU resp = new PDU();
		resp.setType(PDU.RESPONSE);
		resp.setRequestID(req.getRequestID());
		for (VariableBinding vb : req.getVariableBindings()) {
			OID oid = vb.getOid();
			if (req.getType() == PDU.GET) {
				resp.add(new VariableBinding(oid, m_mib.getOrDefault(oid, Null.noSuchObject)));
			} else {
				// Any request type other than GET, SET included, is answered as a GETNEXT.
				// higherKey gives the next OID in sorted order, so a walk from the entPhysicalName
				// column OID first meets row entPhysicalName.1.
				OID next = m_mib.higherKey(oid);
				resp.add(next == null ? new VariableBinding(oid, Null.endOfMibView)
						: new VariableBinding(next, m_mib.get(next)));
			}
		}
		event.setProcessed(true);
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
					event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), resp,
					event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			System.err.println("WanRouterStandIn: SNMP response failed: " + e);
		}
	}

	private void serveCli(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			say(out, "Username: ");
			String user = readLine(in);
			say(out, "Password: ");
			if (!isUser(user, readLine(in))) {
				say(out, "\r\nInvalid password\r\n");
				return;
			}
			String mode = ">";
			while (true) {
				say(out, PROMPT + mode + " ");
				String cmd = readLine(in);
				if (cmd == null || cmd.equals("logout")) {
					return;
				} else if (cmd.equals("enable") || cmd.equals("end")) {
					mode = "#";
				} else if (cmd.equals("configure terminal")) {
					mode = "(config)#";
				} else if (cmd.equals("show startup-config")) {
					say(out, new String(Files.readAllBytes(m_folder.resolve("startup-config"))));
				} else if (cmd.equals("copy tftp startup-config")) {
					say(out, "Address of remote host? ");
					readLine(in);
					say(out, "Source filename? ");
					File file = new File(System.getProperty("cfgmgr.tftp.root", "./data/download"), readLine(in));
					if (file.isFile()) {
						Files.copy(file.toPath(), m_folder.resolve("startup-config"), StandardCopyOption.REPLACE_EXISTING);
						say(out, "Initiating TFTP transfer\r\nTransfer complete\r\n");
					} else {
						say(out, "TFTP error: " + file + " not found\r\n");
					}
				} else if (cmd.equals("reload")) {
					say(out, "Save System Configuration?[y/n] ");
					readLine(in);
					say(out, "Proceed with reboot?[y/n] ");
					if ("y".equals(readLine(in))) {
						return;
					}
				} else if (!cmd.isEmpty() && !cmd.startsWith("terminal length") && !cmd.equals("write memory")
						&& !cmd.equals("ip scp server")) {
					say(out, "Invalid input: " + cmd);
				}
			}
		} catch (IOException e) {
			System.err.println("WanRouterStandIn: CLI session ended: " + e);
		}
	}

	private static void say(OutputStream out, String text) throws IOException {
		out.write(text.getBytes());
		out.flush();
	}

	/**
	 * Reads one line ended by CR or LF; a LF or NUL after a CR is skipped. Returns null at the end.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\r' || (c == '\n' && line.length() > 0)) {
				return line.toString().trim();
			} else if (c != '\n' && c != 0) {
				line.append((char) c);
			}
		}
		return null;
	}
}
