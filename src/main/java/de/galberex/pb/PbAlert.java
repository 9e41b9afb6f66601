package de.galberex.pb;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code PbAlert} is a condition that can be set and unset. Its alertables stay registered until
 * removed and are alerted each time the condition turns from unset to set.
 */
public final class PbAlert {
	
	//
	// Fields
	//
	
	/** Whether the condition is set. */
	private boolean set;
	
	/** The registered alertables. */
	private final Set<PbAlertable> alertables = new LinkedHashSet<PbAlertable>();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, unset instance of {@code PbAlert}.
	 * @return
	 *         the new instance.
	 */
	public static PbAlert newInstance() {
		return new PbAlert();
	}
	
	/**
	 * Creates a new instance of {@code PbAlert}.
	 */
	private PbAlert() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the condition is set.
	 * @return
	 *         {@code true} if set.
	 */
	public synchronized boolean isSet() {
		return set;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Sets the condition, waking the waiters and alerting the alertables if it was unset.
	 */
	public void set() {
		List<PbAlertable> toAlert;
		synchronized (this) {
			if (set) {
				return;
			}
			set = true;
			notifyAll();
			toAlert = new ArrayList<PbAlertable>(alertables);
		}
		for (PbAlertable alertable : toAlert) {
			alertable.alert();
		}
	}
	
	/**
	 * Unsets the condition.
	 */
	public synchronized void unset() {
		set = false;
	}
	
	/**
	 * Waits until the condition is set.
	 * @throws InterruptedException
	 *         if interrupted while waiting.
	 */
	public synchronized void waitSet() throws InterruptedException {
		while (!set) {
			wait();
		}
	}
	
	/**
	 * Adds an alertable; adding it again keeps one.
	 * @param alertable
	 *        the alertable.
	 */
	public synchronized void addAlertable(PbAlertable alertable) {
		alertables.add(PbArguments.checkNotNull(alertable, "alertable"));
	}
	
	/**
	 * Removes an alertable.
	 * @param alertable
	 *        the alertable.
	 */
	public synchronized void removeAlertable(PbAlertable alertable) {
		alertables.remove(PbArguments.checkNotNull(alertable, "alertable"));
	}
}
