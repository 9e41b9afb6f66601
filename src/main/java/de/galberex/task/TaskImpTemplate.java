package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcObjectTemplate;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.trace.TraceStream;

/**
 * {@code TaskImpTemplate} is the state that the imps of every task template share: the monitor,
 * the trace stream and the halt flag.
 */
abstract class TaskImpTemplate
extends PbRcObjectTemplate {
	
	//
	// Fields
	//
	
	/** The monitor, shared with the public wrapper. */
	protected final Object isMonitor = new Object();
	
	/** The trace stream. */
	protected final TraceStream isTrs;
	
	/** Whether the task was asked to halt. Guarded by isMonitor. */
	protected boolean extHalt;
	
	/** The anchor part naming this imp. */
	final String fixAnchorPart;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code TaskImpTemplate}.
	 * @param sort
	 *        the sort.
	 * @param clazz
	 *        the class that names this task in the trace.
	 * @param anchorFactory
	 *        the parent anchor factory.
	 */
	TaskImpTemplate(PbRcObjectSort sort, Class<?> clazz, TraceAnchorFactory anchorFactory) {
		super(sort);
		PbArguments.checkNotNull(clazz, "clazz");
		PbArguments.checkNotNull(anchorFactory, "anchorFactory");
		fixAnchorPart = clazz.getSimpleName() + "#" + getId();
		isTrs = TraceStream.newInstance(anchorFactory, fixAnchorPart);
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Starts the task; called when the public wrapper is created.
	 */
	abstract void start();
	
	/**
	 * Asks the task to halt; called when the public wrapper is released.
	 */
	abstract void halt();
}
