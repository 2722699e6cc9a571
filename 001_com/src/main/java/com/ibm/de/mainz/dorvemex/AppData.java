/*
 * Holds the program's settings in one lazily created instance. getDataFromConfigFile overwrites
 * most fields from the server config, fromCommandLineParser applies the user's switches, and
 * toString writes those same switches back out. validate compares the program version with the
 * server's and caps the thread count, filling the error and warning lists that the getters return.
 * getRsa downloads the public key over FTP on first use and caches it until the next config load
 * clears it. The config load resets threads and transferBlockSize, so command-line values for them
 * survive only if they are applied after it.
 */
package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPInputStream;
import com.ibm.de.mainz.crypto.InvalidKeyException;
import com.ibm.de.mainz.crypto.RsaPubKey;
import com.ibm.de.mainz.dorvemex.messages.ErrorProgramTooOld;
import com.ibm.de.mainz.dorvemex.messages.WarningMaxThreads;
import com.ibm.de.mainz.dorvemex.messages.WarningProgramNotCurrent;
import com.ibm.de.mainz.util.CommandLineParser;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * The program's settings: most come from the server config file (getDataFromConfigFile), a few
 * from the command line or the GUI.
 */
public class AppData {
	private static final String configfile_path = "/config/server.properties";
	private static AppData appData;

	private int programtype;
	private float programversion;
	private float currentGuiVersion;
	private float minGuiVersion;
	/**
	 * 0 means not set; toString writes -threads only when the value is above 0.
	 */
	private int threads = 0;
	private int maxThreads = 10;
	/**
	 * Stored in bytes, but the -bs switch is in KiB: -bs=64 gives 65536 here, and toString turns
	 * 65536 back into -bs=64.
	 */
	private int transferBlockSize = 0;
	private int thread_multiplier = 2;
	private long blocksize_default = 10485760;
	private long blocksize_minimum = 1048576;
	private long blocksize_maximum = -1;
	private int maxSlices = 998;
	private int maxFilesPerTransfer = 50;
	private int sliceMaxRetry = 5;
	private int threadMaxRetry = 3;
	private int connectMaxRetry = 3;
	private int waitConnectRetry = 2;
	private int waitUploadProblem = 2;
	private int notifyIntervall = 1;
	private long deadTransferTimeout = 120;
	private int ftp_server_transfer_timeout = 60;
	private int ftp_server_transfer_timeout_caching_proxy = 300;
	private boolean caching_proxy_fix = false;
	private boolean autoclose = false;
	private String upload_directory = "/upload";
	private String pubKeyFile = "/config/pubkey.pem";
	private RsaPubKey rsa;
	private int aesKeyLength = 128;
	private String projectsValidationRegex;
	private String serverValidationRegex;
	private String servers;
	/**
	 * Each validate call empties and refills both lists, and the getters hand out these same list
	 * objects.
	 */
	private ArrayList<Messages> errors = new ArrayList<Messages>();
	private ArrayList<Messages> warnings = new ArrayList<Messages>();

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AppData getAppData() {
		if (appData == null)
			appData = new AppData();
		return appData;
	}

	/**
	 * @return the path of the server config file on the server
	 */
	public static String getConfigfile_path() {
		return configfile_path;
	}

	public static void configureCommandLineParser(CommandLineParser clp) {
		clp.integerSwitch("threads");
		clp.integerSwitch("bs");
		clp.flagSwitch("autoclose");
		clp.flagSwitch("caching_proxy_fix");
	}

	public void fromCommandLineParser(CommandLineParser clp) {
		// The current value is the fallback, so an absent switch leaves it unchanged.
		setThreads(clp.getValue("threads", threads));
		// Only a -bs that is given changes the block size.
		if (clp.hasValue("bs"))
			setTransferBlockSize(clp.getValue("bs", 1) * 1024);
		setAutoclose(clp.isSet("autoclose", autoclose));
		setCaching_proxy_fix(clp.isSet("caching_proxy_fix", caching_proxy_fix));
	}

	/**
	 * @return the settings that the user may change, one switch a line
	 */
	@Override
	public String toString() {
		// Writes only the settings that differ from their unset state, in the same switch syntax
		// that fromCommandLineParser reads.
		StringWriter out = new StringWriter();
		if (threads > 0)
			out.write("-threads=" + threads + "\n");
		if (transferBlockSize > 0)
			out.write("-bs=" + transferBlockSize / 1024 + "\n");
		if (autoclose)
			out.write("-autoclose\n");
		if (caching_proxy_fix)
			out.write("-caching_proxy_fix\n");
		return out.toString();
	}

	public void getDataFromConfigFile(ServerConfigFile config) {
		// A missing version key reads as 0.0, so validate then reports nothing about versions for
		// any positive program version.
		currentGuiVersion = config.getValue("current_version", 0.0f);
		minGuiVersion = config.getValue("minimum_version", 0.0f);
		// A missing key keeps the previous value; while this is still null, getServerAsArray falls
		// back to the current server.
		servers = config.getValue("servers", servers);
		// Read without a fallback; if this stays null, FtpServer.validate rejects every server
		// once the config is loaded.
		serverValidationRegex = config.getValue("server_regex");
		projectsValidationRegex = config.getValue("projects_regex");
		upload_directory = config.getValue("upload_directory", upload_directory);
		pubKeyFile = config.getValue("pubkey", pubKeyFile);
		// Drops the cached key so that the next getRsa call reads the pubkey file this config
		// names.
		rsa = null;
		aesKeyLength = config.getValue("aes_key_length", aesKeyLength);
		// These two ignore their current values and fall back to 4 and 65536, which replaces any
		// command-line threads or -bs applied earlier.
		threads = config.getValue("threads_default", 4);
		maxThreads = config.getValue("threads_maximum", maxThreads);
		transferBlockSize = config.getValue("transfer_blocksize", 65536);
		thread_multiplier = config.getValue("thread_multiplier", thread_multiplier);
		blocksize_default = config.getValue("blocksize_default", blocksize_default);
		blocksize_minimum = config.getValue("blocksize_minimum", blocksize_minimum);
		blocksize_maximum = config.getValue("blocksize_maximum", blocksize_maximum);
		maxFilesPerTransfer = config.getValue("max_files_per_transfer", maxFilesPerTransfer);
		threadMaxRetry = config.getValue("thread_max_retry", threadMaxRetry);
		connectMaxRetry = config.getValue("connect_max_retry", connectMaxRetry);
		// Clamped to at least one second, so a configured 0 or -5 becomes 1.
		waitConnectRetry = Math.max(1, config.getValue("wait_connect_retry", waitConnectRetry));
		waitUploadProblem = config.getValue("wait_upload_problem", waitUploadProblem);
		notifyIntervall = config.getValue("notify_interval", notifyIntervall);
		deadTransferTimeout = config.getValue("dead_transfer_timeout", deadTransferTimeout);
		ftp_server_transfer_timeout = config.getValue("transfer_timeout", ftp_server_transfer_timeout);
		ftp_server_transfer_timeout_caching_proxy = config.getValue(
				"transfer_timeout_caching_proxy", ftp_server_transfer_timeout_caching_proxy);
	}

	/**
	 * Checks the program version against the server's and the threads against their maximum,
	 * which it then enforces.
	 * 
	 * @return true if no error was found (warnings may be)
	 */
	public boolean validate() {
		errors.clear();
		warnings.clear();
		// Being below the minimum is an error; otherwise being below the current version only
		// warns. With minimum 1.1 and current 1.3, version 1.0 gives an error and 1.2 gives a
		// warning.
		if (programversion < minGuiVersion)
			errors.add(new ErrorProgramTooOld(programversion, currentGuiVersion, minGuiVersion));
		else if (programversion < currentGuiVersion)
			warnings.add(new WarningProgramNotCurrent(programversion, currentGuiVersion));
		// Enforces the cap in place: threads 12 with a maximum of 10 adds a warning and sets
		// threads to 10, so after this call getThreads returns at most the maximum.
		if (threads > maxThreads) {
			warnings.add(new WarningMaxThreads(threads, maxThreads));
			threads = maxThreads;
		}
		// Warnings alone do not make the check fail.
		return errors.isEmpty();
	}

	public ArrayList<Messages> getErrorMessages() {
		return errors;
	}

	public ArrayList<Messages> getWarningMessages() {
		return warnings;
	}

	/**
	 * @return the RSA public key named by the server config, read from the server once
	 */
	public synchronized RsaPubKey getRsa() throws InvalidKeyException {
		// The download happens only while no key is cached; because the method is synchronized,
		// concurrent callers wait for one download instead of each fetching the file.
		if (rsa == null) {
			FtpServer ftpserver = FtpServer.getFtpServer();
			try {
				FTPClient ftp = ftpserver.getFtpClient();
				// pubKeyFile is a path on the FTP server; it is read through a freshly logged-in
				// client and decoded as UTF-8.
				InputStreamReader in = new InputStreamReader(new FTPInputStream(ftp, pubKeyFile), "UTF-8");
				StringWriter pem = new StringWriter();
				char[] buffer = new char[4096];
				int read;
				// Copies until read signals the end of the stream.
				while ((read = in.read(buffer)) > 0)
					pem.write(buffer, 0, read);
				in.close();
				ftpserver.returnFtpClient(ftp);
				// The key is cached only when parsing succeeds, so a bad PEM is fetched again on
				// the next call.
				rsa = new RsaPubKey(pem.toString());
			} catch (InvalidKeyException e) {
				// A parse failure from RsaPubKey passes through unchanged; all other failures are
				// wrapped with the file name.
				throw e;
			} catch (Exception e) {
				throw new InvalidKeyException("can not read " + pubKeyFile, e);
			}
		}
		return rsa;
	}

	/**
	 * @return the servers of the server config, or the current server before it is loaded
	 */
	public String[] getServerAsArray() {
		// Before any config has supplied a server list, the only choice is the server currently
		// set.
		if (servers == null)
			return new String[] { FtpServer.getFtpServer().getServer() };
		// Splits on commas and strips the spaces around them: "a:21 , b" gives "a:21" and "b".
		return servers.split("\\s*,\\s*");
	}

	public int getProgramtype() {
		return programtype;
	}

	public void setProgramtype(int programtype) {
		this.programtype = programtype;
	}

	public float getProgramversion() {
		return programversion;
	}

	public void setProgramversion(float programversion) {
		this.programversion = programversion;
	}

	public float getCurrentGuiVersion() {
		return currentGuiVersion;
	}

	public float getMinGuiVersion() {
		return minGuiVersion;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * @return the block size of the transfer buffers in bytes
	 */
	public int getTransferBlockSize() {
		return transferBlockSize;
	}

	public void setTransferBlockSize(int transferBlockSize) {
		this.transferBlockSize = transferBlockSize;
	}

	public int getThread_multiplier() {
		return thread_multiplier;
	}

	public long getBlocksize_default() {
		return blocksize_default;
	}

	public long getBlocksize_minimum() {
		return blocksize_minimum;
	}

	public long getBlocksize_maximum() {
		return blocksize_maximum;
	}

	public void setBlocksize_maximum(long blocksize_maximum) {
		this.blocksize_maximum = blocksize_maximum;
	}

	/**
	 * Not read from the server config; only setMaxSlices changes it.
	 */
	public int getMaxSlices() {
		return maxSlices;
	}

	public void setMaxSlices(int maxSlices) {
		this.maxSlices = maxSlices;
	}

	public int getMaxFilesPerTransfer() {
		return maxFilesPerTransfer;
	}

	/**
	 * Like maxSlices, this is changed only through its setter.
	 */
	public int getSliceMaxRetry() {
		return sliceMaxRetry;
	}

	public void setSliceMaxRetry(int sliceMaxRetry) {
		this.sliceMaxRetry = sliceMaxRetry;
	}

	public int getThreadMaxRetry() {
		return threadMaxRetry;
	}

	public int getConnectMaxRetry() {
		return connectMaxRetry;
	}

	/**
	 * @return seconds, at least 1
	 */
	public int getWaitConnectRetry() {
		return waitConnectRetry;
	}

	/**
	 * @return seconds
	 */
	public int getWaitUploadProblem() {
		return waitUploadProblem;
	}

	/**
	 * @return seconds between two status messages of a transfer
	 */
	public int getNotifyIntervall() {
		return notifyIntervall;
	}

	/**
	 * @return seconds without progress after which a slice's thread is stopped
	 */
	public long getDeadTransferTimeout() {
		return deadTransferTimeout;
	}

	/**
	 * @return seconds
	 */
	public int getFtp_server_transfer_timeout() {
		return ftp_server_transfer_timeout;
	}

	/**
	 * @return seconds
	 */
	public int getFtp_server_transfer_timeout_caching_proxy() {
		return ftp_server_transfer_timeout_caching_proxy;
	}

	public boolean useCachingProxyFix() {
		return caching_proxy_fix;
	}

	public void setCaching_proxy_fix(boolean caching_proxy_fix) {
		this.caching_proxy_fix = caching_proxy_fix;
	}

	public boolean isAutoclose() {
		return autoclose;
	}

	public void setAutoclose(boolean autoclose) {
		this.autoclose = autoclose;
	}

	public String getUpload_directory() {
		return upload_directory;
	}

	public String getPubKeyFile() {
		return pubKeyFile;
	}

	/**
	 * @return the AES key length in bits
	 */
	public int getAesKeyLength() {
		return aesKeyLength;
	}

	public String getProjectsValidationRegex() {
		return projectsValidationRegex;
	}

	public String getServerValidationRegex() {
		return serverValidationRegex;
	}
}
