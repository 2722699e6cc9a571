/*
 * Reports the library's version string followed by its build timestamp in parentheses. The static
 * helper lets other code build the same text without running the command.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.VersionDetails;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.IOException;

/**
 * Prints version details
 *
 *
 */
public class VersionCommand extends ScriptCommandImpl {
	/**
	 * Constructor
	 */
	public VersionCommand() {
		super();
		// Version details need no server, so the command runs before any connection is made.
		setMustBeConnected(false);
	}

	/**	
	 * {@inheritDoc}
	 */
	public String helpMessage() {
		return "version (ver) - displays version details.";
	}

	/**
	 * {@inheritDoc}
	 */
	public CommandResult execute(ScriptEngine engine, ProFTPClientInterface ftp, String cmd, String command)
	throws IOException, FTPException {
		// The null message means the text is returned only as output for display.
		return new CommandResult(null, versionMessage());
	}
	
	public static String versionMessage() {
		StringBuffer message = new StringBuffer(VersionDetails.getVersionString());
		message.append(" (built ").append(VersionDetails.getBuildTimestamp()).append(")");
		return message.toString();
		
	}
}
