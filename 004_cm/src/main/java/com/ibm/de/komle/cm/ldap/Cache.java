/*
 * Keeps certificate lists in one static map shared by all callers, each entry stamped with its
 * creation time. get returns a list only while its entry is younger than the given number of
 * minutes, and otherwise removes it and returns null, the same as a miss.
 */
package com.ibm.de.komle.cm.ldap;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Cache {
	
	private static Hashtable<String, Content> cache = new Hashtable<String, Content>();

	public static List<byte[]> get(String mailaddress, int duration) {
		Content c = cache.get(mailaddress);
		if (c == null) return null;
		else if (c.isValid(duration)) return c.getCertificate();
		cache.remove(mailaddress);
		return null;
	}
	
	public static void add(String mailaddress, List<byte[]> cert) {
		// A second add under the same key replaces the entry and restarts its age.
		cache.put(mailaddress, new Content(cert));
	}

	private static class Content {
		
		private List<byte[]>cert = null;
		private Date date = new Date();
		
		public Content(List<byte[]>c) {
			cert = c;
		}
		
		public List<byte[]> getCertificate() {
			return cert;
		}
		
		// duration is given in minutes
		public boolean isValid(int duration) {
			long d = new Date().getTime() - date.getTime();
			// Minutes times 60000 gives milliseconds: a duration of 5 allows entries under 300000
			// ms old.
			if (d < duration * 60000) return true;
			else return false;
		}
		
	}
	
}
