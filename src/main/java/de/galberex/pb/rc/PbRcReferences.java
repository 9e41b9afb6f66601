package de.galberex.pb.rc;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;

/**
 * {@code PbRcReferences} retains and drops references of {@code PbRcObject}s.
 */
public final class PbRcReferences {
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private PbRcReferences() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Adds a reference to the specified object.
	 * @param object
	 *        the object.
	 * @return
	 *         the object.
	 */
	public static <T extends PbRcObject> T retain(T object) {
		PbArguments.checkNotNull(object, "object").retainReference();
		return object;
	}
	
	/**
	 * Adds a reference to the specified optional's value, if present.
	 * @param object
	 *        the optional object.
	 * @return
	 *         the optional object.
	 */
	public static <T extends PbRcObject> PbOptional<T> retain(PbOptional<T> object) {
		if (PbArguments.checkNotNull(object, "object").isPresent()) {
			object.get().retainReference();
		}
		return object;
	}
	
	/**
	 * Drops a reference of the specified object.
	 * @param object
	 *        the object.
	 */
	public static void cleanup(PbRcObject object) {
		PbArguments.checkNotNull(object, "object").releaseReference();
	}
	
	/**
	 * Drops a reference of the specified optional's value, if present.
	 * @param object
	 *        the optional object.
	 */
	public static void cleanup(PbOptional<? extends PbRcObject> object) {
		if (PbArguments.checkNotNull(object, "object").isPresent()) {
			object.get().releaseReference();
		}
	}
	
	/**
	 * Drops a reference of the specified object, if it is not null.
	 * @param object
	 *        the object or null.
	 */
	public static void cleanupNullable(PbRcObject object) {
		if (object != null) {
			object.releaseReference();
		}
	}
}
