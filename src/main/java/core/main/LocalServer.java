/*
 * Runs a UDP server on a local port that accepts datagrams from any sender and wraps each sender
 * as a Client. On a handler thread pool, each datagram becomes a pooled Packet. That packet passes
 * through the registered filters in order and then goes to the PacketHandler for its two-byte
 * header. Replies are queued by send and written by a send thread. The constructor only binds the
 * socket; start launches the receive and send threads, and stop ends them.
 */
package core.main;

import core.exceptions.IncorrectHeaderException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nf.fr.eraasoft.pool.PoolException;

public class LocalServer {

	private static final int MAX_PACKET_LENGTH = 8096;
	
	private DatagramSocket serverSocket;
	private ServerRunnable serverRunnable;
	private Thread serverThread;
	private Map<PacketHeader, PacketHandler> packetHandlers = new ConcurrentHashMap<>();
	private List<PacketFilter> packetFilters = new CopyOnWriteArrayList<>();
	private ExecutorService packetHandlerThreadPool;
	private CopyOnWriteArrayList<DatagramPacket> packetsToSend = new CopyOnWriteArrayList<>();
	private Thread serverSendThread;
	
	public LocalServer(int port) throws SocketException {
		this(port, Executors.newCachedThreadPool());
	}
	
	/**
	 * The socket is bound here, but nothing is received until start is called.
	 */
	public LocalServer(int port, ExecutorService threadPool) throws SocketException {
		this.serverSocket = new DatagramSocket(port);
		this.packetHandlerThreadPool = threadPool;
		this.serverSocket.setSoTimeout(0);
	}
	
	public void addPacketHandler(PacketHandler handler) {
		try {
			PacketHeader header = PacketHeader.getPool().getObj();
			header.setHeader(handler.getHeader());
			// A later handler with the same two header bytes replaces the earlier one. The wrapper
			// key is kept in the map rather than returned to the pool.
			this.packetHandlers.put(header, handler);
		} catch (PoolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filters run in the order they were added, on pool threads, for every packet before the
	 * handler lookup.
	 */
	public void addPacketFilter(PacketFilter pf) {
		this.packetFilters.add(pf);
	}
	
	/**
	 * Queues a datagram addressed to the client's address and port; the send thread writes it
	 * within about 30 ms.
	 */
	public void send(Client client, Packet packet) {
		byte[] data = packet.getRaw();
		DatagramPacket dp = new DatagramPacket(data, data.length, client.getAddress(), client.getPort());
		this.packetsToSend.add(dp);
	}
	
	public void handle(Client client, byte[] data) {
		this.packetHandlerThreadPool.execute(new PacketHandlerRunnable(this, client, data));
	}
	
	public void start() {
		this.serverRunnable = new ServerRunnable(this);
		this.serverThread = new Thread(this.serverRunnable);
		this.serverThread.start();
		this.serverSendThread = new Thread(new PacketSender(this));
		this.serverSendThread.start();
	}
	
	public void stop() {
		// serverThread is null before start and after stop, so stopping first or twice throws.
		if (this.serverThread == null) throw new IllegalStateException("Server is not running or already stopped");
		this.serverThread = null;
		this.serverSendThread.interrupt();
		// Closing the socket makes the blocked receive, or a send in progress, throw
		// SocketException, which ends that loop.
		this.serverSocket.close();
		// Already submitted handler tasks still run, and unsent datagrams are discarded.
		this.packetHandlerThreadPool.shutdown();
		this.packetsToSend.clear();
	}
	
	/**
	 * Wraps the lookup bytes in a borrowed PacketHeader so equality matches the stored keys, then
	 * returns the wrapper to the pool. Returns null if no handler matches.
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
	
	private static class ServerRunnable implements Runnable {
		
		private LocalServer localServer;
		private DatagramPacket tempPacket;
		
		public ServerRunnable(LocalServer localServer) {
			this.localServer = localServer;
			this.tempPacket = new DatagramPacket(new byte[MAX_PACKET_LENGTH], MAX_PACKET_LENGTH);
		}
		
		@Override
		public void run() {
			while (true) {
                try {
                	this.localServer.serverSocket.receive(this.tempPacket);
                	// Copies only the received length because the next receive reuses the buffer.
                	// Datagrams over 8096 bytes arrive truncated.
                	byte[] data = Arrays.copyOf(this.tempPacket.getData(), this.tempPacket.getLength());
                	// A new Client is built for each datagram. Two built from the same address and
                	// port compare equal.
                	Client client = new Client(this.tempPacket.getAddress(), this.tempPacket.getPort());
                	this.localServer.handle(client, data);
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

		private LocalServer localServer;
		private Client client;
		private byte[] data;
		
		public PacketHandlerRunnable(LocalServer localServer, Client client, byte[] data) {
			this.localServer = localServer;
			this.client = client;
			this.data = data;
		}
		
		@Override
		public void run() {
			Packet packet = null;
			try {
				packet = Packet.getPool().getObj();
				packet.setData(this.data);
				for (PacketFilter pf : this.localServer.packetFilters) {
					// The first filter that returns false drops the packet, and the finally block
					// still returns it to the pool.
					if (!pf.filter(this.localServer, this.client, packet)) {
						return;
					}
				}
				PacketHandler packetHandler = this.localServer.findHandler(packet.getHeader());
				if (packetHandler != null) packetHandler.handle(this.localServer, this.client, packet);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Packet.getPool().returnObj(packet);
			}
		}
		
	}
	
	private static class PacketSender implements Runnable {
		
		private LocalServer localServer;
		
		public PacketSender(LocalServer localServer) {
			this.localServer = localServer;
		}
		
		@Override
		public void run() {
			while (true) {
				try {
					// Loops over a snapshot, so removing during the loop is allowed, and packets
					// queued meanwhile are sent after the 30 ms sleep.
					for (DatagramPacket dp : this.localServer.packetsToSend) {
						this.localServer.serverSocket.send(dp);
						this.localServer.packetsToSend.remove(dp);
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
