package com.ibm.de.komle.cm.mime;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * Process-wide map from certificate id to ICCSN. Each entry is stamped with the time it was added,
 * and Hashtable synchronizes single calls.
 */
public class Cache
{
	private static Hashtable<String, Content> cache = new Hashtable<String, Content>();
	
	/**
	 * get ICCSN from Cache 
	 * @param certID
	 * @param duration Valid time for Cache Content in days
	 * @return ICCSN
	 */
	public static String get(byte[] certID, int duration)
	{
		// The key is the array's content text, so equal bytes match, e.g. {1, 2} becomes "[1, 2]".
		// Array identity would never match.
		return get(Arrays.toString(certID), duration);
	}
	
	/**
	 * get ICCSN from Cache 
	 * @param certID
	 * @param duration Valid time for Cache Content in days
	 * @return ICCSN
	 */
	public static String get(String certID, int duration)
	{
		if(certID == null) return null;
		
		Content c = cache.get(certID);
		
		if(c == null) return null;
		if(c.isValid(duration)) return c.getICCSN();
		

		// Expired entries are dropped only here, on lookup.
		cache.remove(certID);
		return null;
	}
	
	/**
	 * add ICCSN to Cache
	 * @param certID
	 * @param iccsn
	 */
	public static void add(byte[] certID, String iccsn)
	{
		add(Arrays.toString(certID), iccsn);
	}
	
	/**
	 * add ICCSN to Cache
	 * @param certID
	 * @param iccsn
	 */
	public static void add(String certID, String iccsn)
	{
		// Re-adding a key replaces the entry and restarts its age. A null certID makes Hashtable
		// throw NullPointerException.
		cache.put(certID, new Content(iccsn));
	}
	
	private static class Content
	{
		private String iccsn = null;
		private Date date = new Date();
		
		public Content(String sn)
		{
			iccsn = sn;
		}
		
		public String getICCSN()
		{
			return iccsn;
		}
		
		public boolean isValid(int duration)
		{
			long d = new Date().getTime() - date.getTime();
			// 86,400,000 ms per day; duration 2 keeps an entry valid up to 172,800,000 ms,
			// inclusive. The long factor avoids int overflow.
			if(d <= duration * 86400000L) return true;
			return false;
		}
	}
}
