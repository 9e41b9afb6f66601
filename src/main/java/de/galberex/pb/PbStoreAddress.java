package de.galberex.pb;

/**
 * {@code PbStoreAddress} is the name of a value in a {@link PbStore}.
 */
public final class PbStoreAddress {
	
	//
	// Fields
	//
	
	/** The name. */
	private final String name;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbStoreAddress}.
	 * @param name
	 *        the name.
	 * @return
	 *         the new instance.
	 */
	public static PbStoreAddress newInstance(String name) {
		PbArguments.checkNotNull(name, "name");
		return new PbStoreAddress(name);
	}
	
	/**
	 * Creates a new instance of {@code PbStoreAddress}.
	 * @param name
	 *        the name.
	 */
	private PbStoreAddress(String name) {
		super();
		this.name = name;
	}
	
	
	//
	// Methods
	//
	
	@Override
	public String toString() {
		return name;
	}
}
