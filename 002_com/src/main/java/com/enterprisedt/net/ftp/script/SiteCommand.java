package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Implements site commands.
 *
 *
 */
public class SiteCommand extends ScriptCommandImpl {
	/**
	 * Constructor
	 */
	public SiteCommand() {
	}

	/**	
	 * {@inheritDoc}
	 */
	public String helpMessage() {
		return "site - execute a SITE command on the server.";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param cmd  the command name
	 * @param command  the command received from the user
	 * @return a message to display to the user following execution
	 */		
	public CommandResult execute(ScriptEngine engine, ProFTPClientInterface ftp, 
	  String cmd, String command)
	throws IOException, FTPException {
		// SITE exists only in FTP and FTPS, so SFTP is refused before the cast below.
		if (engine.getProtocol().equals(Protocol.SFTP)) {
			String msg = "site not supported for SFTP";
			return new CommandResult(true, msg, msg);
		}
		// Any non-SFTP client is cast to FTPClient. The arguments are sent as given, and cmd is
		// echoed back in the reply.
		boolean result = ((FTPClient)ftp).site(command);
		String msg = cmd + (result ? " succeeded" : " failed");
		return new CommandResult(msg, msg);

	
	}
}
