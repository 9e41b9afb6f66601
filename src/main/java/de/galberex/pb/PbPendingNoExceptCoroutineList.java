package de.galberex.pb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@code PbPendingNoExceptCoroutineList} holds at most a given number of pending coroutines and
 * drives them. It is not thread-safe.
 */
public final class PbPendingNoExceptCoroutineList {
	
	//
	// Fields
	//
	
	/** The maximal number of coroutines. */
	private final int max;
	
	/** The coroutines. */
	private final List<PbNoExceptCoroutine<?>> coroutines = new ArrayList<PbNoExceptCoroutine<?>>();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, empty instance of {@code PbPendingNoExceptCoroutineList}.
	 * @param max
	 *        the maximal number of coroutines.
	 * @return
	 *         the new instance.
	 */
	public static PbPendingNoExceptCoroutineList newInstance(PbIntPositive max) {
		PbArguments.checkNotNull(max, "max");
		return new PbPendingNoExceptCoroutineList(max.intValue());
	}
	
	/**
	 * Creates a new instance of {@code PbPendingNoExceptCoroutineList}.
	 * @param max
	 *        the maximal number of coroutines.
	 */
	private PbPendingNoExceptCoroutineList(int max) {
		super();
		this.max = max;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if another coroutine can be added.
	 * @return
	 *         {@code true} if the list is not full.
	 */
	public boolean canAdd() {
		return coroutines.size() < max;
	}
	
	/**
	 * Checks if the list is empty.
	 * @return
	 *         {@code true} if empty.
	 */
	public boolean isEmpty() {
		return coroutines.isEmpty();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Adds the specified coroutine.
	 * @param coroutine
	 *        the coroutine.
	 * @return
	 *         {@code true} if added; {@code false} if the list is full.
	 */
	public boolean add(PbNoExceptCoroutine<?> coroutine) {
		PbArguments.checkNotNull(coroutine, "coroutine");
		if (!canAdd()) {
			return false;
		}
		return coroutines.add(coroutine);
	}
	
	/**
	 * Processes each pending coroutine; each that has ended is released and removed.
	 */
	public void processAll() {
		for (Iterator<PbNoExceptCoroutine<?>> it = coroutines.iterator(); it.hasNext();) {
			PbNoExceptCoroutine<?> coroutine = it.next();
			if (!coroutine.isEnd()) {
				coroutine.processImpl();
			}
			if (coroutine.isEnd() && coroutine.releaseImpl()) {
				it.remove();
			}
		}
	}
	
	/**
	 * Releases and removes every coroutine now, whether it has ended or not.
	 */
	public void setHalt() {
		for (PbNoExceptCoroutine<?> coroutine : coroutines) {
			coroutine.releaseImpl();
		}
		coroutines.clear();
	}
}
