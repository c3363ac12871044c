package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.StdErrTracer;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Telnet CLI session to an HP WAN router.
 */
public abstract class AbstractCliWanRouter extends AbstractDeviceCliSession {

	/**
	 * Milliseconds a read waits for more text before it fails.
	 */
	private static final int READ_TIMEOUT = 20000;

	/**
	 * The router's prompt at the end of its output: "name>", "name#" or "name(config)#".
	 */
	private static final Pattern PROMPT = Pattern.compile("(^|\n)[\\w.-]+(\\([\\w-]+\\))?[>#] ?$");
	private static final Pattern USERNAME = Pattern.compile("Username: ?$");
	private static final Pattern PASSWORD = Pattern.compile("Password: ?$");

	protected DevID m_devid;
	protected TracerIF m_t;
	/**
	 * Commands sent by loginAuthenticate once logged in.
	 */
	protected String[] m_loginCmds;

	private TelnetClient m_telnet;
	/**
	 * When set, telnetWrite ends each command with a carriage return. The raw prompt dialogs
	 * clear it and end their answers themselves.
	 */
	private boolean m_addSentinal = true;

	public AbstractCliWanRouter(DevID devid, TracerIF tracer, PropertyDB privateData) {
		m_devid = devid;
		m_t = (tracer != null) ? tracer : new StdErrTracer();
	}

	/**
	 * Connects and answers the Username: and Password: prompts.
	 */
	public void login() throws CfgMgrException {
		logout();
		m_telnet = new TelnetClient();
		m_telnet.setReaderThread(false);
		m_telnet.setConnectTimeout(READ_TIMEOUT);
		try {
			m_telnet.connect(m_devid.getAddress(), Integer.getInteger("cfgmgr.telnet.port", 23));
			m_telnet.setSoTimeout(READ_TIMEOUT);
			read(USERNAME);
			write(m_devid.getUsername() + "\r");
			read(PASSWORD);
			write(m_devid.getPassword() + "\r");
			read(PROMPT);
		} catch (IOException | CfgMgrException e) {
			logout();
			throw new CfgMgrException("AbstractCliWanRouter: login to " + m_devid + " failed: " + e.getMessage());
		}
		m_t.trace(5, "AbstractCliWanRouter: logged in to " + m_devid);
	}

	public void loginAuthenticate() throws CfgMgrException {
		login();
		if (m_loginCmds != null) {
			for (String cmd : m_loginCmds) {
				sendCLICommand(cmd);
			}
		}
	}

	@Override
	public void logout() {
		if (m_telnet != null) {
			try {
				m_telnet.disconnect();
			} catch (IOException e) {
			}
			m_telnet = null;
		}
	}

	@Override
	public String sendCLICommand(String cmd) throws CfgMgrException {
		m_t.trace(8, "AbstractCliWanRouter: sending " + cmd);
		write(cmd + "\r");
		String res = read(PROMPT);
		Matcher prompt = PROMPT.matcher(res);
		prompt.find();
		return res.substring(0, prompt.start()).replace("\r", "");
	}

	public void setAddSentinal(boolean addSentinal) {
		m_addSentinal = addSentinal;
	}

	protected void telnetWrite(String cliCmd) throws CfgMgrException {
		write(m_addSentinal ? cliCmd + "\r" : cliCmd);
	}

	protected void telnetRawWrite(String cmd) throws CfgMgrException, IOException {
		OutputStream out = connected().getOutputStream();
		out.write(cmd.getBytes());
		out.flush();
	}

	/**
	 * Reads until one of the patterns is found and returns the text read, line ends removed.
	 */
	protected String telnetRead(Pattern[] termPattern) throws CfgMgrException {
		return read(termPattern).replace("\r", "");
	}

	/**
	 * Reads until one of the patterns is found and returns the text read as it came.
	 */
	protected String telnetRawRead(Pattern[] termPattern) throws CfgMgrException {
		return read(termPattern);
	}

	protected void stackTrace(int level, String text, Throwable e) {
		StringWriter sw = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(sw));
		}
		m_t.trace(level, text + "\n" + sw);
	}

	private TelnetClient connected() throws CfgMgrException {
		if (m_telnet == null) {
			throw new CfgMgrException("AbstractCliWanRouter: not connected to " + m_devid);
		}
		return m_telnet;
	}

	private void write(String text) throws CfgMgrException {
		try {
			telnetRawWrite(text);
		} catch (IOException e) {
			throw new CfgMgrException("AbstractCliWanRouter: writing to " + m_devid + " failed: " + e);
		}
	}

	private String read(Pattern... termPattern) throws CfgMgrException {
		TelnetClient telnet = connected();
		StringBuilder res = new StringBuilder();
		byte[] buf = new byte[4096];
		try {
			while (true) {
				for (Pattern p : termPattern) {
					if (p.matcher(res).find()) {
						return res.toString();
					}
				}
				int n = telnet.getInputStream().read(buf);
				if (n < 0) {
					throw new CfgMgrException("AbstractCliWanRouter: connection to " + m_devid + " lost");
				}
				res.append(new String(buf, 0, n));
			}
		} catch (IOException e) {
			throw new CfgMgrException("AbstractCliWanRouter: reading from " + m_devid + " failed: " + e);
		}
	}
}
