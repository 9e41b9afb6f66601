package de.galberex.pb.rc;

/**
 * {@code PbRcObject} is an object whose references are counted. It is released when its last
 * reference is dropped. Callers use {@link PbRcReferences} rather than these methods.
 */
public interface PbRcObject {
	
	/**
	 * Adds a reference.
	 * @throws IllegalStateException
	 *         if the object is already released.
	 */
	public abstract void retainReference();
	
	/**
	 * Drops a reference. The object is released when it was the last one.
	 * @throws IllegalStateException
	 *         if the object is already released.
	 */
	public abstract void releaseReference();
}
