/*
 * Describes a finished transfer from a byte count and a duration in milliseconds, both as readable
 * text and as format parameters.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

import java.text.DecimalFormat;

public class TransferSuccess extends Messages {
	private long size;
	private long duration;
	private static DecimalFormat df;

	public TransferSuccess(long size,long duration) { 
		super("TransferSuccess");
		this.size=size;
		this.duration=duration;
		if(df==null) {
			df = new DecimalFormat("#0.0");
		}
	}
	
	public String getMessage() {
		return "Transfer complete - transfered "+size+" bytes "+" in "+df.format((float)duration/1000)+" ( "+df.format(getSpeed())+" KBytes/sec )";
	}
	
	/**
	 * Gives bytes per millisecond, which equals kilobytes of 1000 bytes per second; a zero
	 * duration gives Infinity, or NaN if size is also zero.
	 */
	public float getSpeed() {
		return (float)size/(float)duration;
	}
	public long getSize() {
		return size;
	}
	public long getDuration() {
		return duration;
	}
	public String getDurationAsString() {
		// Example: 3723500 ms becomes 3723 s, shown as 01:02:03.
		long dur = duration/1000;
		long seconds = dur%60;
		long minutes = (dur/60)%60;
		long hours = dur/3600;		
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	public Object[] getParameters() {
		Object[] parameters = {new Long(size),new Double(getSpeed()),getDurationAsString()};
		return parameters;
	}
}
