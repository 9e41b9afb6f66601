package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;

/**
 * {@code HttpWsErrorEvent} is the event of a websocket failure.
 */
public final class HttpWsErrorEvent
extends HttpWsEvent {
	
	//
	// Constants
	//
	
	/** The event type. */
	public static final String TYPE = "errorEvent";
	
	
	//
	// Fields
	//
	
	/** The error. */
	private final PbException error;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsErrorEvent}.
	 * @param error
	 *        the error.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsErrorEvent newInstance(PbException error) {
		PbArguments.checkNotNull(error, "error");
		return new HttpWsErrorEvent(error);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsErrorEvent}.
	 * @param error
	 *        the error.
	 */
	private HttpWsErrorEvent(PbException error) {
		super();
		this.error = error;
	}
	
	
	//
	// Getters
	//
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * Returns the error.
	 * @return
	 *         the error.
	 */
	public PbException getError() {
		return error;
	}
}
