package de.galberex.pb;

/**
 * {@code PbSignalable} is told once when a {@link PbSignal} is asserted.
 */
@FunctionalInterface
public interface PbSignalable {
	
	/**
	 * Signals this signalable.
	 */
	public abstract void signal();
}
