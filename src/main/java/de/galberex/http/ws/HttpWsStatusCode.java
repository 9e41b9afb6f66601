package de.galberex.http.ws;

import de.galberex.pb.PbOptional;

/**
 * {@code HttpWsStatusCode} are the websocket close status codes of RFC 6455.
 */
public enum HttpWsStatusCode {
	
	/** 1000: the purpose of the connection has been fulfilled. */
	NORMAL_CLOSURE(1000),
	
	/** 1001: an endpoint is going away. */
	GOING_AWAY(1001),
	
	/** 1002: a protocol error. */
	PROTOCOL_ERROR(1002),
	
	/** 1003: a type of data that cannot be accepted. */
	UNSUPPORTED_DATA(1003),
	
	/** 1005: no status code was present. */
	NO_STATUS_RECEIVED(1005),
	
	/** 1006: the connection was closed abnormally, without a close frame. */
	ABNORMAL_CLOSURE(1006),
	
	/** 1007: message data not consistent with the message type. */
	INVALID_FRAME_PAYLOAD_DATA(1007),
	
	/** 1008: a message that violates the endpoint's policy. */
	POLICY_VIOLATION(1008),
	
	/** 1009: a message too big to process. */
	MESSAGE_TOO_BIG(1009),
	
	/** 1010: the server did not negotiate an extension the client expected. */
	MANDATORY_EXTENSION(1010),
	
	/** 1011: the server met an unexpected condition. */
	INTERNAL_ERROR(1011),
	
	/** 1015: the TLS handshake failed. */
	TLS_HANDSHAKE(1015);
	
	
	/** The code. */
	private final int code;
	
	
	/**
	 * Creates a new instance of {@code HttpWsStatusCode}.
	 * @param code
	 *        the code.
	 */
	HttpWsStatusCode(int code) {
		this.code = code;
	}
	
	
	/**
	 * Returns the status code of the specified number.
	 * @param code
	 *        the number.
	 * @return
	 *         the status code or an absent optional if RFC 6455 defines none for the number.
	 */
	public static PbOptional<HttpWsStatusCode> fromInt(int code) {
		for (HttpWsStatusCode statusCode : values()) {
			if (statusCode.code == code) {
				return PbOptional.of(statusCode);
			}
		}
		return PbOptional.empty();
	}
	
	/**
	 * Returns the number of this status code.
	 * @return
	 *         the number.
	 */
	public int intValue() {
		return code;
	}
}
