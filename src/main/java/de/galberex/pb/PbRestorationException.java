package de.galberex.pb;

/**
 * {@code PbRestorationException} tells that an object could not be restored from a store.
 */
public final class PbRestorationException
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
	 * Creates an exception telling that the specified address holds no usable value.
	 * @param address
	 *        the address.
	 * @return
	 *         the new instance.
	 */
	public static PbRestorationException newMissingAddressInstance(PbStoreAddress address) {
		PbArguments.checkNotNull(address, "address");
		return new PbRestorationException("The address is missing: " + address);
	}
	
	/**
	 * Creates a new instance of {@code PbRestorationException}.
	 * @param message
	 *        the message.
	 */
	private PbRestorationException(String message) {
		super(message, null);
	}
}
