package de.galberex.pb;

/**
 * {@code PbStoreOptions} are the options of storing an object into a {@link PbStore}.
 */
public final class PbStoreOptions {
	
	//
	// Constants
	//
	
	/** The options for a store that is turned into text. */
	public static final PbStoreOptions TO_STRING_INSTANCE = new PbStoreOptions();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbStoreOptions}.
	 */
	private PbStoreOptions() {
		super();
	}
}
