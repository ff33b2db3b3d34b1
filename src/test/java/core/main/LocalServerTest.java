/*
 * Runs LocalServer and LocalClient against each other on fixed loopback ports, each test using its
 * own ports. The tests check that packets reach the handler whose two-byte header matches, that a
 * filter can cancel one packet, that a throwing handler does not stop later packets, that stop
 * refuses a second call, and that packets sent in quick succession all arrive. Recorder serves as
 * the handler on both sides and releases a latch on a client reply, so tests wait on the latch
 * rather than sleeping.
 */
package core.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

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
		// The single-threaded executor keeps handling in arrival order, which the ordered list
		// assertions rely on.
		LocalServer server = new LocalServer(25101, Executors.newSingleThreadExecutor());
		server.addPacketHandler(first);
		server.addPacketHandler(second);
		server.start();
		LocalClient client = new LocalClient(25102, loopback(25101));
		client.addPacketHandler(first);
		client.addPacketHandler(second);
		
		// No handler uses header 9, so this packet must not show up in either recorder's lists.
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
	public void aFilterThatReturnsFalseCancelsThatPacketOnlyAndDroppedOrFailedPacketsGoBackToThePool() throws Exception {
		Recorder recorder = new Recorder(1);
		ExecutorService serverHandlers = Executors.newSingleThreadExecutor();
		ExecutorService clientHandlers = Executors.newSingleThreadExecutor();
		LocalServer server = new LocalServer(25103, serverHandlers);
		server.addPacketHandler(recorder);
		// The filter returns false only for data "drop", so that packet never reaches the handler.
		server.addPacketFilter((localServer, client, packet) -> !new String(packet.getData(), UTF_8).equals("drop"));
		server.start();
		LocalClient client = new LocalClient(25104, loopback(25103), clientHandlers);
		client.addPacketHandler(recorder);
		// The pool count is taken before sending and must come back to the same value once both
		// executors have finished.
		int packetsInUse = Packet.getPool().actives();
		
		client.send(packet(1, "drop"));
		// Here "fail" is echoed by the server but throws on the client before countDown, so only
		// "keep" releases the latch.
		client.send(packet(1, "fail"));
		client.send(packet(1, "keep"));
		assertTrue(recorder.replies.await(5, SECONDS));
		assertEquals(Arrays.asList("fail", "keep"), recorder.onServer);
		assertEquals(Arrays.asList("fail", "keep"), recorder.onClient);
		client.stop();
		server.stop();
		// awaitTermination returns true only if stop shut down the executors that were passed in,
		// and the pool is read only after that.
		assertTrue(serverHandlers.awaitTermination(5, SECONDS) && clientHandlers.awaitTermination(5, SECONDS));
		assertEquals(packetsInUse, Packet.getPool().actives());
	}
	
	@Test
	public void stoppingTwiceOrBeforeStartIsRefused() throws Exception {
		LocalServer server = new LocalServer(25105);
		// Stop before start throws.
		assertThrows(IllegalStateException.class, server::stop);
		server.start();
		server.stop();
		assertThrows(IllegalStateException.class, server::stop);
		
		LocalClient client = new LocalClient(25106, loopback(25105));
		// The client's first stop works without any start call, and the second is refused.
		client.stop();
		assertThrows(IllegalStateException.class, client::stop);
	}
	
	@Test
	public void packetsQueuedWhileABatchIsBeingSentAreSentToo() throws Exception {
		// A plain DatagramSocket receives from both senders, so the test sees exactly the
		// datagrams on the wire.
		DatagramSocket receiver = new DatagramSocket(loopback(25107));
		// A 1 MiB buffer keeps the OS from dropping any of the 300 small datagrams before they are
		// read.
		receiver.setReceiveBufferSize(1 << 20);
		receiver.setSoTimeout(2000);
		LocalClient client = new LocalClient(25108, loopback(25107));
		LocalServer server = new LocalServer(25109);
		server.start();
		Client peer = new Client(InetAddress.getByName("127.0.0.1"), 25107);
		
		assertAllArrive(receiver, client::send);
		// The same check runs for the client's send and then for the server's send to peer.
		assertAllArrive(receiver, packet -> server.send(peer, packet));
		client.stop();
		server.stop();
		receiver.close();
	}
	
	/**
	 * <p>Sends packets a little apart, over several flushes of the sender, and
	 * checks that every one of them reaches <code>receiver</code></p>
	 */
	private static void assertAllArrive(DatagramSocket receiver, Consumer<Packet> send) throws Exception {
		int count = 300;
		for (int i = 0; i < count; i++) {
			send.accept(packet(1, "#" + i));
			// A pause of 100_000 ns is 0.1 ms, so the 300 sends span at least 30 ms.
			LockSupport.parkNanos(100_000);
		}
		Set<String> received = new HashSet<>();
		// One 64-byte buffer is reused and holds the largest datagram, two header bytes plus
		// "#299".
		DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
		try {
			while (received.size() < count) {
				receiver.receive(datagram);
				// The text starts at offset 2 to skip the header, so a 6-byte datagram yields
				// "#299".
				received.add(new String(datagram.getData(), 2, datagram.getLength() - 2, UTF_8));
			}
		} catch (SocketTimeoutException e) {
			// What has not come by now was lost
		}
		// The loop stops after 2 s without a datagram, and because duplicates collapse in the Set,
		// any loss leaves the size under 300.
		assertEquals(count, received.size());
	}
	
	private static InetSocketAddress loopback(int port) {
		return new InetSocketAddress("127.0.0.1", port);
	}
	
	private static Packet packet(int header, String data) throws Exception {
		// The header is always two bytes with a leading zero, for example {0, 1} for header 1.
		return new Packet(new byte[] { 0, (byte) header }, data.getBytes(UTF_8));
	}
	
	/**
	 * <p>Records the data that reaches it on each side; on the server side it
	 * answers with the same packet. Data "fail" makes it throw on both sides</p>
	 */
	private static class Recorder extends PacketHandler {
		
		/**
		 * These are CopyOnWriteArrayLists because handlers add from executor threads while the
		 * test thread reads them.
		 */
		private List<String> onServer = new CopyOnWriteArrayList<>();
		private List<String> onClient = new CopyOnWriteArrayList<>();
		/**
		 * A count of one means the first reply that completes on the client releases the waiting
		 * test.
		 */
		private CountDownLatch replies = new CountDownLatch(1);
		
		public Recorder(int header) {
			super(new byte[] { 0, (byte) header });
		}
		
		@Override
		public void handle(LocalServer service, Client client, Packet packet) {
			this.onServer.add(new String(packet.getData(), UTF_8));
			// The reply is sent before failOn, so even "fail" goes back to the client.
			service.send(client, packet);
			failOn(packet);
		}
		
		@Override
		public void handle(LocalClient service, Packet packet) {
			this.onClient.add(new String(packet.getData(), UTF_8));
			// failOn throws before countDown, so a "fail" reply never releases the latch.
			failOn(packet);
			this.replies.countDown();
		}
		
		private static void failOn(Packet packet) {
			if (new String(packet.getData(), UTF_8).equals("fail")) throw new IllegalStateException("handler failed");
		}
		
	}
	
}
