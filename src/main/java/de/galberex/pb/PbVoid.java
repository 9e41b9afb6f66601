package de.galberex.pb;

/**
 * {@code PbVoid} is the single value of a result without content.
 */
public final class PbVoid {
	
	//
	// Constants
	//
	
	/** The instance. */
	private static final PbVoid INSTANCE = new PbVoid();
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns the instance of {@code PbVoid}.
	 * @return
	 *         the instance.
	 */
	public static PbVoid getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Creates the instance of {@code PbVoid}.
	 */
	private PbVoid() {
		super();
	}
}
