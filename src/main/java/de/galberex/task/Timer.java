package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcObjectTemplate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@code Timer} schedules its task when it fires. Releasing it cancels it.
 */
public final class Timer
extends PbRcObjectTemplate {
	
	//
	// Constants
	//
	
	/** The sort. */
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance("task", Timer.class);
	
	/** The shared scheduler. */
	private static final ScheduledExecutorService SCHEDULER =
			Executors.newSingleThreadScheduledExecutor(Task::newDaemonThread);
	
	
	//
	// Fields
	//
	
	/** The task to schedule. */
	private final Task fixTask;
	
	/** The pending firing or null. Guarded by this. */
	private ScheduledFuture<?> intFuture;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, unscheduled instance of {@code Timer}.
	 * @param task
	 *        the task to schedule.
	 * @return
	 *         the new instance.
	 */
	static Timer newInstance(Task task) {
		return new Timer(task);
	}
	
	/**
	 * Creates a new instance of {@code Timer}.
	 * @param task
	 *        the task to schedule.
	 */
	private Timer(Task task) {
		super(SORT);
		fixTask = task;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the timer is scheduled and has not fired yet.
	 * @return
	 *         {@code true} if scheduled.
	 */
	public synchronized boolean isScheduled() {
		return intFuture != null;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Schedules the timer to fire after the specified delay, replacing an earlier schedule.
	 * @param delay
	 *        the delay.
	 * @param unit
	 *        the delay's unit.
	 */
	public synchronized void schedule(long delay, TimeUnit unit) {
		PbArguments.checkNotNull(unit, "unit");
		checkReleased();
		unschedule();
		ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
		future[0] = SCHEDULER.schedule(() -> fire(future), delay, unit);
		intFuture = future[0];
	}
	
	/**
	 * Cancels the timer, if scheduled.
	 */
	public synchronized void unschedule() {
		if (intFuture != null) {
			intFuture.cancel(false);
			intFuture = null;
		}
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Fires the timer, if the specified firing is still the pending one.
	 * @param future
	 *        the firing, set before the timer's monitor is left.
	 */
	private void fire(ScheduledFuture<?>[] future) {
		synchronized (this) {
			if (intFuture != future[0]) {
				return;
			}
			intFuture = null;
		}
		fixTask.schedule();
	}
	
	@Override
	protected void onReleaseImpl() {
		unschedule();
	}
}
