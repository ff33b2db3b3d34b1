package core.main;

/**
 * Runs on a handler pool thread for every received packet, before the handler lookup.
 */
public interface PacketFilter {

	/**
	 * <p>Filters <code>packet</code> received from <code>client</code></p>
	 * 
	 * <p>this method must be very fast so that it does not affect performance hard!</p>
	 * 
	 * @param localServer - instance of local server
	 * @param client - client instance
	 * @param packet - packet instance
	 * 
	 * @return true to not cancel packet processing, false to cancel packet processing
	 */
	public boolean filter(LocalServer localServer, Client client, Packet packet);
	
}
