package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbBuffer;
/**
 * {@code HttpWsBinaryMessage} is a binary websocket message.
 */
public final class HttpWsBinaryMessage
extends HttpWsMessage {
	
	//
	// Fields
	//
	
	/** The message. */
	private final PbBuffer message;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsBinaryMessage}.
	 * @param message
	 *        the message.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsBinaryMessage newInstance(PbBuffer message) {
		PbArguments.checkNotNull(message, "message");
		return new HttpWsBinaryMessage(message);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsBinaryMessage}.
	 * @param message
	 *        the message.
	 */
	private HttpWsBinaryMessage(PbBuffer message) {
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
	public PbBuffer getMessage() {
		return message;
	}
}
