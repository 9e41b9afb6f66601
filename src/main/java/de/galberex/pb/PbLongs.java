package de.galberex.pb;

/**
 * {@code PbLongs} holds checks on {@code long} values.
 */
public final class PbLongs {
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private PbLongs() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Asserts that the sum of the specified values does not overflow.
	 * @param a
	 *        the first value.
	 * @param aText
	 *        the first value's text.
	 * @param b
	 *        the second value.
	 * @param bText
	 *        the second value's text.
	 * @throws AssertionError
	 *         if the sum overflows.
	 */
	public static void assertAddOk(long a, String aText, long b, String bText) {
		long sum = a + b;
		PbAsserts.assertTrue(((a ^ sum) & (b ^ sum)) >= 0, aText + " + " + bText + " does not overflow");
	}
}
