// Stand-in for the upload server: an Apache FtpServer on a loopback address serving one folder.
package uploadserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Serves a folder (by default stubs/upload-server/server: config/server.properties, the public
 * key config/pubkey.pem and the folder upload) to anonymous users, who may write.
 * Usage: UploadServer [folder [port [host]]], defaults server 2121 127.0.0.1.
 */
public class UploadServer {

	/**
	 * Starts the server; port 0 takes a free port, which getPort(server) then tells.
	 */
	public static FtpServer start(File root, String host, int port) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		connections.setAnonymousLoginEnabled(true);
		connections.setMaxLogins(100);
		connections.setMaxAnonymousLogins(100);
		serverFactory.setConnectionConfig(connections.createConnectionConfig());

		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(root.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		anonymous.setAuthorities(authorities);
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(anonymous);

		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static int getPort(FtpServer server) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	public static void main(String[] args) throws FtpException {
		File root = new File(args.length > 0 ? args[0] : "stubs/upload-server/server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
		String host = args.length > 2 ? args[2] : "127.0.0.1";
		FtpServer server = start(root, host, port);
		System.out.println("upload server on " + host + ":" + getPort(server) + " serving " + root.getAbsolutePath());
	}
}
