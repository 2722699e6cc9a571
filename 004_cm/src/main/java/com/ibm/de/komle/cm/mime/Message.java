/*
 * A MimeMessage whose overridden updateMessageID does nothing, so saving it keeps the parsed
 * Message-ID header.
 */
package com.ibm.de.komle.cm.mime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class Message extends MimeMessage
{

	public Message(Session sess, InputStream is) throws MessagingException
	{
		super(sess, is);
	}

	// keeps the existing Message-ID
	@Override
	protected void updateMessageID() throws MessagingException
	{
		
	}

}
