/*
 * Runs as a timer task that asks an NTP server for its time and publishes how far the local clock
 * is from it, in whole seconds, as text in a shared static field. The constructor takes either
 * "host" or "host:port" and parses it once; a port of -1 means the client library's default NTP
 * port is used. Each run replaces the published value, and any failure sets it to "?".
 */
package com.ibm.de.komle.cm.ntp;

import com.ibm.de.komle.cm.logger.AblaufLogger;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.net.InetAddress;
import java.util.Date;
import java.util.TimerTask;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NTPTask extends TimerTask {
	
	/**
	 * Holds "?" until the first successful run and again after any failed one; because it is
	 * static, every instance writes the same value.
	 */
	public static String difference = "?";

	private InetAddress host = null;
	private int port = -1;
	
	public NTPTask(String ntpAddress) {
		try {
			int p = ntpAddress.indexOf(":");
			if(p == -1) {
				host = InetAddress.getByName(ntpAddress);
			} else {
				host = InetAddress.getByName(ntpAddress.substring(0, p));
				// If the port is not numeric, the exception is logged here and port stays -1,
				// while host may already be resolved.
				port = Integer.parseInt(ntpAddress.substring(p+1));
			}
		} catch(Exception e) {
			FehlerLogger.writeFehlerLogFatal("<init>", "error in initialize NTP service", e);
		}
	}

	@Override
	public void run() {
		AblaufLogger.writeAblaufLog("<init>", "NTP sending request");
		
		NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(10000);
        
        try {
				client.open();

				TimeInfo info = null;
				if(port == -1) {
					info = client.getTime(host);
				} else {
					info = client.getTime(host, port);
				}
				long destTime = info.getMessage().getTransmitTimeStamp().getTime();
				long actTime = (new Date()).getTime();
				// A positive delta means the local clock is ahead of the server's transmit
				// timestamp; the network round-trip delay is not subtracted. For example, 1499 ms
				// becomes 0 below instead of 1, and 2700 ms gives 2 because integer division
				// truncates toward zero.
				long delta = (actTime - destTime);
				// if this delta is within 1.5 seconds round to 0 and not to 1
				if(delta < 1500 && delta > -1500) {
					delta = 0;
				}
				// convert to seconds
				delta = delta / 1000;
				
				difference = Long.toString(delta);
		} catch(Exception e) {
			FehlerLogger.writeFehlerLog("<init>", "error in update NTP service", e);
			difference = "?";
		}
		
		AblaufLogger.writeAblaufLog("<init>", "NTP updated -> " + difference);

        // Runs after both success and failure, because the catch block does not rethrow.
        client.close();
	}
}
