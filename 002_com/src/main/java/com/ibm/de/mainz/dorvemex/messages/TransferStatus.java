/*
 * Snapshot of a transfer's progress, stamped with its creation time; getParameters derives average
 * speed, remaining time and percent done from the counts for message formatting.
 */
package com.ibm.de.mainz.dorvemex.messages;

import com.ibm.de.mainz.dorvemex.Messages;

public class TransferStatus extends Messages {
	private double currentspeed;
	private long now;
	private long size;
	private long transfered;
	private int slices;
	private int slicesTransfered;
	private int threads;
	private long starttime;

	public TransferStatus(long starttime, long size, long transfered, int slices, int slicesTransferd, int threads, double currentspeed) {
		super("TransferStatus");
		this.starttime = starttime;
		this.size = size;
		this.transfered = transfered;
		this.slices = slices;
		this.slicesTransfered = slicesTransferd;
		this.threads = threads;
		this.currentspeed = currentspeed;
		// This is fixed at construction, so getSpeed averages only up to that moment.
		this.now = System.currentTimeMillis();
	}

	@Override
	public String getMessage() {
		String out = "size: " + size + "  done: " + transfered + "  blocks: " + slices + "  done: " + slicesTransfered + "  threads: " + threads;
		return out;
	}

	public long getSize() {
		return size;
	}

	public long getTransfered() {
		return transfered;
	}

	public int getSlices() {
		return slices;
	}

	public int getSlicesTransfered() {
		return slicesTransfered;
	}

	public int getThreads() {
		return threads;
	}

	public float getSpeed() {
		// With starttime in milliseconds, 5000 bytes after 2000 ms give 2.5 bytes per millisecond.
		return (transfered)/(float)(now-starttime);
	}
	
	public String endTime() {
		// Speeds below 0.01, zero included, give "?" instead of an estimate.
		if (currentspeed < 0.01) {
			return "?";
		}
		
		
		
		// Remaining bytes are divided by currentspeed and then by 1000, so 600000 bytes left at
		// 100 give 6000 and then 6 seconds.
		long rest = (Math.round((size - transfered) / currentspeed) / 1000);
		
		long seconds = rest % 60;
		long minutes = (rest / 60) % 60;
		long hours = (rest) / 3600;
		// Hours do not wrap, so 90000 seconds prints "25:00:00".
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	@Override
	public Object[] getParameters() {
		Object[] params = { new Long(size),
				new Long(transfered),
				new Integer(slices),
				new Integer(slicesTransfered),
				new Integer(threads),
				new Double(getSpeed()),
				endTime(),
				new Double((transfered*100.0)/size),
				new Double(currentspeed)
				};
		return params;
	}

}
