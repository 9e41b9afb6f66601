package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.trace.TraceAnchorFactory;

/**
 * {@code AsyncHaltTaskTemplate} is the public wrapper of a task that runs on the shared pool
 * whenever it is scheduled. Creating it starts the task; releasing it asks the task to halt, which
 * the task does in its own time.
 */
public abstract class AsyncHaltTaskTemplate
extends TaskTemplate<AsyncHaltTaskTemplate.Imp> {
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code AsyncHaltTaskTemplate}; retains and starts the imp.
	 * @param sort
	 *        the sort.
	 * @param imp
	 *        the imp.
	 */
	protected AsyncHaltTaskTemplate(PbRcObjectSort sort, Imp imp) {
		super(sort, imp);
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Completes the specified anchor factory with the task's class and id.
	 * @param anchorFactory
	 *        the anchor factory.
	 */
	public final void completeAnchor(TraceAnchorFactory anchorFactory) {
		synchronized (isMonitor) {
			checkReleased();
			imp.completeAnchor(anchorFactory);
		}
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * {@code Imp} is the task itself. Each run of {@link #runImpl()} is under the monitor; the task
	 * holds a reference until {@link #haltTask()} ends it.
	 */
	public abstract static class Imp
	extends TaskImpTemplate {
		
		/** The task running this imp. */
		protected final Task isTask;
		
		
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
			isTask = Task.newInstance(this);
		}
		
		
		/**
		 * Completes the specified anchor factory with this imp's class and id.
		 * @param anchorFactory
		 *        the anchor factory.
		 */
		public final void completeAnchor(TraceAnchorFactory anchorFactory) {
			PbArguments.checkNotNull(anchorFactory, "anchorFactory").addPart(fixAnchorPart);
		}
		
		@Override
		final void start() {
			synchronized (isMonitor) {
				isTask.start();
				startImpl();
			}
		}
		
		@Override
		final void halt() {
			synchronized (isMonitor) {
				extHalt = true;
				onHaltCustomImpl();
				isTask.schedule();
			}
		}
		
		/**
		 * Ends the task: no run follows, and the task's reference is dropped after the current one.
		 */
		protected final void haltTask() {
			isTask.halt();
		}
		
		/**
		 * Starts the task. Runs under the monitor.
		 */
		protected abstract void startImpl();
		
		/**
		 * Does the task's work of one scheduled run. Runs under the monitor.
		 */
		protected abstract void runImpl();
		
		/**
		 * Takes note of a halt; a run follows. Runs under the monitor.
		 */
		protected abstract void onHaltCustomImpl();
	}
}
