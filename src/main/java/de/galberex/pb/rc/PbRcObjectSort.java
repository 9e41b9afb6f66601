package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;

import java.util.concurrent.atomic.AtomicLong;

/**
 * {@code PbRcObjectSort} names a sort of reference counted objects and numbers its instances.
 */
public final class PbRcObjectSort {
	
	//
	// Fields
	//
	
	/** The module the sort belongs to. */
	private final Object module;
	
	/** The class of the sort. */
	private final Class<?> clazz;
	
	/** The last id given. */
	private final AtomicLong lastId = new AtomicLong();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code PbRcObjectSort}.
	 * @param module
	 *        the module the sort belongs to.
	 * @param clazz
	 *        the class of the sort.
	 * @return
	 *         the new instance.
	 */
	public static PbRcObjectSort newInstance(Object module, Class<?> clazz) {
		PbArguments.checkNotNull(module, "module");
		PbArguments.checkNotNull(clazz, "clazz");
		return new PbRcObjectSort(module, clazz);
	}
	
	/**
	 * Creates a new instance of {@code PbRcObjectSort}.
	 * @param module
	 *        the module.
	 * @param clazz
	 *        the class.
	 */
	private PbRcObjectSort(Object module, Class<?> clazz) {
		super();
		this.module = module;
		this.clazz = clazz;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Returns the next instance id of this sort.
	 * @return
	 *         the id.
	 */
	long nextId() {
		return lastId.incrementAndGet();
	}
	
	@Override
	public String toString() {
		return module + ":" + clazz.getSimpleName();
	}
}
