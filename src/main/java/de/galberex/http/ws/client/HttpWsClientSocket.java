package de.galberex.http.ws.client;

import de.galberex.http.HttpModule;
import de.galberex.http.ws.HttpWsBaseSocket;
import de.galberex.http.ws.HttpWsEventQueue;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * {@code HttpWsClientSocket} is the websocket connection to a server via client mode.
 */
public final class HttpWsClientSocket
extends HttpWsBaseSocket {
	
	//
	// Constants
	//
	
	/** The sort. */
	public static final PbRcObjectSort SORT =
			PbRcObjectSort.newInstance(HttpModule.INSTANCE, HttpWsClientSocket.class);
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsClientSocket}.
	 * @param options
	 *        the options of this socket.
	 * @param wsClient
	 *        the websocket client.
	 * @param wsSession
	 *        the websocket session.
	 * @param eventQueue
	 *        the {@code HttpWsEventQueue}.
	 * @param initiatingUser
	 *        the initiating user of this web socket.
	 * @param anchorFactory
	 *        the anchor factory to complete.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsClientSocket _newInstance(HttpWsClientSocketSetupOptions options,
			WebSocketClient wsClient, Session wsSession, HttpWsEventQueue eventQueue,
			PbOptional<UsrUser> initiatingUser, TraceAnchorFactory anchorFactory) {
		// The finally drops this method's hold on imp whether construction succeeds or throws. On
		// success, only the returned wrapper keeps imp.
		HttpWsClientSocket.Imp imp = new HttpWsClientSocket.Imp(
				options, wsClient, wsSession, eventQueue, initiatingUser, anchorFactory);
		try {
			return new HttpWsClientSocket(imp);
		} finally{PbRcReferences.cleanup(imp);}
	}
	
	
	/**
	 * Creates a new instance of {@code HttpWsClientSocket}.
	 * @param imp
	 *        the implementation instance.
	 */
	private HttpWsClientSocket(HttpWsClientSocket.Imp imp) {
		super(SORT, imp);
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the options of this socket.
	 * @return
	 *         the options of this socket.
	 */
	public HttpWsClientSocketSetupOptions getOptions() {
		// Checked under isMonitor, so no access happens after the socket has been released.
		synchronized (isMonitor) {
			checkReleased();
			return imp().getOptions();
		}
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Returns the local implementation instance.
	 * @return
	 *         the implementation instance.
	 */
	private HttpWsClientSocket.Imp imp() {
		// The cast holds because the only constructor passes a HttpWsClientSocket.Imp to the
		// parent.
		return (HttpWsClientSocket.Imp) imp;
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * {@code Imp} is the implementation of {@code HttpWsClientSocket}.
	 */
	final static class Imp
	extends HttpWsBaseSocket.Imp {
		
		/** The sort. */
		public static final PbRcObjectSort SORT =
				PbRcObjectSort.newInstance(HttpModule.INSTANCE, Imp.class);
		
		/** The options of this socket. */
		private final HttpWsClientSocketSetupOptions fixOptions;
		
		/** The websocket client. Must be stopped via cleanup. */
		private final WebSocketClient fixWsClient;
		
		
		/**
		 * Creates a new instance of {@code Imp}.
		 * @param options
		 *        the options of this socket.
		 * @param wsClient
		 *        the websocket client.
		 * @param wsSession
		 *        the websocket session.
		 * @param eventQueue
		 *        the {@code HttpWsEventQueue}.
		 * @param initiatingUser
		 *        the initiating user of this web socket.
		 * @param anchorFactory
		 *        the anchor factory to complete.
		 */
		private Imp(HttpWsClientSocketSetupOptions options,
				WebSocketClient wsClient, Session wsSession, HttpWsEventQueue eventQueue,
				PbOptional<UsrUser> initiatingUser, TraceAnchorFactory anchorFactory) {
			// options is checked inline because the parent constructor call must come first and
			// already needs options.getIri().
			super(SORT, HttpWsClientSocket.class, PbArguments.checkNotNull(
					options, "options").getIri(), wsSession, eventQueue, initiatingUser,
					anchorFactory);
			PbArguments.checkNotNull(options, "options");
			PbArguments.checkNotNull(wsClient, "wsClient");
			fixOptions = options;
			fixWsClient = wsClient;
		}
		
		
		/**
		 * Returns the options of this socket.
		 * @return
		 *         the options of this socket.
		 */
		public HttpWsClientSocketSetupOptions getOptions() {
			synchronized (isMonitor) {
				checkReleased();
				return fixOptions;
			}
		}
		
		
		@Override
		protected void onBaseSocketReleaseImpl() {
			// Release does not stop the jetty client itself. It hands the client to a
			// HttpWsClientSocketCleanup task, which calls stop in its runImpl. The parent anchor
			// factory is passed so that the task's trace stays linked to this socket.
			PbRcReferences.cleanup(HttpWsClientSocketCleanup.newInstance(fixWsClient, isTrs.parentAnchorFactory()));
		}
	}
}
