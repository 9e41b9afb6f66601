package de.galberex.pb;

/**
 * {@code PbFutureResult} is the result of an operation that ends later.
 * @param <T>
 *        the value's type.
 * @param <E>
 *        the exception's type.
 */
public interface PbFutureResult<T, E extends Exception> {
	
	/**
	 * Checks if the operation has ended.
	 * @return
	 *         {@code true} if ended.
	 */
	public abstract boolean isEnd();
	
	/**
	 * Waits for the end and returns the value.
	 * @return
	 *         the value.
	 * @throws E
	 *         if the operation failed.
	 * @throws InterruptedException
	 *         if interrupted while waiting.
	 */
	public abstract T get() throws E, InterruptedException;
}
