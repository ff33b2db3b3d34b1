package core.exceptions;

/**
 * Checked exception for a packet header of the wrong size. Packet.setData(byte[], byte[]) throws
 * it when the header is not exactly 2 bytes.
 */
public class IncorrectHeaderException extends Exception {

	/**
	 * Fixed serialization version. Keep it unless the serialized form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * <p>Constructs a new <code>IncorrectHeaderException</code> with
	 * <code>null</code> as its error message string.</p>
	 */
	public IncorrectHeaderException() {
		super();
	}
	
	/**
	 * <p>Constructs an <code>IncorrectHeaderException</code>, saving a
	 * reference to the error message string <code>message</code> for later
	 * retrieval by the <code>getMessage</code> method.</p>
	 * 
	 * @param message the detail message
	 */
	public IncorrectHeaderException(String message) {
		super(message);
	}
	
	/**
	 * <p>Constructs an <code>IncorrectHeaderException</code> with the specified
	 * detail message and cause.</p>
	 * 
	 * @param message the detail message
	 * @param cause the cause
	 */
	public IncorrectHeaderException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * <p>Constructs a new <code>IncorrectHeaderException</code> with the specified
	 * cause and a detail message of (cause==null ? null : cause.toString())
	 * (which typically contains the class and detail message of cause). This
	 * constructor is useful for exceptions that are little more than wrappers
	 * for other throwables.</p>
	 * 
	 * @param cause the cause (which is saved for later retrieval by the
	 * Throwable.getCause() method).
	 */
	public IncorrectHeaderException(Throwable cause) {
		super(cause);
	}
	
}
