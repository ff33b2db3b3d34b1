/*
 * Checks Client equality under its static strict flag: by default two clients match only when both
 * address and port agree, while relaxed they match on address alone and their hash codes agree
 * too.
 */
package core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

public class ClientTest {

	/**
	 * The flag is static and shared by every Client, so it is reset after each test.
	 */
	@After
	public void restoreStrictEquals() {
		Client.setStrictEquals(true);
	}
	
	@Test
	public void equalityIsStrictByDefaultAndAddressOnlyWhenRelaxed() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		Client client = new Client(loopback, 4000);
		Client otherPort = new Client(loopback, 4001);
		assertEquals(client, new Client(loopback, 4000));
		assertNotEquals(client, otherPort);
		assertNotEquals(client, new Client(InetAddress.getByName("127.0.0.2"), 4000));
		
		Client.setStrictEquals(false);
		assertEquals(client, otherPort);
		assertEquals(client.hashCode(), otherPort.hashCode());
		assertNotEquals(client, new Client(InetAddress.getByName("127.0.0.2"), 4000));
	}
	
}
