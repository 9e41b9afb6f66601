package de.galberex.http.ws.client;

import de.galberex.http.HttpModule;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.ExclusiveTaskTemplate;
import de.galberex.trace.TraceAnchorFactory;

import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * {@code HttpWsClientSocketCleanup} stops and cleans up the jetty websocket client.
 */
public final class HttpWsClientSocketCleanup
extends ExclusiveTaskTemplate {
	
	//
	// Constants
	//
	
	/** The sort. */
	public static final PbRcObjectSort SORT =
			PbRcObjectSort.newInstance(HttpModule.INSTANCE, HttpWsClientSocketCleanup.class);
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsClientSocketCleanup}.
	 * @param wsClient
	 *        the websocket client to stop.
	 * @param parentAnchorFactory
	 *        the parent anchor factory of the created task template.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsClientSocketCleanup newInstance(WebSocketClient wsClient,
			TraceAnchorFactory parentAnchorFactory) {
		// The finally drops this method's hold on imp on both paths. On success, only the returned
		// task keeps it.
		HttpWsClientSocketCleanup.Imp imp = new Imp(wsClient, parentAnchorFactory);
		try {
			return new HttpWsClientSocketCleanup(imp);
		} finally {PbRcReferences.cleanup(imp);}
	}
	
	/**
	 * Creates a new instance of {@code HttpWsClientSocketCleanup}.
	 * @param imp
	 *        the implementation instance.
	 */
	private HttpWsClientSocketCleanup(HttpWsClientSocketCleanup.Imp imp) {
		super(SORT, imp);
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Checks if this task is end. This is the case if the cleanup ended with any outcome.
	 * @return
	 *         {@code true} if this task is end and the end signal is asserted; {@code false} if
	 *         the end signal is not asserted.
	 */
	public boolean isEnd() {
		// End means runImpl has finished with any outcome, successful or failed. It says nothing
		// about whether the jetty client actually stopped.
		synchronized (isMonitor) {
			checkReleased();
			return imp().isEnd();
		}
	}
	
	/**
	 * Adds the specified signalable to the end signal.
	 * @param signalable
	 *        the signalable to add to the end signal.
	 */
	public void addEndSignalable(PbSignalable signalable) {
		synchronized (isMonitor) {
			checkReleased();
			imp().addEndSignalable(signalable);
		}
	}
	
	/**
	 * Removes the specified signalable from the end signal.
	 * @param signalable
	 *        the signalable to remove from the end signal.
	 */
	public void removeEndSignalable(PbSignalable signalable) {
		synchronized (isMonitor) {
			checkReleased();
			imp().removeEndSignalable(signalable);
		}
	}
	
	/**
	 * Returns the local implementation instance.
	 * @return
	 *         the implementation instance.
	 */
	private HttpWsClientSocketCleanup.Imp imp() {
		return (HttpWsClientSocketCleanup.Imp) imp;
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * {@code Imp} is the implementation of {@code HttpWsClientSocketCleanup}.
	 */
	private static final class Imp
	extends ExclusiveTaskTemplate.Imp {
		
		/** The sort. */
		public static final PbRcObjectSort SORT =
				PbRcObjectSort.newInstance(HttpModule.INSTANCE, Imp.class);
		
		/** The websocket client to stop. */
		private final WebSocketClient fixWsClient;
		
		/** The external signal which is asserted after the cleanup task has been ended. */
		private final PbSignal extEndSignal = PbSignal.newInstance();
		
		
		/**
		 * Creates a new instance of {@code Imp}.
		 * @param wsClient
		 *        the websocket client to stop.
		 * @param parentAnchorFactory
		 *        the parent anchor factory of the created task template.
		 */
		private Imp(WebSocketClient wsClient, TraceAnchorFactory parentAnchorFactory) {
			// wsClient is checked after the parent constructor because that call must be the first
			// statement.
			super(SORT, HttpWsClientSocketCleanup.class, parentAnchorFactory);
			PbArguments.checkNotNull(wsClient, "wsClient");
			fixWsClient = wsClient;
		}
		
		
		/**
		 * Checks if this task is end. This is the case if the cleanup ended with any outcome.
		 * @return
		 *         {@code true} if this task is end and the end signal is asserted; {@code false}
		 *         if the end signal is not asserted.
		 */
		public boolean isEnd() {
			synchronized (isMonitor) {
				checkReleased();
				return extEndSignal.isAsserted();
			}
		}
		
		/**
		 * Adds the specified signalable to the end signal.
		 * @param signalable
		 *        the signalable to add to the end signal.
		 */
		public void addEndSignalable(PbSignalable signalable) {
			synchronized (isMonitor) {
				checkReleased();
				extEndSignal.addSignalable(signalable);
			}
		}
		
		/**
		 * Removes the specified signalable from the end signal.
		 * @param signalable
		 *        the signalable to remove from the end signal.
		 */
		public void removeEndSignalable(PbSignalable signalable) {
			synchronized (isMonitor) {
				checkReleased();
				extEndSignal.removeSignalable(signalable);
			}
		}
		
		
		@Override
		protected boolean onHaltInterruptImpl() {
			return true;
		}
		
		@Override
		protected void runImpl() {
			try {
				isTrs.append(getClass(), "runImpl", "Stopping jetty websocket client...");
				// WebSocketClient.stop declares Exception. It is wrapped into PbException so that
				// the outer catch handles every stop failure in one place.
				try {
					fixWsClient.stop();
				} catch (Exception e) {
					throw PbException.newInstance("Stopping jetty websocket client failed.", e);
				}
				isTrs.append(getClass(), "runImpl", "Stopping jetty websocket client successful.");
			} catch (PbException e) {
				// A failed stop is only traced as notable. It is not passed on, and the task still
				// ends normally.
				isTrs.appendExceptionNotable(getClass(), "runImpl", e);
			} finally {
				// the task is now completed
				synchronized (isMonitor) {
					extEndSignal.setAsserted();
				}
			}
		}
		
		@Override
		protected void onReleaseImpl() {
			// nothing to do
		}
	}
}
