package de.galberex.pb;

/**
 * {@code PbException} is the checked exception of the framework.
 */
public class PbException
extends Exception {
	
	//
	// Constants
	//
	
	/** The serial version. */
	private static final long serialVersionUID = 1L;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbException}.
	 * @param message
	 *        the message.
	 * @return
	 *         the new instance.
	 */
	public static PbException newInstance(String message) {
		PbArguments.checkNotNull(message, "message");
		return new PbException(message, null);
	}
	
	/**
	 * Creates a new instance of {@code PbException}.
	 * @param message
	 *        the message.
	 * @param cause
	 *        the cause.
	 * @return
	 *         the new instance.
	 */
	public static PbException newInstance(String message, Throwable cause) {
		PbArguments.checkNotNull(message, "message");
		PbArguments.checkNotNull(cause, "cause");
		return new PbException(message, cause);
	}
	
	/**
	 * Creates a new instance of {@code PbException}.
	 * @param message
	 *        the message.
	 * @param cause
	 *        the cause or null.
	 */
	protected PbException(String message, Throwable cause) {
		super(message, cause);
	}
}
