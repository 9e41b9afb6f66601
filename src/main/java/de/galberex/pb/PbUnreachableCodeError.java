package de.galberex.pb;

/**
 * {@code PbUnreachableCodeError} is thrown where the code must never arrive.
 */
public final class PbUnreachableCodeError
extends Error {
	
	//
	// Constants
	//
	
	/** The serial version. */
	private static final long serialVersionUID = 1L;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbUnreachableCodeError}.
	 */
	public PbUnreachableCodeError() {
		super("Unreachable code reached.");
	}
}
