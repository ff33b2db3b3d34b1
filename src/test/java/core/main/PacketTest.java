/*
 * Checks that a Packet built from a header and data, or from raw bytes, splits the same way, with
 * the first two bytes as the header. It also checks that raw input shorter than two bytes, or a
 * header that is not two bytes long, is refused.
 */
package core.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import core.exceptions.IncorrectHeaderException;
import core.exceptions.IncorrectPacketException;

import org.junit.Test;

public class PacketTest {

	@Test
	public void headerDataAndRawAgreeWhicheverWayThePacketIsBuilt() throws Exception {
		Packet fromParts = new Packet(new byte[] { 1, 2 }, new byte[] { 3, 4, 5 });
		Packet fromRaw = new Packet(new byte[] { 1, 2, 3, 4, 5 });
		// Both building paths must give the same header, data and raw arrays.
		for (Packet packet : new Packet[] { fromParts, fromRaw }) {
			assertArrayEquals(new byte[] { 1, 2 }, packet.getHeader());
			assertArrayEquals(new byte[] { 3, 4, 5 }, packet.getData());
			assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, packet.getRaw());
		}
	}
	
	@Test
	public void malformedPacketsAreRefused() {
		// One raw byte cannot hold the two-byte header.
		assertThrows(IncorrectPacketException.class, () -> new Packet(new byte[] { 1 }));
		assertThrows(IncorrectHeaderException.class, () -> new Packet(new byte[] { 1, 2, 3 }, new byte[0]));
		// Headers of three bytes and of one byte both fail, while an empty data array is allowed.
		assertThrows(IncorrectHeaderException.class, () -> new Packet(new byte[] { 1 }, new byte[0]));
	}
	
}
