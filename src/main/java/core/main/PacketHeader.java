/*
 * Wraps a header byte array so it can serve as a map key, with a static pool of reusable
 * instances.
 */
package core.main;

import java.util.Arrays;

import nf.fr.eraasoft.pool.PoolSettings;
import nf.fr.eraasoft.pool.impl.ConcurrentLinkedQueuePool;

public class PacketHeader {

	private static ConcurrentLinkedQueuePool<PacketHeader> pool;
	
	private byte[] header;

	static {
		PoolSettings<PacketHeader> settings = new PoolSettings<PacketHeader>(new PacketHeaderPoolable());
		settings.min(10);
		pool = new ConcurrentLinkedQueuePool<PacketHeader>(new PacketHeaderPoolable(), settings);
	}
	
	public static ConcurrentLinkedQueuePool<PacketHeader> getPool() {
		return pool;
	}
	
	public PacketHeader() {
		// Empty constructor
	}
	
	public PacketHeader(byte[] header) {
		this.header = header;
	}
	
	public void setHeader(byte[] header) {
		// Stores the array itself rather than a copy, so later changes to that array alter this
		// key.
		this.header = header;
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof PacketHeader)) return false;
		PacketHeader packetHeader = (PacketHeader) object; 
		// Equality looks only at the first two bytes, while hashCode uses the whole array. They
		// agree because every header given here is exactly two bytes long.
		if (packetHeader.header[0] == this.header[0]
				&& packetHeader.header[1] == this.header[1]) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(header);
	}
	
}
