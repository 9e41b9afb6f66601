package de.galberex.pb;

/**
 * {@code PbNoExceptCoroutine} is a step-wise operation that ends with a result or a halt and
 * throws nothing. It is driven by a {@link PbPendingNoExceptCoroutineList}.
 * @param <T>
 *        the result's type.
 */
public abstract class PbNoExceptCoroutine<T> {
	
	//
	// Fields
	//
	
	/** Whether the coroutine has ended. */
	private boolean end;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, pending instance of {@code PbNoExceptCoroutine}.
	 */
	protected PbNoExceptCoroutine() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the coroutine has ended.
	 * @return
	 *         {@code true} if ended.
	 */
	final boolean isEnd() {
		return end;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Ends the coroutine with the specified result.
	 * @param result
	 *        the result.
	 */
	protected final void setResult(T result) {
		PbArguments.checkNotNull(result, "result");
		end = true;
	}
	
	/**
	 * Ends the coroutine because it was halted.
	 */
	protected final void setHaltException() {
		end = true;
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Takes the next step. Ends the coroutine through {@link #setResult} or
	 * {@link #setHaltException}, or leaves it pending.
	 */
	protected abstract void processImpl();
	
	/**
	 * Releases the coroutine once it has ended or is halted.
	 * @return
	 *         {@code true} if it may be removed now.
	 */
	protected abstract boolean releaseImpl();
}
