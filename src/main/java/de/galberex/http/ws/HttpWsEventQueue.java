package de.galberex.http.ws;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * {@code HttpWsEventQueue} is a thread-safe, bounded queue of websocket events. The endpoint
 * offers on jetty's threads; the socket polls.
 */
public final class HttpWsEventQueue {
	
	//
	// Fields
	//
	
	/** The capacity. */
	private final int capacity;
	
	/** The events. Guarded by this. */
	private final Deque<HttpWsEvent> events = new ArrayDeque<HttpWsEvent>();
	
	/** The alert set while an event can be polled. */
	private final PbAlert canPollAlert = PbAlert.newInstance();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, empty instance of {@code HttpWsEventQueue}.
	 * @param capacity
	 *        the capacity.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsEventQueue newInstance(PbIntPositive capacity) {
		PbArguments.checkNotNull(capacity, "capacity");
		return new HttpWsEventQueue(capacity.intValue());
	}
	
	/**
	 * Creates a new instance of {@code HttpWsEventQueue}.
	 * @param capacity
	 *        the capacity.
	 */
	private HttpWsEventQueue(int capacity) {
		super();
		this.capacity = capacity;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Adds the specified event, waiting while the queue is full.
	 * @param event
	 *        the event.
	 * @throws InterruptedException
	 *         if interrupted while waiting.
	 */
	public synchronized void offerWait(HttpWsEvent event) throws InterruptedException {
		PbArguments.checkNotNull(event, "event");
		while (events.size() >= capacity) {
			wait();
		}
		events.add(event);
		canPollAlert.set();
	}
	
	/**
	 * Takes the next event.
	 * @return
	 *         the event or an absent optional if the queue is empty.
	 */
	public synchronized PbOptional<HttpWsEvent> poll() {
		HttpWsEvent event = events.poll();
		if (event == null) {
			return PbOptional.empty();
		}
		if (events.isEmpty()) {
			canPollAlert.unset();
		}
		notifyAll();
		return PbOptional.of(event);
	}
	
	/**
	 * Adds an alertable which is alerted when an event can be polled again.
	 * @param alertable
	 *        the alertable.
	 */
	public void addCanPollAlertable(PbAlertable alertable) {
		canPollAlert.addAlertable(alertable);
	}
}
