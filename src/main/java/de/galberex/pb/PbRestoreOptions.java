package de.galberex.pb;

/**
 * {@code PbRestoreOptions} are the options of restoring an object from a {@link PbStore}.
 */
public final class PbRestoreOptions {
	
	//
	// Constants
	//
	
	/** The default options. */
	public static final PbRestoreOptions DEFAULT_INSTANCE = new PbRestoreOptions();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbRestoreOptions}.
	 */
	private PbRestoreOptions() {
		super();
	}
}
