package de.galberex.pb;

import java.util.NoSuchElementException;

/**
 * {@code PbOptional} holds a value or nothing.
 * @param <T>
 *        the value's type.
 */
public final class PbOptional<T> {
	
	//
	// Constants
	//
	
	/** The empty instance. */
	private static final PbOptional<Object> EMPTY = new PbOptional<Object>(null);
	
	
	//
	// Fields
	//
	
	/** The value or null. */
	private final T value;
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns an optional without value.
	 * @return
	 *         the empty optional.
	 */
	@SuppressWarnings("unchecked")
	public static <T> PbOptional<T> empty() {
		return (PbOptional<T>) EMPTY;
	}
	
	/**
	 * Returns an optional with the specified value.
	 * @param value
	 *        the value.
	 * @return
	 *         the optional.
	 */
	public static <T> PbOptional<T> of(T value) {
		PbArguments.checkNotNull(value, "value");
		return new PbOptional<T>(value);
	}
	
	/**
	 * Creates a new instance of {@code PbOptional}.
	 * @param value
	 *        the value or null.
	 */
	private PbOptional(T value) {
		super();
		this.value = value;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if a value is present.
	 * @return
	 *         {@code true} if a value is present.
	 */
	public boolean isPresent() {
		return value != null;
	}
	
	/**
	 * Returns the value.
	 * @return
	 *         the value.
	 * @throws NoSuchElementException
	 *         if no value is present.
	 */
	public T get() {
		if (value == null) {
			throw new NoSuchElementException("No value present.");
		}
		return value;
	}
	
	/**
	 * Returns the value, or the specified one if no value is present.
	 * @param other
	 *        the value if none is present; may be null.
	 * @return
	 *         the value or the other one.
	 */
	public T orElse(T other) {
		return value != null ? value : other;
	}
	
	/**
	 * Returns the value, or the specified default if no value is present.
	 * @param defaultValue
	 *        the default value.
	 * @return
	 *         the value or the default.
	 */
	public T orDefault(T defaultValue) {
		return orElse(PbArguments.checkNotNull(defaultValue, "defaultValue"));
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Returns the value's text, or the specified text if no value is present.
	 * @param absentText
	 *        the text if no value is present.
	 * @return
	 *         the text.
	 */
	public String toString(String absentText) {
		return value != null ? value.toString() : absentText;
	}
}
