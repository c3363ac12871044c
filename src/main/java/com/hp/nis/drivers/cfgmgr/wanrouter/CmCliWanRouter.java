/*
 * Drives a WAN router over a telnet CLI to read and replace its configuration. commit saves the
 * running config with write memory, and getSwConfig commits first and then returns the startup
 * config text unchanged. sendConfig reads a local download file and walks the router's interactive
 * copy tftp startup-config dialog, writing each answer and waiting for the next prompt pattern. It
 * then reboots the router through reload and deletes the local file. The telnet overrides turn
 * base-class exceptions into null reads or silent writes, so the dialog methods check for null to
 * detect failure. setAddSentinal(false) is set before each raw dialog and set back to true on most
 * exits.
 */
package com.hp.nis.drivers.cfgmgr.wanrouter;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliWanRouter;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmCliWanRouter extends AbstractCliWanRouter {

    /**
     * Field initializers run after super() returns, so this reads m_devid as the base constructor
     * left it.
     */
    private String m_username = m_devid.getUsername();

    private String m_password;

    protected static final int MAX_LOOP_COUNT = 40;

    private static final String CLI_CMD_SH_START_CONFIG = "show startup-config";

    protected static final String STR_NOPAGE = "terminal length 480";

    protected static final String STR_CONFIG = "configure terminal";

    protected static final String STR_ENABLE = "enable";

    private static final String STR_WRMEM_CONF = "onfiguration";

    /**
     * Pause before each transfer-progress read and before each delete attempt; five delete
     * attempts at this value give the 50 seconds mentioned below.
     */
    private static final int DOWNLOAD_WAIT_MILLIS = 10000;

    public CmCliWanRouter(DevID devid, TracerIF tracer,
            PropertyDB privateData) throws CfgMgrException {

        super(devid, tracer, privateData);

        // This constructor takes the manager password, while the single-argument constructor uses
        // getPassword.
        m_password = m_devid.getMgrPassword();

        // enable comes first, then a 480-line terminal length so long outputs such as the startup
        // config arrive unpaged.
        m_loginCmds = new String[] { STR_ENABLE, STR_NOPAGE };
    }

    /**
     * Builds a connection with no tracer or private data, as main does.
     */
    public CmCliWanRouter(DevID devid) throws CfgMgrException {
        super(devid, null, null);

        m_password = m_devid.getPassword();

        m_loginCmds = new String[] { STR_ENABLE, STR_NOPAGE };
    }

    public String commit() throws CfgMgrException {
    	return sendCLICommand("write memory");
    }

    public String getSwConfig(DevID devid) throws CfgMgrException {

        // save the running config first so the startup config is current
        commit();

        return parseSwConfig(sendCLICommand(CLI_CMD_SH_START_CONFIG));
    }

    /** returns the response unchanged */
    private String parseSwConfig(String response) throws CfgMgrException {
    	return response;
    }


    /**
     * Returns the result of reload once the router reports Transfer complete, or "Failure:" if a
     * dialog read returns null or the filename prompt is not found; throws if the file cannot be
     * read or deleted.
     */
    public String sendConfig(String fileName, String hostname) throws CfgMgrException {

          File    f           = null;
          String  res         = null;

          m_t.trace(5, "CmCliWanRouter::sendConfig filename="+fileName);

          //get the file into a byte array
          String localFileName = "./data/download/" + fileName;

          byte [] buf = null;
          try
          {
        	  char[] cbuf = null;
        	  f = new File(localFileName);
              // The buffer is sized from the file length in bytes; buf itself only feeds the size
              // trace below.
              cbuf = new char[(int)f.length()];
              FileReader reader = new FileReader(f);
              reader.read(cbuf);
              reader.close();

              buf = new String(cbuf).getBytes();

              m_t.trace(8, "CmCliWanRouter: sendConfig: Decoded config size: " + buf.length);
          }
          catch (FileNotFoundException fnfe) {
            stackTrace(5, "CmCliWanRouter: sendConfig: Error retrieving tftp file: " + localFileName, fnfe);
            throw new CfgMgrException("Error retrieving TFTP'd file: " + fnfe.toString(), 18);
          }
          catch (IOException ioe) {
            stackTrace(5, "CmCliWanRouter: sendConfig: Error reading tftp'd file: " + localFileName, ioe);
            throw new CfgMgrException("Error reading TFTP'd file: " + ioe.toString(), 18);
		  }


        Pattern[] currentPattern = new Pattern[1];
		currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*Address of remote host?");
		// Sentinel handling is turned off for the interactive prompts and restored before each
		// return.
		setAddSentinal(false);
		m_t.trace(5,"CmCliWanRouter::Sending CMD:copy tftp startup-config");
		telnetWrite("copy tftp startup-config"+'\r');
		res = telnetRawRead(currentPattern);
		if (res == null)
		{
			res = "Failure:";
		}
		Matcher matcher =currentPattern[0].matcher(res);
		// A missing remote-host prompt only sets res here; the dialog still continues, and the
		// next read reassigns res.
		if (!matcher.find())
		{
            res = "Failure:";
		}

		m_t.trace(5,"CmCliWanRouter::Sending CMD:hostname");
		// The hostname argument is the answer to the remote-host prompt.
		telnetWrite(hostname + '\r');

		currentPattern = new Pattern[1];
		currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*Source filename?");
		res = telnetRawRead(currentPattern);
		if (res == null)
		{
			res = "Failure:";
			setAddSentinal(true);
			return res;
		}
		matcher =currentPattern[0].matcher(res);
		// Unlike the first prompt, a missing filename prompt ends the method with "Failure:".
		if (!matcher.find())
		{
			res = "Failure:";
			setAddSentinal(true);
			return res;
		}

		m_t.trace(5,"CmCliWanRouter::Sending CMD:filename"+ res + " :: " +  fileName);
		telnetWrite(fileName + '\r');

		// Each pass sleeps 10 seconds, then waits for either transfer message. The loop exits only
		// on Transfer complete, returns on a null read, and keeps polling while reads succeed
		// without it.
		while(true)
		{
			try
			{
				Thread.sleep(DOWNLOAD_WAIT_MILLIS);//Allow extra time to write config
			}
			catch(Exception e){}

			currentPattern = new Pattern[2];
			currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*Initiating TFTP transfer");
			currentPattern[1] = Pattern.compile("[a-zA-z_0-9 ]*Transfer complete");
	        res = telnetRawRead(currentPattern);
	        if (res == null)
	        {
				res = "Failure:";
				setAddSentinal(true);
				return res;
			}

			matcher =currentPattern[1].matcher(res);
			if (matcher.find())
			{
			  break;
			}
		}

        res = "Success:";
		if (res.equals("Success:"))
        {
            // reload runs on every path that reaches here, and its result becomes the return
            // value.
            res  = reload();
        }

		// retry deleting the temporary file until it succeeds or the tries run out
		int tries = 0;
		// Up to five delete attempts, 10 seconds apart. The fifth failure throws code 0 with the
		// sentinel still off.
		while(true)
		{
			try{
	      		Thread.sleep(DOWNLOAD_WAIT_MILLIS);
			}catch(Exception e){}

			if(f.delete()) {
				m_t.trace(5, "END: CmCliWanRouter::sendConfig filename="+fileName);
				setAddSentinal(true);
				return res;
			}

			if (++tries == 5) { //allow a paltry 50 seconds
		      	m_t.trace(5, "Throwing CmCliWanRouter::sendConfig: failed to");
		      	throw new CfgMgrException("CmCliWanRouter::sendConfig: failed to delete temporary decoded file", 0);
			}
		}
    }
	/**
	 * Reboots the router and then deletes f on the same retry schedule as sendConfig; returns
	 * reload's result.
	 */
	public String reloadForSCP(File f) throws CfgMgrException{
        String  res = "";

		setAddSentinal(false);
      	res  = reload();

		// retry deleting the temporary file until it succeeds or the tries run out
		int tries = 0;
		while(true)
		{
			try{
	      		Thread.sleep(DOWNLOAD_WAIT_MILLIS);
			}catch(Exception e){}

			if(f.delete()) {
				setAddSentinal(true);
				return res;
			}

			if (++tries == 5) { //allow a paltry 50 seconds
		      	m_t.trace(5, "Throwing CmCliWanRouter::sendConfig: failed to");
		      	throw new CfgMgrException("CmCliWanRouter::sendConfig: failed to delete temporary decoded file", 0);
			}
		}
	}

	/**
	 * Sends reload, answers n to the save question so the running config does not replace the new
	 * startup config, then confirms the reboot with y. Returns "Failure:" only if the read after
	 * declining is null; otherwise returns "Success:".
	 */
	private String reload() throws CfgMgrException{
		Pattern[] currentPattern;
        String  res = null;
		String  wan_cmd     = "reload";

		m_t.trace(5,"CmCliWanRouter::reload");

			currentPattern = new Pattern[1];
			currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*Save System Configuration?[y/n]");
			m_t.trace(5,"CmCliWanRouter::Sending CMD:::::" + wan_cmd);
			telnetWrite(wan_cmd+'\r');
			res = telnetRawRead(currentPattern);
			if (res == null)
			{
				res = "Failure:";
			}

			Matcher matcher =currentPattern[0].matcher(res);
			// A missing save prompt marks res, but the next read overwrites it, so this does not
			// change the outcome.
			if (!matcher.find())
			{
	            res = "Failure:";
			}

			m_t.trace(5,"CmCliWanRouter::Sending n to don't save:::::" + wan_cmd);
			telnetWrite("n"+'\r');

			currentPattern = new Pattern[1];
			// This pattern can match zero characters, so find succeeds on any non-null read; only
			// a null read fails this step.
			currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*");
			res = telnetRawRead(currentPattern);
			m_t.trace(5,"CmCliWanRouter::After initiate the reboot"+res);
			if (res == null)
			{
				res = "Failure:";
				setAddSentinal(true);
				return res;
			}
			matcher =currentPattern[0].matcher(res);
			if (!matcher.find())
			{
				res = "Failure:";
				setAddSentinal(true);
				return res;
			}


			m_t.trace(5,"CmCliWanRouter::Sending YES for reboot!!!");
			telnetWrite("y"+'\r');
			currentPattern = new Pattern[1];
			currentPattern[0] = Pattern.compile("[a-zA-z_0-9 ]*Connection to host lost.");
			// The dropped connection is expected during reboot, so this read's outcome is only
			// traced and never changes the result.
			res = telnetRawRead(currentPattern);
			m_t.trace(5,"CmCliWanRouter::Rebooting!!!"+res);

			res = "Success:";
        return res;
    }

    public static void main(String[] arg) throws Exception {
        // The router address comes from the cfgmgr.wanrouter.address system property, with a
        // built-in default.
        DevID devId = new DevID(InetAddress.getByName(System.getProperty("cfgmgr.wanrouter.address", "203.0.113.10")), "swan");
        devId.setCliParameters("operator", "operator", "operator", "operator", "operator");
        CmCliWanRouter cli = new CmCliWanRouter(devId);
        cli.login();
        cli.sendConfig("/data/download/tftp51118103532209_cfg", "203.0.113.10");
        cli.logout();
    }

    /*
     * These overrides swallow the exceptions thrown by the base class methods.
     */
	@Override
	protected String telnetRawRead(Pattern[] termPattern) {
		// Callers in this class treat null as a failed or timed-out read; the exception message is
		// not kept.
		String result = null;
            try {
    			result = super.telnetRawRead(termPattern);
    		} catch (CfgMgrException e) {
    			result = null;
    		}
    		return result;
	}

	@Override
	protected String telnetRead(Pattern[] termPattern) {
		String result = null;
        try {
			result = super.telnetRead(termPattern);
		} catch (CfgMgrException e) {
			result = null;
		}
		return result;
	}

	@Override
	protected void telnetWrite(String cliCmd) {
		// A failed write leaves no trace; callers see trouble through the read that follows.
		try {
			super.telnetWrite(cliCmd);
		} catch (Exception e) {
		}
	}

	@Override
	protected void telnetRawWrite(String cmd) {
		try {
			super.telnetRawWrite(cmd);
		} catch (CfgMgrException e) {
		} catch (IOException e) {
		}
	}
}
