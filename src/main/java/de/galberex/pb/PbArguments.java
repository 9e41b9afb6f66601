package de.galberex.pb;

/**
 * {@code PbArguments} checks the arguments of public methods.
 */
public final class PbArguments {
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private PbArguments() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Checks that the specified argument is not null.
	 * @param value
	 *        the argument.
	 * @param name
	 *        the argument's name.
	 * @return
	 *         the argument.
	 * @throws NullPointerException
	 *         if the argument is null.
	 */
	public static <T> T checkNotNull(T value, String name) {
		if (value == null) {
			throw new NullPointerException("The argument is null: " + name);
		}
		return value;
	}
}
