/*
 * Supplies the packet pool with empty Packet instances. Its other hooks do nothing, so a reused
 * packet keeps its old arrays until setData replaces them.
 */
package core.main;

import nf.fr.eraasoft.pool.PoolException;
import nf.fr.eraasoft.pool.PoolableObject;

public class PacketPoolable implements PoolableObject<Packet> {

	@Override
	public void activate(Packet packet) throws PoolException {
		
	}

	@Override
	public void destroy(Packet packet) {
		
	}

	@Override
	public Packet make() throws PoolException {
		return new Packet();
	}

	@Override
	public void passivate(Packet packet) {
		
	}

	@Override
	public boolean validate(Packet packet) {
		return false;
	}

}
