package de.galberex.pb;

/**
 * {@code PbIntPositive} is an {@code int} greater than zero.
 */
public final class PbIntPositive {
	
	//
	// Fields
	//
	
	/** The value. */
	private final int value;
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns the {@code PbIntPositive} of the specified value.
	 * @param value
	 *        the value.
	 * @return
	 *         the instance.
	 * @throws IllegalArgumentException
	 *         if the value is not positive.
	 */
	public static PbIntPositive valueOf(int value) {
		if (value <= 0) {
			throw new IllegalArgumentException("The value is not positive: " + value);
		}
		return new PbIntPositive(value);
	}
	
	/**
	 * Creates a new instance of {@code PbIntPositive}.
	 * @param value
	 *        the value.
	 */
	private PbIntPositive(int value) {
		super();
		this.value = value;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the value.
	 * @return
	 *         the value.
	 */
	public int intValue() {
		return value;
	}
}
