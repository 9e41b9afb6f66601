package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;

/**
 * {@code HttpWsCloseState} is the status code and reason of a websocket close.
 */
public final class HttpWsCloseState {
	
	//
	// Constants
	//
	
	/** The default instance: normal closure without reason. */
	private static final HttpWsCloseState DEFAULT_INSTANCE =
			new HttpWsCloseState(HttpWsStatusCode.NORMAL_CLOSURE, PbOptional.<String>empty());
	
	
	//
	// Fields
	//
	
	/** The status code. */
	private final HttpWsStatusCode statusCode;
	
	/** The reason. */
	private final PbOptional<String> reason;
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns the default instance: normal closure without reason.
	 * @return
	 *         the default instance.
	 */
	public static HttpWsCloseState getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}
	
	/**
	 * Creates a new instance of {@code HttpWsCloseState}.
	 * @param statusCode
	 *        the status code.
	 * @param reason
	 *        the reason or an absent optional.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsCloseState newInstance(HttpWsStatusCode statusCode, PbOptional<String> reason) {
		PbArguments.checkNotNull(statusCode, "statusCode");
		PbArguments.checkNotNull(reason, "reason");
		return new HttpWsCloseState(statusCode, reason);
	}
	
	/**
	 * Creates a new instance of {@code HttpWsCloseState}.
	 * @param statusCode
	 *        the status code.
	 * @param reason
	 *        the reason.
	 */
	private HttpWsCloseState(HttpWsStatusCode statusCode, PbOptional<String> reason) {
		super();
		this.statusCode = statusCode;
		this.reason = reason;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the status code.
	 * @return
	 *         the status code.
	 */
	public HttpWsStatusCode getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Returns the reason.
	 * @return
	 *         the reason or an absent optional.
	 */
	public PbOptional<String> getReason() {
		return reason;
	}
}
