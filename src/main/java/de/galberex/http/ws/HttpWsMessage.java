package de.galberex.http.ws;

/**
 * {@code HttpWsMessage} is a received websocket message, text or binary.
 */
public abstract class HttpWsMessage {
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsMessage}.
	 */
	HttpWsMessage() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if this is a text message.
	 * @return
	 *         {@code true} if text.
	 */
	public final boolean isText() {
		return this instanceof HttpWsTextMessage;
	}
	
	/**
	 * Checks if this is a binary message.
	 * @return
	 *         {@code true} if binary.
	 */
	public final boolean isBinary() {
		return this instanceof HttpWsBinaryMessage;
	}
	
	/**
	 * Returns this message as a text message.
	 * @return
	 *         this message.
	 * @throws ClassCastException
	 *         if this is no text message.
	 */
	public final HttpWsTextMessage asText() {
		return (HttpWsTextMessage) this;
	}
	
	/**
	 * Returns this message as a binary message.
	 * @return
	 *         this message.
	 * @throws ClassCastException
	 *         if this is no binary message.
	 */
	public final HttpWsBinaryMessage asBinary() {
		return (HttpWsBinaryMessage) this;
	}
}
