/*
 * Runs a UDP client that is bound to a local port and connected to one server. Incoming datagrams
 * are copied by a receive thread and handed to a thread pool. There each datagram becomes a pooled
 * Packet and goes to the PacketHandler registered for its two-byte header. Outgoing packets are
 * queued by send and written by a separate send thread. The constructor starts everything, and
 * stop tears it down.
 */
package core.main;

import core.exceptions.IncorrectHeaderException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nf.fr.eraasoft.pool.PoolException;

public class LocalClient {

	private static final int MAX_PACKET_LENGTH = 8096;
	
	private InetSocketAddress serverAddress;
	private DatagramSocket clientSocket;
	private ClientRunnable clientRunnable;
	private Thread clientThread;
	private Map<PacketHeader, PacketHandler> packetHandlers = new ConcurrentHashMap<>();
	private ExecutorService packetHandlerThreadPool;
	private CopyOnWriteArrayList<DatagramPacket> packetsToSend = new CopyOnWriteArrayList<>();
	private Thread clientSendThread;
	
	public LocalClient(int port, InetSocketAddress connectTo) throws SocketException {
		this(port, connectTo, Executors.newCachedThreadPool());
	}
	
	public LocalClient(int port, InetSocketAddress connectTo, ExecutorService threadPool) throws SocketException {
		this.clientSocket = new DatagramSocket(port);
		this.packetHandlerThreadPool = threadPool;
		this.clientSocket.setSoTimeout(0);
		this.clientSocket.connect(connectTo);
		this.serverAddress = connectTo;
		this.clientRunnable = new ClientRunnable(this);
		this.clientThread = new Thread(this.clientRunnable);
		// Both threads run before the constructor returns, so a datagram that arrives before its
		// handler is registered finds no handler and is ignored.
		this.clientThread.start();
		this.clientSendThread = new Thread(new PacketSender(this));
		this.clientSendThread.start();
	}
	
	/**
	 * Keys the handler by a pooled PacketHeader wrapping its two header bytes; that wrapper stays
	 * in the map. A later handler with the same two bytes replaces the earlier one.
	 */
	public void addPacketHandler(PacketHandler handler) {
		try {
			PacketHeader header = PacketHeader.getPool().getObj();
			header.setHeader(handler.getHeader());
			this.packetHandlers.put(header, handler);
		} catch (PoolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only queues the datagram; the send thread writes it on its next pass, which comes within
	 * about 30 ms.
	 */
	public void send(Packet packet) {
		byte[] data = packet.getRaw();
		DatagramPacket dp = new DatagramPacket(data, data.length, this.serverAddress.getAddress(), this.serverAddress.getPort());
		this.packetsToSend.add(dp);
	}
	
	public void handle(byte[] data) {
		this.packetHandlerThreadPool.execute(new PacketHandlerRunnable(this, data));
	}
	
	public void stop() {
		// A null thread marks a stopped client, so a second call throws.
		if (this.clientThread == null) throw new IllegalStateException("Client is already stopped");
		this.clientThread = null;
		this.clientSendThread.interrupt();
		// Closing the socket makes the blocked receive throw SocketException, which ends the
		// receive loop.
		this.clientSocket.close();
		// shutdown lets already submitted handler tasks finish, while clear drops packets not yet
		// sent.
		this.packetHandlerThreadPool.shutdown();
		this.packetsToSend.clear();
	}
	
	/**
	 * Wraps the lookup bytes in a borrowed PacketHeader so equality matches the stored keys, then
	 * returns the wrapper to the pool. Returns null when no handler is registered.
	 */
	private PacketHandler findHandler(byte[] header) throws IncorrectHeaderException {
		PacketHeader packetHeader = null;
		try {
			packetHeader = PacketHeader.getPool().getObj();
			packetHeader.setHeader(header);
		} catch (PoolException e) {
			e.printStackTrace();
		}
		PacketHandler ph = this.packetHandlers.get(packetHeader);
		PacketHeader.getPool().returnObj(packetHeader);
		return ph;
	}
	
	private static class ClientRunnable implements Runnable {
		
		private LocalClient localClient;
		private DatagramPacket tempPacket;
		
		public ClientRunnable(LocalClient localClient) {
			this.localClient = localClient;
			this.tempPacket = new DatagramPacket(new byte[MAX_PACKET_LENGTH], MAX_PACKET_LENGTH);
		}
		
		@Override
		public void run() {
			while (true) {
                try {
                	localClient.clientSocket.receive(this.tempPacket);
                	// The next receive reuses the buffer while a handler may still be running, so
                	// only the received length is copied. Datagrams longer than 8096 bytes arrive
                	// truncated.
                	byte[] data = Arrays.copyOf(this.tempPacket.getData(), this.tempPacket.getLength());
                	localClient.handle(data);
                } catch (SocketException se) {
                	// Socket was closed
                	break;
                } catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		}
		
	}
	
	private static class PacketHandlerRunnable implements Runnable {

		private LocalClient localClient;
		private byte[] data;
		
		public PacketHandlerRunnable(LocalClient localClient, byte[] data) {
			this.localClient = localClient;
			this.data = data;
		}
		
		@Override
		public void run() {
			Packet packet = null;
			try {
				packet = Packet.getPool().getObj();
				packet.setData(this.data);
				// A datagram under two bytes makes setData throw; the error is printed and the
				// datagram is dropped.
				PacketHandler packetHandler = this.localClient.findHandler(packet.getHeader());
				if (packetHandler != null) packetHandler.handle(this.localClient, packet);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Packet.getPool().returnObj(packet);
			}
		}
		
	}
	
	private static class PacketSender implements Runnable {
		
		private LocalClient localClient;
		
		public PacketSender(LocalClient localClient) {
			this.localClient = localClient;
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					// Loops over a snapshot of the copy-on-write list, so removing during the loop
					// is allowed, and packets queued meanwhile go out on the next pass.
					for (DatagramPacket dp : this.localClient.packetsToSend) {
						this.localClient.clientSocket.send(dp);
						this.localClient.packetsToSend.remove(dp);
					}
					Thread.sleep(30);
				} catch (InterruptedException ie) {
					break;
				} catch (SocketException se) {
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
