package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;

/**
 * {@code HttpWsBinaryMessageEvent} is the event of a received binary message.
 */
public final class HttpWsBinaryMessageEvent
extends HttpWsEvent {
	
	//
	// Constants
	//
	
	/** The event type. */
	public static final String TYPE = "binaryMessageEvent";
	
	
	//
	// Fields
	//
	
	/** The message. */
	private final PbBuffer message;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsBinaryMessageEvent}.
	 * @param message
	 *        the message.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsBinaryMessageEvent newInstance(PbBuffer message) {
		PbArguments.checkNotNull(message, "message");
		return new HttpWsBinaryMessageEvent(message);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsBinaryMessageEvent}.
	 * @param message
	 *        the message.
	 */
	private HttpWsBinaryMessageEvent(PbBuffer message) {
		super();
		this.message = message;
	}
	
	
	//
	// Getters
	//
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * Returns the message.
	 * @return
	 *         the message.
	 */
	public PbBuffer getMessage() {
		return message;
	}
}
