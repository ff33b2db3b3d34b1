package core.exceptions;

/**
 * Checked exception for raw data that cannot be split into header and body. Packet.setData(byte[])
 * throws it when fewer than 2 bytes are given.
 */
public class IncorrectPacketException extends Exception {

	/**
	 * Fixed serialization version. Keep it unless the serialized form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Constructs a new <code>IncorrectPacketException</code> with
	 * <code>null</code> as its error message string.</p>
	 */
	public IncorrectPacketException() {
		super();
	}
	
	/**
	 * <p>Constructs an <code>IncorrectPacketException</code>, saving a
	 * reference to the error message string <code>message</code> for later
	 * retrieval by the <code>getMessage</code> method.</p>
	 * 
	 * @param message the detail message
	 */
	public IncorrectPacketException(String message) {
		super(message);
	}
	
	/**
	 * <p>Constructs an <code>IncorrectPacketException</code> with the specified
	 * detail message and cause.</p>
	 * 
	 * @param message the detail message
	 * @param cause the cause
	 */
	public IncorrectPacketException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * <p>Constructs a new <code>IncorrectPacketException</code> with the
	 * specified cause and a detail message of (cause==null ? null :
	 * cause.toString()) (which typically contains the class and detail message
	 * of cause). This constructor is useful for exceptions that are little
	 * more than wrappers for other throwables.</p>
	 * 
	 * @param cause the cause (which is saved for later retrieval by the
	 * Throwable.getCause() method)
	 */
	public IncorrectPacketException(Throwable cause) {
		super(cause);
	}
	
}
