package core.main;

import core.exceptions.IncorrectHeaderException;
import core.exceptions.IncorrectPacketException;

import java.util.Arrays;

import nf.fr.eraasoft.pool.PoolSettings;
import nf.fr.eraasoft.pool.impl.ConcurrentLinkedQueuePool;

/**
 * 
 * <p>{@code Packet} - a class which implements a packet</p>
 *
 */
public class Packet {

	/**
	 * Shared pool, set up with a minimum of 10 packets. Take a packet with getObj and give it back
	 * with returnObj.
	 */
	private static ConcurrentLinkedQueuePool<Packet> pool;
	
	private byte[] header;
	private byte[] data;
	private byte[] raw;
	
	static {
		PoolSettings<Packet> settings = new PoolSettings<Packet>(new PacketPoolable());
		settings.min(10);
		pool = new ConcurrentLinkedQueuePool<Packet>(new PacketPoolable(), settings);
	}
	
	/**
	 * <p>Constructs empty {@code Packet}</p>
	 */
	public Packet() {
		// Empty constructor
	}
	
	/**
	 * <p>Constructs a new {@code Packet} with specified raw packet data</p>
	 * 
	 * @param raw - raw packet data
	 * @throws IncorrectPacketException
	 */
	public Packet(byte[] raw) throws IncorrectPacketException {
		// Check packet length
		setData(raw);
	}
	
	/**
	 * <p>Constructs a new {@code Packet} with given header and data</p>
	 * 
	 * @param header - packet header (must have length of 2)
	 * @param data - packet data
	 */
	public Packet(byte[] header, byte[] data) throws IncorrectHeaderException {
		// Check header length
		setData(header, data);
	}
	
	/**
	 * <p>Returns default object pool to create or reuse {@code Packet} objects</p>
	 */
	public static ConcurrentLinkedQueuePool<Packet> getPool() {
		return pool;
	}
	
	/**
	 * <p>Returns raw packet data</p>
	 * 
	 * @return raw packet data
	 */
	public byte[] getRaw() {
		// Returns the internal array, not a copy.
		return this.raw;
	}

	/**
	 * <p>Returns packet header</p>
	 * 
	 * @return packet header
	 */
	public byte[] getHeader() {
		return this.header;
	}
	
	/**
	 * <p>Returns packet data</p>
	 * 
	 * @return packet data
	 */
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * <p>Sets new data to a packet from raw packet data</p>
	 * 
	 * @param raw - raw packet data
	 * @throws IncorrectPacketException
	 */
	public void setData(byte[] raw) throws IncorrectPacketException {
		// Layout is 2 header bytes followed by the body. For example, 5 raw bytes give a 2-byte
		// header and a 3-byte body, and exactly 2 bytes give an empty body.
		if (raw.length < 2) throw new IncorrectPacketException("Packet is too short");
		// All three fields are copies, so later changes to the argument do not reach this packet.
		this.raw = Arrays.copyOf(raw, raw.length);
		this.header = Arrays.copyOfRange(raw, 0, 2);
		this.data = Arrays.copyOfRange(raw, 2, raw.length);
	}
	
	/**
	 * <p>Sets new data to a packet</p>
	 * 
	 * @param header - new packet header
	 * @param data - new packet data
	 * @throws IncorrectHeaderException
	 */
	public void setData(byte[] header, byte[] data) throws IncorrectHeaderException {
		// The body may be empty, but the header must be exactly 2 bytes.
		if (header.length != 2) throw new IncorrectHeaderException("Header length has to be exactly 2 bytes");
		this.header = Arrays.copyOf(header, header.length);
		this.data = Arrays.copyOf(data, data.length);
		// raw is the header followed by the body. For example, a 4-byte body gives 6 raw bytes.
		byte[] raw = new byte[2 + data.length];
		System.arraycopy(header, 0, raw, 0, 2);
		System.arraycopy(data, 0, raw, 2, data.length);
		this.raw = raw;
	}
	
}
