package de.galberex.pb;

/**
 * {@code PbSimpleFutureResult} is a {@code PbFutureResult} ended by a call of {@link #set} or
 * {@link #setException}.
 * @param <T>
 *        the value's type.
 * @param <E>
 *        the exception's type.
 */
public final class PbSimpleFutureResult<T, E extends Exception>
implements PbFutureResult<T, E> {
	
	//
	// Fields
	//
	
	/** The value or null. */
	private T value;
	
	/** The exception or null. */
	private E exception;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, not ended instance of {@code PbSimpleFutureResult}.
	 * @return
	 *         the new instance.
	 */
	public static <T, E extends Exception> PbSimpleFutureResult<T, E> newInstance() {
		return new PbSimpleFutureResult<T, E>();
	}
	
	/**
	 * Creates a new instance of {@code PbSimpleFutureResult}.
	 */
	private PbSimpleFutureResult() {
		super();
	}
	
	
	//
	// Methods
	//
	
	@Override
	public synchronized boolean isEnd() {
		return value != null || exception != null;
	}
	
	@Override
	public synchronized T get() throws E, InterruptedException {
		while (!isEnd()) {
			wait();
		}
		if (exception != null) {
			throw exception;
		}
		return value;
	}
	
	/**
	 * Ends the operation with the specified value.
	 * @param value
	 *        the value.
	 * @throws IllegalStateException
	 *         if already ended.
	 */
	public synchronized void set(T value) {
		PbArguments.checkNotNull(value, "value");
		checkNotEnd();
		this.value = value;
		notifyAll();
	}
	
	/**
	 * Ends the operation with the specified exception.
	 * @param exception
	 *        the exception.
	 * @throws IllegalStateException
	 *         if already ended.
	 */
	public synchronized void setException(E exception) {
		PbArguments.checkNotNull(exception, "exception");
		checkNotEnd();
		this.exception = exception;
		notifyAll();
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Checks that the operation has not ended.
	 */
	private void checkNotEnd() {
		if (isEnd()) {
			throw new IllegalStateException("The result is already set.");
		}
	}
}
