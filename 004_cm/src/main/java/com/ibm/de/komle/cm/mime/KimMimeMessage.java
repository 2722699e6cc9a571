package com.ibm.de.komle.cm.mime;

import com.ibm.de.komle.cm.logger.MailProtocolLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.Charsets;

/**
 * KimMimeMessage implements the mailparser methods for reading 
 * the mailheader and the body. Furthermore it provides 
 * methods for creating a complete mimemessage.
 *
 */
public class KimMimeMessage
{
	/** Carriage Return Line Feed */
	private static final byte[] CRLF = { (byte) '\r', (byte) '\n' };

	/** default size for one buffer */
	private static final int BYTE_BUFFER_CAPACITY = 1 << 20;//1 MiB
	
	/** maximal number of allowed buffers */
	private static final int MAX_BODY_PARTS = 40;
	
	/** header of a mail as string */
	private String headerString;
	
	/** header of a mail as a mime message */
	private MimeMessage headerMimeMessage;
	
	/** the buffer where the mail was stored in  */
	private ByteBuffer body;
	
	/** indicates whether the content was base64 encoded or not */
	private boolean contentWasBase64Encoded = false;
	
	/** readable stream from a client */
	private final InputStream in;
	
	/**
	 * Constructor for SMTP. Reads header and body from the socket.
	 * 
	 * @param c passes a readable Socketconnection
	 * @param logId is a identifier for logging purpose
	 * @throws IOException
	 * @throws MessagingException
	 */
	public KimMimeMessage(SSLSocket c, String logId) throws IOException, MessagingException
	{
		in = c.getInputStream();
		// Order matters: readHeader consumes the stream up to the blank line, and readBody
		// continues from there to the lone ".".
		readHeader(logId);
		readBody(logId);
	}	
	
	/**
	 * Constructor for POP
	 * 
	 * @param header String representation of mail header
	 * @param body buffer containing mail body
	 * @param contentWasBase64 whether the body was base64 decoded
	 * @throws UnsupportedEncodingException
	 * @throws MessagingException
	 */
	private KimMimeMessage(String header, ByteBuffer body, boolean contentWasBase64)
			throws UnsupportedEncodingException, MessagingException
	{
		this.headerString = header;
		// The header alone is parsed by JavaMail from its UTF-8 bytes. The body stays a separate
		// buffer.
		this.headerMimeMessage = new MimeMessage(Session.getInstance(new Properties()),
												new ByteArrayInputStream(header.getBytes("UTF-8")));
		this.body = body;
		
		in = null;
		
		contentWasBase64Encoded = contentWasBase64;
	}
	
	/**
	 * get method of the header as a mime message object
	 * @return the maiheader as mimemessage object
	 */
	public MimeMessage getHeaderMimeMessage()
	{
		return headerMimeMessage;
	}
	
	/**
	 * get method of header as String
	 * @return String value of the mailheader
	 */
	public String getHeaderString()
	{
		return headerString;
	}
	
	/**
	 * get method of the bytebuffer where the mailbody is stored
	 * @return ByteBuffer for the mailbody
	 */
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public boolean isBase64Decoded()
	{
		return contentWasBase64Encoded;
	}
	
	/**
	 * returns the bytearray representation of the mailcontent
	 * @return
	 */
	public byte[] getBodyBytes()
	{
		// When the buffer spans its whole array, that array is returned uncopied, so writes to it
		// change the body.
		byte[] result = body.array();
		if(body.capacity() != result.length)
		{
			return Arrays.copyOf(result, body.remaining());
		}
		else
		{
			return result;
		}
	}

	/**
	 * checks whether the mailheader contains the XKomleVersion header which indicates a KOMLE KIM protocol mail or not
	 * if the mailheader do not contains the header XKomleVersion method returns false.
	 * @return
	 * @throws MessagingException
	 */
	public boolean isKimMessage() throws MessagingException
	{
		// JavaMail returns null only when the header is absent. Any value, even an empty one,
		// counts as present.
		String[] headerXKomleVersion = this.headerMimeMessage.getHeader("X-KOM-LE-Version");

		if (headerXKomleVersion == null)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * returns a complete mimemesage object of the mail with its header and the complete body 
	 * @return
	 * @throws IOException
	 * @throws MessagingException
	 */
	public MimeMessage getCompleteMimeMessage() throws IOException, MessagingException
	{
		Session session = Session.getInstance(new Properties());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		headerMimeMessage.writeTo(bos);
		
		String transferEncoding = headerMimeMessage.getEncoding();
		
		byte[] bodyArray = getBodyBytes();
		// The body is re-encoded only if parsePopMail decoded it and the header still declares
		// base64. SMTP bodies are written as received.
		if(contentWasBase64Encoded && transferEncoding != null && transferEncoding.toLowerCase().equals("base64"))
		{
			bodyArray = Base64.getMimeEncoder().encode(bodyArray);
		}
		bos.write(bodyArray, 0, bodyArray.length);
		return new MimeMessage(session, new ByteArrayInputStream(bos.toByteArray()));
	}
	
	/**
	 * returns the complete mail with its header and its body as one byte array
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public byte[] getCompleteMimeMessageAsByteArray() throws UnsupportedEncodingException
	{
		byte[] headerArray = headerString.getBytes("UTF-8");
		// Size is header bytes + 2 for CRLF + body.limit(), which assumes body's position is 0.
		int size = headerArray.length + "\r\n".getBytes("UTF-8").length + body.limit();
		byte[] completeOriginalMail = new byte[size];
		ByteBuffer b = ByteBuffer.wrap(completeOriginalMail);
		b.put(headerArray);
		b.put("\r\n".getBytes("UTF-8"));
		// put(body) reads from body's current position and leaves that position at its limit.
		b.put(body);
		return completeOriginalMail;
	}
	
	public void clear()
	{
		// After clear, every accessor returns null or fails on the null fields.
		headerString = null;
		headerMimeMessage = null;
		body = null;
	}
	
	/**
	 * reads the header from CS and store the raw data in this object.
	 * the raw data is stored as String and as MimeMessage object
	 * 
	 * @param logId
	 * @throws IOException
	 * @throws MessagingException
	 */
	private void readHeader(String logId) throws IOException, MessagingException
	{
		byte[] line;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// Header lines end at the first empty line. Each stored line gets its CRLF back, but the
		// blank separator line is not stored.
		line = receiveSmtpContentFromClient(logId);
		
		// read until the header end is reached
		while(line.length != 0)
		{
			bos.write(line);
			bos.write(CRLF);
			line = receiveSmtpContentFromClient(logId);
		}
		
		headerString = new String(bos.toByteArray(), Charsets.UTF_8);
		headerMimeMessage = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bos.toByteArray()));
	}

	/**
	 * read the mailbody line by line from CS and store it into a ByteBuffer  
	 * 
	 * @param logId
	 * @throws IOException
	 */
	private void readBody(String logId) throws IOException
	{
		int totalLength = 0;
		List<ByteBuffer> bodyParts = new ArrayList<>();
		ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_BUFFER_CAPACITY);
		bodyParts.add(byteBuffer);
		// The body ends at a line holding only ".". A leading dot is removed, so ".." becomes ".".
		byte[] line = receiveSmtpContentFromClient(logId);
		
		// read until the body end is reached
		while(line.length != 1 || line[0] != '.')
		{
			// remove the leading dot added by the client for transparency
			if(line.length > 0 && line[0] == '.')
			{
				line = Arrays.copyOfRange(line, 1, line.length);
			}
			
			// limit the number of buffers for one mail
			if(bodyParts.size() == MAX_BODY_PARTS)
			{
				// Caps memory for one mail at MAX_BODY_PARTS buffers of 1 MiB each.
				throw new IOException("too many body parts"); 
			}
			
			// The 2 counts the CRLF re-added after each line.
			totalLength += (line.length + 2); 
			
			// create a new buffer if it is needed
			if(byteBuffer.remaining() < line.length + 2)
			{
				byteBuffer = ByteBuffer.allocate(BYTE_BUFFER_CAPACITY);
				bodyParts.add(byteBuffer);
			}
			
			byteBuffer.put(line);
			byteBuffer.put(CRLF);
			
			line = receiveSmtpContentFromClient(logId);
		}
		
		// Each part is flipped so only its written bytes are copied. Their sum equals totalLength,
		// and the final flip makes body readable from 0.
		body = ByteBuffer.allocate(totalLength);
		for(ByteBuffer i : bodyParts)
		{
			i.flip();
			body.put(i);
		}
		body.flip();
	}

	/**
	 * reads one line terminated by CRLF from the client and returns it without the CRLF
	 * 
	 * @param logId
	 * @return
	 * @throws IOException
	 */
	private byte[] receiveSmtpContentFromClient(String logId) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// States: 0 is normal, 1 is just after CR, 2 is after CRLF. A CR not followed by LF is
		// kept, so "a\rb\r\n" returns "a\rb"; a lone LF stays as data.
		int mode = 0;
		
		while (mode != 2)
		{
			int c = in.read();

			// the client closed the connection before the line was complete
			if (c == -1)
			{
				// A stream ending mid-line raises EOFException, so a truncated mail is never
				// treated as complete.
				throw new EOFException("connection closed by client");
			}

			// when subline CR transmitted, move to next state
			if (c == '\r' && mode == 0)
			{
				mode = 1;
			}
			else
			{
				// this is a end of line after a tranmission of CR
				if (c == '\n' && mode == 1)
				{
					mode = 2;
				}
				// there is a CR which was not corresponding to an LF
				// So we have to write back the CR and the following Characters
				else if (mode == 1)
				{
					bos.write('\r');
					bos.write(c);
					mode = 0;
				}
				else
				{
					// in this case no delimiter was found so it can be a normal
					// character
					bos.write(c);
					mode = 0;
				}
			}
		}
		
		byte[] res = bos.toByteArray();
		
		if(MailProtocolLogger.isLoggerEnabled())
		{
			// new String(res) decodes with the platform default charset, for logging only.
			MailProtocolLogger.writeProtocolLogDetailed("SMTP", logId, "CS -> CM : " + new String(res));
		}
		
		return res;
	}
	
	/**
	 * parses a mail from a POP server and returns a KimMimeMessage object
	 * @param bReader
	 * @param logId
	 * @return
	 * @throws IOException
	 */
	public static KimMimeMessage parsePopMail(BufferedReader bReader, String logId) throws IOException, MessagingException
	{
		// BufferedReader.readLine strips CR, LF or CRLF. Lines are re-terminated with CRLF so
		// header and body have uniform endings.
		int totalLength = 0;
		List<ByteBuffer> bodyParts = new ArrayList<>();
		ByteBuffer byteBuffer = ByteBuffer.allocate(BYTE_BUFFER_CAPACITY);
		bodyParts.add(byteBuffer);
		
		// header lines are collected as text
		StringBuilder header = new StringBuilder();

		String l = receiveMailContentFromServer(bReader, logId);
				
		boolean headerComplete = false;
		
		// The loop stops at the line ".". A missing line raises EOFException in
		// receiveMailContentFromServer.
		while(l.length() != 1 || ! l.equals("."))
		{
			// the first empty line marks the end of the header and belongs to neither part
			if(l.isEmpty() && ! headerComplete)
			{
				headerComplete = true;
				l = receiveMailContentFromServer(bReader, logId);
				continue;
			}

			l = l + "\r\n";
			if(! headerComplete)
			{
				header.append(l);
			}
			else
			{
				// Buffers are sized by UTF-8 byte count, not character count.
				byte[] bodyLine = l.getBytes("UTF-8");
				
				// create a new buffer if it is needed
				if(byteBuffer.remaining() < bodyLine.length)
				{
					byteBuffer = ByteBuffer.allocate(BYTE_BUFFER_CAPACITY);
					bodyParts.add(byteBuffer);
				}

				totalLength += bodyLine.length;			
				byteBuffer.put(bodyLine);	
			}

			l = receiveMailContentFromServer(bReader, logId);
		}
		
		// The array is exactly totalLength long, and after the copies body's position sits at its
		// end.
		byte[] bodyArray = new byte[totalLength];
		ByteBuffer body = ByteBuffer.wrap(bodyArray);
		for(ByteBuffer i : bodyParts)
		{
			i.flip();
			body.put(i);
		}
		
		String finalHeader = header.toString();
		MimeMessage headerMimeMsg = new MimeMessage(Session.getInstance(new Properties()),
												new ByteArrayInputStream(finalHeader.getBytes("UTF-8")));
		String transferEncoding = headerMimeMsg.getEncoding();

		boolean contentWasBase64 = false;
		// if the contentencoding type is base64 we will prepare the bodyarray to
		// create a mime message in getCompleteMimeMessage method 
		if(transferEncoding != null && transferEncoding.toLowerCase().equals("base64"))
		{
			contentWasBase64 = true;
			// The MIME decoder ignores line separators. The decoded array replaces the body.
			bodyArray = Base64.getMimeDecoder().decode(bodyArray);
			body = ByteBuffer.wrap(bodyArray);
			body.limit(bodyArray.length);
			// Position is set to the end to match the non-base64 path, so the flip below yields 0
			// to length in both cases.
			body.position(bodyArray.length);
		}
		body.flip();
		
		return new KimMimeMessage(finalHeader, body, contentWasBase64);
	}
	
	/**
	 * receive mail content by line from pop server
	 * @param bReader
	 * @param logId
	 * @return
	 * @throws IOException
	 */
	private static String receiveMailContentFromServer(BufferedReader bReader, String logId) throws IOException
	{
		 // readLine returns null when the server closes the stream.
		 String s = bReader.readLine();
		 
		 if(MailProtocolLogger.isLoggerEnabled())
		 {
			 MailProtocolLogger.writeProtocolLogDetailed("POP3", logId, " CM <- FD : " + s);
		 }
		 
		 // the server closed the connection before the mail was complete
		 if(s == null)
		 {
			 throw new EOFException("connection closed by server");
		 }
		 
		 // s is never null here, because the check above has already thrown.
		 return s != null ? s : "";
	}

}
