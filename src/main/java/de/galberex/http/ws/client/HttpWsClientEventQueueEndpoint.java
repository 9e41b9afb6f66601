package de.galberex.http.ws.client;

import de.galberex.http.ws.HttpWsBinaryMessageEvent;
import de.galberex.http.ws.HttpWsCloseEvent;
import de.galberex.http.ws.HttpWsErrorEvent;
import de.galberex.http.ws.HttpWsEventQueue;
import de.galberex.http.ws.HttpWsStatusCode;
import de.galberex.http.ws.HttpWsTextMessageEvent;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbException;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

/**
 * {@code HttpWsClientEventQueueEndpoint} is the fix implementation of the jetty websocket endpoint
 * which is notified by the jetty implementation. This endpoint transforms the jetty events into fix
 * events which is forwarded to the given fix websocket event queue.
 */
public final class HttpWsClientEventQueueEndpoint
implements WebSocketListener {
	
	//
	// Fields
	//
	
	/** The fix websocket event queue. */
	private final HttpWsEventQueue fixEventQueue;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsClientEventQueueEndpoint}.
	 * @param eventQueueSize
	 *        the fix event queue size.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsClientEventQueueEndpoint newInstance(PbIntPositive eventQueueSize) {
		PbArguments.checkNotNull(eventQueueSize, "eventQueueSize");
		return new HttpWsClientEventQueueEndpoint(eventQueueSize);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsClientEventQueueEndpoint}.
	 * @param eventQueueSize
	 *        the fix event queue size.
	 */
	private HttpWsClientEventQueueEndpoint(PbIntPositive eventQueueSize) {
		super();
		fixEventQueue = HttpWsEventQueue.newInstance(eventQueueSize);
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the fix event queue.
	 * @return
	 *         the fix event queue.
	 */
	public HttpWsEventQueue getEventQueue() {
		return fixEventQueue;
	}
	
	
	//
	// Jetty websocket listener implementation
	//
	
	@Override
	public void onWebSocketConnect(Session session) {
		// nothing to do
	}
	
	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		// Jetty passes the raw int. A code fromInt does not know, e.g. 1234 with reason "x",
		// becomes PROTOCOL_ERROR with reason "Close status code is invalid. Status code: 1234,
		// Reason: "x"". Jetty passes a null reason when the close frame has none.
		reason = reason == null ? "" : reason;
		PbOptional<HttpWsStatusCode> statusCodeObj = HttpWsStatusCode.fromInt(statusCode);
		HttpWsCloseEvent event;
		if (statusCodeObj.isPresent()) {
			event = HttpWsCloseEvent.newInstance(statusCodeObj.get(), reason);
		} else {
			event = HttpWsCloseEvent.newInstance(HttpWsStatusCode.PROTOCOL_ERROR, "Close status code"
					+ " is invalid. Status code: "+statusCode+", Reason: \""+reason+"\"");
		}
		try {
			// offerWait blocks the jetty callback thread until the bounded queue has room, so a
			// slow consumer holds back jetty's delivery.
			fixEventQueue.offerWait(event);
		} catch (InterruptedException e) {
			// On interrupt the event is dropped. The interrupt flag is restored so that jetty's
			// thread still sees it.
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void onWebSocketError(Throwable cause) {
		HttpWsErrorEvent event = HttpWsErrorEvent.newInstance(
				PbException.newInstance("Websocket connection failed.", cause));
		try {
			fixEventQueue.offerWait(event);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		HttpWsBinaryMessageEvent event =
				HttpWsBinaryMessageEvent.newInstance(PbBuffer.copyOf(payload, offset, len));
		try {
			fixEventQueue.offerWait(event);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void onWebSocketText(String message) {
		HttpWsTextMessageEvent event = HttpWsTextMessageEvent.newInstance(message);
		try {
			fixEventQueue.offerWait(event);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
