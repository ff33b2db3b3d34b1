package core.example;

import core.exceptions.IncorrectHeaderException;
import core.main.Client;
import core.main.LocalClient;
import core.main.LocalServer;
import core.main.Packet;
import core.main.PacketHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nf.fr.eraasoft.pool.PoolSettings;

/**
 * 
 * <p>{@code EchoExample} - sends each command-line argument to a local server
 * on 127.0.0.1 and prints the server's upper-cased replies</p>
 *
 */
public class EchoExample {

	private static final int SERVER_PORT = 25000;
	private static final int CLIENT_PORT = 25001;
	/**
	 * Two-byte header, the only length Packet accepts; both sides route on it to this handler.
	 */
	private static final byte[] ECHO = { 0, 1 };
	
	public static void main(String[] args) throws Exception {
		// Empty arguments are cancelled by the server's filter, so no reply comes for them
		int expected = 0;
		for (String arg : args) {
			if (!arg.isEmpty()) expected++;
		}
		final CountDownLatch replies = new CountDownLatch(expected);
		// One handler serves both sides: the server overload upper-cases and answers, the client
		// overload prints and counts down.
		PacketHandler echo = new PacketHandler(ECHO) {
			
			@Override
			public void handle(LocalServer service, Client client, Packet packet) {
				String text = new String(packet.getData(), StandardCharsets.UTF_8).toUpperCase();
				try {
					service.send(client, new Packet(ECHO, text.getBytes(StandardCharsets.UTF_8)));
				} catch (IncorrectHeaderException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void handle(LocalClient service, Packet packet) {
				System.out.println(new String(packet.getData(), StandardCharsets.UTF_8));
				replies.countDown();
			}
			
		};
		
		LocalServer server = new LocalServer(SERVER_PORT);
		server.addPacketHandler(echo);
		server.addPacketFilter((localServer, client, packet) -> packet.getData().length > 0);
		server.start();
		
		// The client binds its own port, distinct from the server's, because both run on
		// 127.0.0.1.
		LocalClient client = new LocalClient(CLIENT_PORT, new InetSocketAddress("127.0.0.1", SERVER_PORT));
		client.addPacketHandler(echo);
		for (String arg : args) {
			client.send(new Packet(ECHO, arg.getBytes(StandardCharsets.UTF_8)));
		}
		
		// Stopping still runs after a timeout, so missing replies never leave sockets open.
		if (!replies.await(5, TimeUnit.SECONDS)) System.err.println("Timed out waiting for replies");
		client.stop();
		server.stop();
		// The object pools start a controller thread which would keep the JVM alive
		PoolSettings.shutdown();
	}
	
}
