/*
 * Base for handlers bound to one two-byte header, called for server-side or client-side packets. A
 * shorter header is zero-padded, so {5} becomes {5, 0}.
 */
package core.main;

import java.util.Arrays;

public abstract class PacketHandler {

	private byte[] header;
	
	public PacketHandler(byte[] header) {
		this.header = Arrays.copyOf(header, 2);
	}
	
	public byte[] getHeader() {
		return this.header;
	}
	
	public abstract void handle(LocalServer service, Client client, Packet packet);
	
	public abstract void handle(LocalClient service, Packet packet);
	
}
