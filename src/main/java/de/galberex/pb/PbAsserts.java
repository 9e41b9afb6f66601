package de.galberex.pb;

/**
 * {@code PbAsserts} checks conditions that hold unless the code is wrong.
 */
public final class PbAsserts {
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private PbAsserts() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Asserts that the specified condition is true.
	 * @param condition
	 *        the condition.
	 * @param text
	 *        the condition's text.
	 * @throws AssertionError
	 *         if the condition is false.
	 */
	public static void assertTrue(boolean condition, String text) {
		if (!condition) {
			throw new AssertionError("Assertion failed: " + text);
		}
	}
	
	/**
	 * Asserts that the specified value is not null.
	 * @param value
	 *        the value.
	 * @param text
	 *        the value's text.
	 * @throws AssertionError
	 *         if the value is null.
	 */
	public static void assertNotNull(Object value, String text) {
		assertTrue(value != null, text + " != null");
	}
}
