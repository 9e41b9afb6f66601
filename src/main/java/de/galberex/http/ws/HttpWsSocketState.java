package de.galberex.http.ws;

/**
 * {@code HttpWsSocketState} counts the messages a socket has sent and received.
 */
public final class HttpWsSocketState {
	
	//
	// Builder
	//
	
	/**
	 * {@code Builder} collects the counts of a {@code HttpWsSocketState}.
	 */
	public static final class Builder {
		
		/** The number of messages sent. */
		private long messagesSent;
		
		/** The number of messages received. */
		private long messagesReceived;
		
		
		/**
		 * Creates a new instance of {@code Builder} with both counts zero.
		 * @return
		 *         the new instance.
		 */
		public static Builder newInstance() {
			return new Builder();
		}
		
		/**
		 * Creates a new instance of {@code Builder}.
		 */
		private Builder() {
			super();
		}
		
		
		/**
		 * Returns the number of messages sent.
		 * @return
		 *         the number.
		 */
		public long getMessagesSent() {
			return messagesSent;
		}
		
		/**
		 * Sets the number of messages sent.
		 * @param messagesSent
		 *        the number.
		 */
		public void setMessagesSent(long messagesSent) {
			this.messagesSent = messagesSent;
		}
		
		/**
		 * Returns the number of messages received.
		 * @return
		 *         the number.
		 */
		public long getMessagesReceived() {
			return messagesReceived;
		}
		
		/**
		 * Sets the number of messages received.
		 * @param messagesReceived
		 *        the number.
		 */
		public void setMessagesReceived(long messagesReceived) {
			this.messagesReceived = messagesReceived;
		}
		
		/**
		 * Builds the state.
		 * @return
		 *         the state.
		 */
		public HttpWsSocketState build() {
			return new HttpWsSocketState(messagesSent, messagesReceived);
		}
	}
	
	
	//
	// Fields
	//
	
	/** The number of messages sent. */
	private final long messagesSent;
	
	/** The number of messages received. */
	private final long messagesReceived;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsSocketState}.
	 * @param messagesSent
	 *        the number of messages sent.
	 * @param messagesReceived
	 *        the number of messages received.
	 */
	private HttpWsSocketState(long messagesSent, long messagesReceived) {
		super();
		this.messagesSent = messagesSent;
		this.messagesReceived = messagesReceived;
	}
	
	
	//
	// Methods
	//
	
	@Override
	public String toString() {
		return "messagesSent=" + messagesSent + ", messagesReceived=" + messagesReceived;
	}
}
