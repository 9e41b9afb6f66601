package de.galberex.pb;

/**
 * {@code PbHaltException} tells that an operation ended because it was halted.
 */
public final class PbHaltException
extends PbException {
	
	//
	// Constants
	//
	
	/** The serial version. */
	private static final long serialVersionUID = 1L;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbHaltException}.
	 * @return
	 *         the new instance.
	 */
	public static PbHaltException newInstance() {
		return new PbHaltException();
	}
	
	/**
	 * Creates a new instance of {@code PbHaltException}.
	 */
	private PbHaltException() {
		super("Halted.", null);
	}
}
