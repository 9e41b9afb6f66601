package de.galberex.http.ws;

import de.galberex.pb.PbArguments;

/**
 * {@code HttpWsTextMessage} is a text websocket message.
 */
public final class HttpWsTextMessage
extends HttpWsMessage {
	
	//
	// Fields
	//
	
	/** The message. */
	private final String message;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsTextMessage}.
	 * @param message
	 *        the message.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsTextMessage newInstance(String message) {
		PbArguments.checkNotNull(message, "message");
		return new HttpWsTextMessage(message);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsTextMessage}.
	 * @param message
	 *        the message.
	 */
	private HttpWsTextMessage(String message) {
		super();
		this.message = message;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the message.
	 * @return
	 *         the message.
	 */
	public String getMessage() {
		return message;
	}
}
