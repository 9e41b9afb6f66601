package de.galberex.http.ws;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * {@code HttpWsMessageQueue} is the bounded queue of received messages, holding at most 100. It
 * is used under the socket's monitor.
 */
public final class HttpWsMessageQueue {
	
	//
	// Constants
	//
	
	/** The capacity. */
	private static final int CAPACITY = 100;
	
	
	//
	// Fields
	//
	
	/** The messages. */
	private final Deque<HttpWsMessage> messages = new ArrayDeque<HttpWsMessage>();
	
	/** The alert set while a message can be polled. */
	private final PbAlert canPollAlert = PbAlert.newInstance();
	
	/** The alert set while a message can be offered. */
	private final PbAlert canOfferAlert = PbAlert.newInstance();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, empty instance of {@code HttpWsMessageQueue}.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsMessageQueue newInstance() {
		return new HttpWsMessageQueue();
	}
	
	/**
	 * Creates a new instance of {@code HttpWsMessageQueue}.
	 */
	private HttpWsMessageQueue() {
		super();
		canOfferAlert.set();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if a message can be polled.
	 * @return
	 *         {@code true} if not empty.
	 */
	public boolean canPoll() {
		return !messages.isEmpty();
	}
	
	/**
	 * Checks if a message can be offered.
	 * @return
	 *         {@code true} if not full.
	 */
	public boolean canOffer() {
		return messages.size() < CAPACITY;
	}
	
	/**
	 * Checks if the queue is empty.
	 * @return
	 *         {@code true} if empty.
	 */
	public boolean isEmpty() {
		return messages.isEmpty();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Adds the specified message.
	 * @param message
	 *        the message.
	 * @throws IllegalStateException
	 *         if the queue is full.
	 */
	public void offer(HttpWsMessage message) {
		PbArguments.checkNotNull(message, "message");
		if (!canOffer()) {
			throw new IllegalStateException("The message queue is full.");
		}
		messages.add(message);
		if (!canOffer()) {
			canOfferAlert.unset();
		}
		canPollAlert.set();
	}
	
	/**
	 * Takes the next message.
	 * @return
	 *         the message or an absent optional if the queue is empty.
	 */
	public PbOptional<HttpWsMessage> poll() {
		HttpWsMessage message = messages.poll();
		if (message == null) {
			return PbOptional.empty();
		}
		if (messages.isEmpty()) {
			canPollAlert.unset();
		}
		canOfferAlert.set();
		return PbOptional.of(message);
	}
	
	/**
	 * Adds an alertable which is alerted when a message can be polled again.
	 * @param alertable
	 *        the alertable.
	 */
	public void addCanPollAlertable(PbAlertable alertable) {
		canPollAlert.addAlertable(alertable);
	}
	
	/**
	 * Removes an alertable which is alerted when a message can be polled again.
	 * @param alertable
	 *        the alertable.
	 */
	public void removeCanPollAlertable(PbAlertable alertable) {
		canPollAlert.removeAlertable(alertable);
	}
	
	/**
	 * Adds an alertable which is alerted when a message can be offered again.
	 * @param alertable
	 *        the alertable.
	 */
	public void addCanOfferAlertable(PbAlertable alertable) {
		canOfferAlert.addAlertable(alertable);
	}
}
