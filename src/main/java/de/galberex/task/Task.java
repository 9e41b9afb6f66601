package de.galberex.task;

import de.galberex.pb.PbAlertable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code Task} runs an {@link AsyncHaltTaskTemplate.Imp} on a shared daemon pool. Several asks for
 * a run before it starts make one run.
 */
public final class Task {
	
	//
	// Constants
	//
	
	/** The shared pool. */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(Task::newDaemonThread);
	
	
	//
	// Fields
	//
	
	/** The imp to run. */
	private final AsyncHaltTaskTemplate.Imp fixImp;
	
	/** The alertable that schedules this task. */
	private final PbAlertable fixAlertable = this::schedule;
	
	/** Whether a run is asked for and not yet started. Guarded by this. */
	private boolean intScheduled;
	
	/** Whether the task was asked to end. Guarded by the imp's monitor. */
	private boolean intHalt;
	
	/** Whether the task has ended. Guarded by the imp's monitor. */
	private boolean intEnd;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code Task}.
	 * @param imp
	 *        the imp to run.
	 * @return
	 *         the new instance.
	 */
	static Task newInstance(AsyncHaltTaskTemplate.Imp imp) {
		return new Task(imp);
	}
	
	/**
	 * Creates a new instance of {@code Task}.
	 * @param imp
	 *        the imp to run.
	 */
	private Task(AsyncHaltTaskTemplate.Imp imp) {
		super();
		fixImp = imp;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Asks for one run soon.
	 */
	public void schedule() {
		synchronized (this) {
			if (intScheduled) {
				return;
			}
			intScheduled = true;
		}
		POOL.execute(this::run);
	}
	
	/**
	 * Returns the alertable that schedules this task; the same one on every call.
	 * @return
	 *         the alertable.
	 */
	public PbAlertable asAlertable() {
		return fixAlertable;
	}
	
	/**
	 * Creates a timer that schedules this task when it fires.
	 * @return
	 *         the new timer.
	 */
	public Timer newTimer() {
		return Timer.newInstance(this);
	}
	
	/**
	 * Takes the task's reference on the imp. Runs under the imp's monitor.
	 */
	void start() {
		fixImp.retainReference();
	}
	
	/**
	 * Ends the task after the current run. Runs under the imp's monitor.
	 */
	void halt() {
		intHalt = true;
		schedule();
	}
	
	/**
	 * Creates a daemon thread.
	 * @param runnable
	 *        what the thread runs.
	 * @return
	 *         the thread.
	 */
	static Thread newDaemonThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "galberex-task");
		thread.setDaemon(true);
		return thread;
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Runs the imp once, and drops the task's reference once the task has ended.
	 */
	private void run() {
		boolean end;
		synchronized (fixImp.isMonitor) {
			synchronized (this) {
				intScheduled = false;
			}
			if (intEnd) {
				return;
			}
			if (!intHalt) {
				fixImp.runImpl();
			}
			intEnd = intHalt;
			end = intEnd;
		}
		if (end) {
			fixImp.releaseReference();
		}
	}
}
