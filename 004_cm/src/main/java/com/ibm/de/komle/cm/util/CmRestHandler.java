/*
 * Runs a small management HTTP server on the port from Konfiguration, through which a caller can
 * stop the process or ask whether the SMTP and POP3 ports are bound. start binds the JDK
 * HttpServer and registers a separate handler instance for each path. Each handler accepts only
 * GET and dispatches on the exact request path. The status check tries to bind each mail port
 * itself, so its answer reflects any process holding the port.
 */
package com.ibm.de.komle.cm.util;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class CmRestHandler {
	
	private int commandPort;
	
	public CmRestHandler() {
		commandPort = Konfiguration.getMgmtPort();
	}
	
	public void start () throws IOException {
		
		// A backlog of 0 leaves the queue length to the system default. The create call throws an
		// IOException if the management port is already taken.
		HttpServer server = HttpServer.create(new InetSocketAddress(this.commandPort), 0);
        // Contexts match by path prefix, so a request such as /stop/now reaches MyHandler but
        // falls into the default branch of the switch.
        server.createContext("/stop", new MyHandler());
        server.createContext("/status", new MyHandler());
        server.setExecutor(null); // creates a default executor
        server.start();
        
        FehlerLogger.writeFehlerLogInfo(null, "REST handler started, wating for requests on port " + this.commandPort);
	}
	
    static class MyHandler implements HttpHandler {
    	
    	public void handle(HttpExchange httpExchange) {
	    	
    		try {
		    	if ("GET".equals(httpExchange.getRequestMethod())) {
		    		
		    		String command = httpExchange.getRequestURI().getPath();
			    	
		    		FehlerLogger.writeFehlerLogInfo(null, "received command '" + command + "'");
			    	
			    	OutputStream output = httpExchange.getResponseBody();
			    	
			    	String responseText = "";
			    	
			    	switch (command) {
			    	
			    		case "/stop":
			    			// Only loopback callers may stop the process. Others get a 403 with no
			    			// body, which the length -1 signals.
			    			if (!httpExchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
			    				FehlerLogger.writeFehlerLog(null, "stop command not allowed from " + httpExchange.getRemoteAddress());
			    				httpExchange.sendResponseHeaders(403, -1);
			    				break;
			    			}
			    			responseText = "OK";
			    	        httpExchange.sendResponseHeaders(200, responseText.getBytes().length);
			    	        output.write(responseText.getBytes());
			    	        // The flush pushes OK to the client before System.exit ends the JVM,
			    	        // because the exchange is not closed on this path.
			    	        output.flush();
			    			
			    			FehlerLogger.writeFehlerLogFatal(null, "Returned 'OK', terminate now!");
			    			
			    			System.exit(0);
			    			
			    			break;

			    		case "/status":
			    			
			    			boolean statusSMTP = isPortIsUse (Konfiguration.getSMTPPort());
			    			boolean statusPOP3 = isPortIsUse(Konfiguration.getPOP3Port());
			    			
			    			boolean status = (statusPOP3 && statusSMTP);
			    			
			    			if (status) {
			    				responseText = "OK";
			    			}
			    			else {
				    			// If both ports are free, SMTP is reported, so NOK-POP3 means SMTP
				    			// is bound and POP3 is not.
				    			if (!statusSMTP) {
				    				responseText = "NOK-SMTP";
				    			}
				    			else {
				    				responseText = "NOK-POP3";
				    			}
			    			}
			    			
			    	        httpExchange.sendResponseHeaders(200, responseText.getBytes().length);
			    	        output.write(responseText.getBytes());
			    	        output.flush();
			    	        
			    	        FehlerLogger.writeFehlerLogInfo(null, "Returned '" + responseText + "'");
			    	        
			    	        break;
			    	        
			    		// Unknown paths are logged, and the exchange is closed without sending
			    		// response headers.
			    		default:
			    			
			    			FehlerLogger.writeFehlerLog(null, "unkonwn command: '" + command + "', do nothing.");
			    			break;
			    	}
		    	}
		    	else {
		    		
		    		FehlerLogger.writeFehlerLog(null, "method not allowed: " + httpExchange.getRequestMethod());
		    		httpExchange.sendResponseHeaders(405, -1);
		    	}
		    	
	    		httpExchange.close();
    		}
    		catch (Exception e) {
    			FehlerLogger.writeFehlerLog(null, "exception in handling REST command: ", e);
    		}
        }
    	
        /**
         * Opens and at once closes a server socket on the port, on all local addresses. The
         * BindException catch must come before IOException, its superclass. Other I/O errors are
         * logged and count as not in use.
         */
        private boolean isPortIsUse (int port) {
        	
        	boolean result = false;
        	
        	FehlerLogger.writeFehlerLogDetailed(null, "checking port " + port);
            
        	try {
        		ServerSocket serverSocket = new ServerSocket(port);
        		serverSocket.close();
            }
        	catch(BindException e) {
        		
        		result = true;
        		FehlerLogger.writeFehlerLogDetailed(null, "result: " + result);
        		return true;
        	}
        	catch(IOException e) { 
        		
        		FehlerLogger.writeFehlerLog(null, "error in port check: " + e.getMessage());
        	}
        	
       		result = false;
        	
        	FehlerLogger.writeFehlerLogDetailed(null, "result: " + result);
        	
        	return false;
        }
    }
}
