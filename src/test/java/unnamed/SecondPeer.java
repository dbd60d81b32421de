package unnamed;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;
import com.outhink.spin.api.coreapi.WebServer;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;

/**
 * Peer B of RelayTest: a second instance of the core and its web server, in a JVM of its own, with the user.data
 * (and settings) the test gives; bob signs in and has a group holding b.txt. It writes the group's ID to
 * <user.data>/space.id once it serves, and serves until its input closes. Its web server closes connections idle for
 * a second (the program's, after 30 s), so that a test sees A's pooled connection closed by B.
 */
public class SecondPeer {
	public static void main(String[] args) throws Exception {
		new SecurityDialogHelper().loginHostedAccount("bob@localhost", "bob-pw", false);
		Channel group = Channel.createNew("Group of Bob", "on peer B", false, 0, true);
		ChannelFile.createNew(group, Person.getCurrentPerson(), ServletClient.file("b.txt", "bytes on B"));
		WebServer.start();
		((ServerConnector) WebServer.getServer().getConnectors()[0]).setIdleTimeout(1000);
		Files.write(new File(System.getProperty("user.data"), "space.id").toPath(), group.getID().getBytes("ISO-8859-1"));
		System.in.read();
		System.exit(0);
	}
}
