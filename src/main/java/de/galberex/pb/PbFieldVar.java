package de.galberex.pb;

/**
 * {@code PbFieldVar} is a derived value that is computed again only after it was marked
 * obsolete. A new instance needs its first update.
 * @param <T>
 *        the value's type.
 */
public final class PbFieldVar<T> {
	
	//
	// Fields
	//
	
	/** The value or null if not yet initialized. */
	private T value;
	
	/** Whether the value must be computed again. */
	private boolean updateNeeded = true;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbFieldVar} that needs an update.
	 * @return
	 *         the new instance.
	 */
	public static <T> PbFieldVar<T> newInstance() {
		return new PbFieldVar<T>();
	}
	
	/**
	 * Creates a new instance of {@code PbFieldVar}.
	 */
	private PbFieldVar() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the value must be computed again.
	 * @return
	 *         {@code true} if an update is needed.
	 */
	public boolean updateNeeded() {
		return updateNeeded;
	}
	
	/**
	 * Checks if a value was ever set.
	 * @return
	 *         {@code true} if initialized.
	 */
	public boolean isInitialized() {
		return value != null;
	}
	
	/**
	 * Returns the value.
	 * @return
	 *         the value.
	 * @throws IllegalStateException
	 *         if no value was ever set.
	 */
	public T getValue() {
		if (value == null) {
			throw new IllegalStateException("The field var is not initialized.");
		}
		return value;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Marks the value as needing an update.
	 */
	public void obsolete() {
		updateNeeded = true;
	}
	
	/**
	 * Stores the computed value and clears the need for an update.
	 * @param newValue
	 *        the value.
	 * @return
	 *         {@code true} if the value was set for the first time or changed.
	 */
	public boolean update(T newValue) {
		PbArguments.checkNotNull(newValue, "newValue");
		updateNeeded = false;
		if (newValue.equals(value)) {
			return false;
		}
		value = newValue;
		return true;
	}
}
