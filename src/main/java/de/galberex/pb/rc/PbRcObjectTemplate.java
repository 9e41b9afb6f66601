package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code PbRcObjectTemplate} holds the reference count of a {@code PbRcObject}. It starts with
 * the creator's reference and runs {@link #onReleaseImpl()} once when the last one is dropped.
 */
public abstract class PbRcObjectTemplate
implements PbRcObject {
	
	//
	// Fields
	//
	
	/** The sort. */
	private final PbRcObjectSort sort;
	
	/** The id within the sort. */
	private final long id;
	
	/** The number of references. */
	private final AtomicInteger references = new AtomicInteger(1);
	
	/** Whether the object is released. */
	private volatile boolean released;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbRcObjectTemplate} with one reference.
	 * @param sort
	 *        the sort.
	 */
	protected PbRcObjectTemplate(PbRcObjectSort sort) {
		super();
		this.sort = PbArguments.checkNotNull(sort, "sort");
		id = sort.nextId();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the id of this object within its sort.
	 * @return
	 *         the id.
	 */
	protected final long getId() {
		return id;
	}
	
	
	//
	// Methods
	//
	
	@Override
	public final void retainReference() {
		int count;
		do {
			count = references.get();
			if (count == 0) {
				throw new IllegalStateException(this + " is released.");
			}
		} while (!references.compareAndSet(count, count + 1));
	}
	
	@Override
	public final void releaseReference() {
		int count = references.decrementAndGet();
		if (count < 0) {
			references.incrementAndGet();
			throw new IllegalStateException(this + " is released.");
		}
		if (count == 0) {
			released = true;
			onReleaseImpl();
		}
	}
	
	/**
	 * Checks that this object is not released.
	 * @throws IllegalStateException
	 *         if this object is released.
	 */
	protected final void checkReleased() {
		if (released) {
			throw new IllegalStateException(this + " is released.");
		}
	}
	
	@Override
	public String toString() {
		return sort + "#" + id;
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Releases what this object holds. Runs once, when the last reference is dropped.
	 */
	protected abstract void onReleaseImpl();
}
