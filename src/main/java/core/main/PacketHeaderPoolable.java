/*
 * Supplies the header pool with new, empty PacketHeader instances. Its other hooks do nothing, so
 * a reused header keeps its last bytes until setHeader.
 */
package core.main;

import nf.fr.eraasoft.pool.PoolException;
import nf.fr.eraasoft.pool.PoolableObject;

public class PacketHeaderPoolable implements PoolableObject<PacketHeader> {

	@Override
	public void activate(PacketHeader packetHeader) throws PoolException {
		
	}

	@Override
	public void destroy(PacketHeader packetHeader) {
		
	}

	@Override
	public PacketHeader make() throws PoolException {
		return new PacketHeader();
	}

	@Override
	public void passivate(PacketHeader packetHeader) {
		
	}

	@Override
	public boolean validate(PacketHeader packetHeader) {
		return false;
	}

}
