package de.galberex.pb;

import de.galberex.pb.rc.PbRcObject;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcObjectTemplate;
import de.galberex.pb.rc.PbRcReferences;

/**
 * {@code PbExpected} holds either a reference counted value or the exception that prevented it.
 * It owns one reference of its value, dropped when it is released.
 * @param <T>
 *        the value's type.
 */
public final class PbExpected<T extends PbRcObject>
extends PbRcObjectTemplate {
	
	//
	// Constants
	//
	
	/** The sort. */
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance("pb", PbExpected.class);
	
	
	//
	// Fields
	//
	
	/** The value or null. */
	private final T value;
	
	/** The exception or null. */
	private final PbException exception;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates an expected holding the specified value; it takes over the caller's reference.
	 * @param value
	 *        the value.
	 * @return
	 *         the new instance.
	 */
	public static <T extends PbRcObject> PbExpected<T> of(T value) {
		PbArguments.checkNotNull(value, "value");
		return new PbExpected<T>(value, null);
	}
	
	/**
	 * Creates an expected holding the specified exception.
	 * @param exception
	 *        the exception.
	 * @return
	 *         the new instance.
	 */
	public static <T extends PbRcObject> PbExpected<T> ofException(PbException exception) {
		PbArguments.checkNotNull(exception, "exception");
		return new PbExpected<T>(null, exception);
	}
	
	/**
	 * Creates a new instance of {@code PbExpected}.
	 * @param value
	 *        the value or null.
	 * @param exception
	 *        the exception or null.
	 */
	private PbExpected(T value, PbException exception) {
		super(SORT);
		this.value = value;
		this.exception = exception;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if a value is present.
	 * @return
	 *         {@code true} if a value is present; {@code false} if an exception is.
	 */
	public boolean isPresent() {
		checkReleased();
		return value != null;
	}
	
	/**
	 * Returns the value; the caller retains it to keep it beyond this expected.
	 * @return
	 *         the value.
	 * @throws IllegalStateException
	 *         if an exception is held.
	 */
	public T get() {
		if (!isPresent()) {
			throw new IllegalStateException("No value present.", exception);
		}
		return value;
	}
	
	/**
	 * Returns the exception.
	 * @return
	 *         the exception.
	 * @throws IllegalStateException
	 *         if a value is held.
	 */
	public PbException getException() {
		if (isPresent()) {
			throw new IllegalStateException("No exception present.");
		}
		return exception;
	}
	
	
	//
	// Implementation
	//
	
	@Override
	protected void onReleaseImpl() {
		PbRcReferences.cleanupNullable(value);
	}
}
