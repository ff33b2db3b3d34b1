/*
 * Represents a remote UDP peer, identified by address and port, so that it can be compared and
 * used as a hash key. A static switch decides whether equality and hashing include the port or
 * only the raw address bytes.
 */
package core.main;

import java.net.InetAddress;
import java.util.Arrays;

public class Client {

	/**
	 * Shared by every instance. Changing it while clients sit in a hash-based collection changes
	 * their hash codes.
	 */
	private static boolean STRICT_EQUALS = true;
	
	private int port;
	private InetAddress address;
	
	public Client(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}
	
	public InetAddress getAddress() {
		return this.address;
	}
	
	public int getPort() {
		return this.port;
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Client)) return false;
		if (object == this) return true;
		
		Client to = (Client) object;
		if (STRICT_EQUALS) {
			if (Arrays.equals(to.address.getAddress(), this.address.getAddress())
					&& this.port == to.port) {
				return true;
			}
			return false;
		} else {
			return Arrays.equals(to.address.getAddress(), this.address.getAddress());
		}
	}
	
	@Override
	public int hashCode() {
		if (STRICT_EQUALS) {
			return Arrays.hashCode(this.address.getAddress()) + this.port;
		} else {
			return Arrays.hashCode(this.address.getAddress());
		}
	}
	
	public static void setStrictEquals(boolean strict) {
		STRICT_EQUALS = strict;
	}
	
}
