package de.galberex.pb;

/**
 * {@code PbAlertable} is told when the condition of a {@link PbAlert} turns true. It is called on
 * the thread that changed the condition, which may hold a monitor, so it only wakes someone.
 */
@FunctionalInterface
public interface PbAlertable {
	
	/**
	 * Alerts this alertable.
	 */
	public abstract void alert();
}
