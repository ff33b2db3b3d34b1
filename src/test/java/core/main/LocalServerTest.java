package core.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * <p>{@code LocalServer} and {@code LocalClient} talking over 127.0.0.1; a
 * single-threaded server handles packets in the order they arrive</p>
 */
public class LocalServerTest {

	@Test
	public void eachPacketReachesTheHandlerOfItsHeaderAndTheReplyReachesTheClient() throws Exception {
		Recorder first = new Recorder(1);
		Recorder second = new Recorder(2);
		LocalServer server = new LocalServer(25101, Executors.newSingleThreadExecutor());
		server.addPacketHandler(first);
		server.addPacketHandler(second);
		server.start();
		LocalClient client = new LocalClient(25102, loopback(25101));
		client.addPacketHandler(first);
		client.addPacketHandler(second);
		
		client.send(packet(9, "nobody's"));
		client.send(packet(1, "one"));
		client.send(packet(2, "two"));
		assertTrue(first.replies.await(5, SECONDS) && second.replies.await(5, SECONDS));
		assertEquals(Arrays.asList("one"), first.onServer);
		assertEquals(Arrays.asList("one"), first.onClient);
		assertEquals(Arrays.asList("two"), second.onServer);
		assertEquals(Arrays.asList("two"), second.onClient);
		client.stop();
		server.stop();
	}
	
	@Test
	public void aFilterThatReturnsFalseCancelsThatPacketOnly() throws Exception {
		Recorder recorder = new Recorder(1);
		LocalServer server = new LocalServer(25103, Executors.newSingleThreadExecutor());
		server.addPacketHandler(recorder);
		server.addPacketFilter((localServer, client, packet) -> !new String(packet.getData(), UTF_8).equals("drop"));
		server.start();
		LocalClient client = new LocalClient(25104, loopback(25103));
		client.addPacketHandler(recorder);
		
		client.send(packet(1, "drop"));
		client.send(packet(1, "keep"));
		assertTrue(recorder.replies.await(5, SECONDS));
		assertEquals(Arrays.asList("keep"), recorder.onServer);
		client.stop();
		server.stop();
	}
	
	@Test
	public void stoppingTwiceOrBeforeStartIsRefused() throws Exception {
		LocalServer server = new LocalServer(25105);
		assertThrows(IllegalStateException.class, server::stop);
		server.start();
		server.stop();
		assertThrows(IllegalStateException.class, server::stop);
		
		LocalClient client = new LocalClient(25106, loopback(25105));
		client.stop();
		assertThrows(IllegalStateException.class, client::stop);
	}
	
	private static InetSocketAddress loopback(int port) {
		return new InetSocketAddress("127.0.0.1", port);
	}
	
	private static Packet packet(int header, String data) throws Exception {
		return new Packet(new byte[] { 0, (byte) header }, data.getBytes(UTF_8));
	}
	
	/**
	 * <p>Records the data that reaches it on each side; on the server side it
	 * answers with the same packet</p>
	 */
	private static class Recorder extends PacketHandler {
		
		private List<String> onServer = new CopyOnWriteArrayList<>();
		private List<String> onClient = new CopyOnWriteArrayList<>();
		private CountDownLatch replies = new CountDownLatch(1);
		
		public Recorder(int header) {
			super(new byte[] { 0, (byte) header });
		}
		
		@Override
		public void handle(LocalServer service, Client client, Packet packet) {
			this.onServer.add(new String(packet.getData(), UTF_8));
			service.send(client, packet);
		}
		
		@Override
		public void handle(LocalClient service, Packet packet) {
			this.onClient.add(new String(packet.getData(), UTF_8));
			this.replies.countDown();
		}
		
	}
	
}
