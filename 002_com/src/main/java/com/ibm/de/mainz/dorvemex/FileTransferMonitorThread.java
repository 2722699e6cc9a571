package com.ibm.de.mainz.dorvemex;

public class FileTransferMonitorThread extends Thread {
	
	private FileTransfer parent;
	private int interval;
	private boolean sendInfos;
	
	/**
	 * Creates the new monitor thread.
	 * @param parent	The FileTransfer object that controls this transfer
	 * @param interval	time in seconds after we send a new message to the observers
	 */
	public FileTransferMonitorThread(FileTransfer parent, int interval) {
		super("TransferMonitor");
		this.parent = parent;
		this.interval = interval;
		this.sendInfos = true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			while (sendInfos) {
				// The interval is given in seconds; sleep takes milliseconds.
				sleep(interval*1000);
				//as soon as the abort was initiated, not further messages
				if (sendInfos) {
					parent.sendTransferStatus();
				}
			}
		} catch (InterruptedException e) {
			sendInfos = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	public void interrupt() {
		// The flag is cleared before the interrupt, so a status call that is already running is
		// the last one sent.
		sendInfos = false;
		super.interrupt();
	}
	
	
}
