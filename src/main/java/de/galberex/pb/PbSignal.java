package de.galberex.pb;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code PbSignal} is a latch. Asserting it signals each signalable once; a signalable added
 * afterwards is signalled at once.
 */
public final class PbSignal {
	
	//
	// Fields
	//
	
	/** Whether the signal is asserted. */
	private boolean asserted;
	
	/** The signalables waiting for the signal. */
	private final Set<PbSignalable> signalables = new LinkedHashSet<PbSignalable>();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, unasserted instance of {@code PbSignal}.
	 * @return
	 *         the new instance.
	 */
	public static PbSignal newInstance() {
		return new PbSignal();
	}
	
	/**
	 * Creates a new instance of {@code PbSignal}.
	 */
	private PbSignal() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the signal is asserted.
	 * @return
	 *         {@code true} if asserted.
	 */
	public synchronized boolean isAsserted() {
		return asserted;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Asserts the signal and signals every signalable, if it was not asserted.
	 */
	public void setAsserted() {
		List<PbSignalable> toSignal;
		synchronized (this) {
			if (asserted) {
				return;
			}
			asserted = true;
			toSignal = new ArrayList<PbSignalable>(signalables);
			signalables.clear();
		}
		for (PbSignalable signalable : toSignal) {
			signalable.signal();
		}
	}
	
	/**
	 * Adds a signalable; it is signalled at once if the signal is asserted.
	 * @param signalable
	 *        the signalable.
	 */
	public void addSignalable(PbSignalable signalable) {
		PbArguments.checkNotNull(signalable, "signalable");
		synchronized (this) {
			if (!asserted) {
				signalables.add(signalable);
				return;
			}
		}
		signalable.signal();
	}
	
	/**
	 * Removes a signalable.
	 * @param signalable
	 *        the signalable.
	 */
	public synchronized void removeSignalable(PbSignalable signalable) {
		signalables.remove(PbArguments.checkNotNull(signalable, "signalable"));
	}
}
