package de.galberex.task;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcObjectTemplate;
import de.galberex.pb.rc.PbRcReferences;

/**
 * {@code TaskTemplate} is the public wrapper that every task template shares: it retains and
 * starts the imp, shares its monitor, and halts it when released.
 * @param <I>
 *        the imp's type.
 */
abstract class TaskTemplate<I extends TaskImpTemplate>
extends PbRcObjectTemplate {
	
	//
	// Fields
	//
	
	/** The monitor, shared with the imp. */
	protected final Object isMonitor;
	
	/** The imp. */
	protected final I imp;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code TaskTemplate}; retains and starts the imp.
	 * @param sort
	 *        the sort.
	 * @param imp
	 *        the imp.
	 */
	TaskTemplate(PbRcObjectSort sort, I imp) {
		super(sort);
		this.imp = PbRcReferences.retain(PbArguments.checkNotNull(imp, "imp"));
		isMonitor = imp.isMonitor;
		imp.start();
	}
	
	
	//
	// Implementation
	//
	
	@Override
	protected final void onReleaseImpl() {
		imp.halt();
		PbRcReferences.cleanup(imp);
	}
}
