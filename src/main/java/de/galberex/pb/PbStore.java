package de.galberex.pb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@code PbStore} holds the values of a stored object by address.
 */
public final class PbStore {
	
	//
	// Builder
	//
	
	/**
	 * {@code Builder} collects the values of a {@code PbStore}.
	 */
	public static final class Builder {
		
		/** The values by address name. */
		private final Map<String, Object> values = new LinkedHashMap<String, Object>();
		
		
		/**
		 * Creates a new, empty instance of {@code Builder}.
		 * @return
		 *         the new instance.
		 */
		public static Builder newInstance() {
			return new Builder();
		}
		
		/**
		 * Creates a new instance of {@code Builder}.
		 */
		private Builder() {
			super();
		}
		
		
		/**
		 * Sets an int value.
		 * @param address
		 *        the address.
		 * @param value
		 *        the value.
		 */
		public void setValueInt(PbStoreAddress address, int value) {
			values.put(PbArguments.checkNotNull(address, "address").toString(), value);
		}
		
		/**
		 * Sets a text value.
		 * @param address
		 *        the address.
		 * @param value
		 *        the value.
		 */
		public void setValue(PbStoreAddress address, String value) {
			PbArguments.checkNotNull(value, "value");
			values.put(PbArguments.checkNotNull(address, "address").toString(), value);
		}
		
		/**
		 * Builds the store.
		 * @return
		 *         the store.
		 */
		public PbStore build() {
			return new PbStore(new LinkedHashMap<String, Object>(values));
		}
	}
	
	
	//
	// Fields
	//
	
	/** The values by address name. */
	private final Map<String, Object> values;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbStore}.
	 * @param values
	 *        the values, owned by this store.
	 */
	private PbStore(Map<String, Object> values) {
		super();
		this.values = values;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the int value at the specified address.
	 * @param address
	 *        the address.
	 * @return
	 *         the value.
	 * @throws PbRestorationException
	 *         if the address holds no int value.
	 */
	public int getValueInt(PbStoreAddress address) throws PbRestorationException {
		Object value = values.get(PbArguments.checkNotNull(address, "address").toString());
		if (!(value instanceof Integer)) {
			throw PbRestorationException.newMissingAddressInstance(address);
		}
		return (Integer) value;
	}
	
	/**
	 * Returns the text value at the specified address.
	 * @param address
	 *        the address.
	 * @return
	 *         the value or an absent optional if the address holds no text value.
	 */
	public PbOptional<String> getValue(PbStoreAddress address) {
		Object value = values.get(PbArguments.checkNotNull(address, "address").toString());
		return value instanceof String ? PbOptional.of((String) value) : PbOptional.<String>empty();
	}
	
	
	//
	// Methods
	//
	
	@Override
	public String toString() {
		return values.toString();
	}
}
