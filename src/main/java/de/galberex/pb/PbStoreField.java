package de.galberex.pb;

/**
 * {@code PbStoreField} is a field that is stored under an address.
 */
public interface PbStoreField {
	
	/**
	 * Returns the address of this field.
	 * @return
	 *         the address.
	 */
	public abstract PbStoreAddress getAddress();
}
