package de.galberex.task;

import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.trace.TraceAnchorFactory;

/**
 * {@code ExclusiveTaskTemplate} is the public wrapper of a task that runs once on a thread of its
 * own. Creating it starts the task; releasing it halts the task.
 */
public abstract class ExclusiveTaskTemplate
extends TaskTemplate<ExclusiveTaskTemplate.Imp> {
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code ExclusiveTaskTemplate}; retains and starts the imp.
	 * @param sort
	 *        the sort.
	 * @param imp
	 *        the imp.
	 */
	protected ExclusiveTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort, imp);
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * {@code Imp} is the task itself. Its thread holds a reference until {@link #runImpl()} ends.
	 */
	public abstract static class Imp
	extends TaskImpTemplate {
		
		/** The thread running the task. */
		private Thread fixThread;
		
		
		/**
		 * Creates a new instance of {@code Imp}.
		 * @param sort
		 *        the sort.
		 * @param clazz
		 *        the class that names this task in the trace.
		 * @param anchorFactory
		 *        the parent anchor factory.
		 */
		protected Imp(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchorFactory) {
			super(sort, clazz, anchorFactory);
		}
		
		
		@Override
		final void start() {
			retainReference();
			fixThread = new Thread(() -> {
				try {
					runImpl();
				} finally {
					releaseReference();
				}
			}, toString());
			fixThread.start();
		}
		
		@Override
		final void halt() {
			synchronized (isMonitor) {
				extHalt = true;
				if (!onHaltInterruptImpl()) {
					fixThread.interrupt();
				}
			}
		}
		
		/**
		 * Lets the task end its work on a halt. Runs under the monitor.
		 * @return
		 *         {@code true} if handled; {@code false} to interrupt the task's thread.
		 */
		protected abstract boolean onHaltInterruptImpl();
		
		/**
		 * Does the task's work, once, not under the monitor.
		 */
		protected abstract void runImpl();
	}
}
