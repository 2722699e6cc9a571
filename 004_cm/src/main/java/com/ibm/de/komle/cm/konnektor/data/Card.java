package com.ibm.de.komle.cm.konnektor.data;

import java.math.BigInteger;
import java.util.Date;

/**<p>
 * Implementation of a data class of card information used by the Konnektor SOAP interface.
 * 
 *
 */

public class Card {

	/**
	 * Every field is public and starts as null; code reading a Card must allow for any field never
	 * having been set.
	 */
	public String handle = null;
	public String holder = null;
	public String type = null;
	public Date expiration = null;
	public String ctid = null;
	public String iccsn = null;
	public Date insert = null;
	public String kvnr = null;
	public BigInteger slotid = null;

	
}
