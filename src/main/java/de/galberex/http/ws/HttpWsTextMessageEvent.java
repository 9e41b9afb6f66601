package de.galberex.http.ws;

import de.galberex.pb.PbArguments;

/**
 * {@code HttpWsTextMessageEvent} is the event of a received text message.
 */
public final class HttpWsTextMessageEvent
extends HttpWsEvent {
	
	//
	// Constants
	//
	
	/** The event type. */
	public static final String TYPE = "textMessageEvent";
	
	
	//
	// Fields
	//
	
	/** The message. */
	private final String message;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsTextMessageEvent}.
	 * @param message
	 *        the message.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsTextMessageEvent newInstance(String message) {
		PbArguments.checkNotNull(message, "message");
		return new HttpWsTextMessageEvent(message);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsTextMessageEvent}.
	 * @param message
	 *        the message.
	 */
	private HttpWsTextMessageEvent(String message) {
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
	public String getMessage() {
		return message;
	}
}
