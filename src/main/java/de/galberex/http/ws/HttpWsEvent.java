package de.galberex.http.ws;

import de.galberex.pb.PbStore;
import de.galberex.pb.PbStoreOptions;

/**
 * {@code HttpWsEvent} is the abstract parent type of the events a websocket endpoint reports.
 */
public abstract class HttpWsEvent {
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsEvent}.
	 */
	protected HttpWsEvent() {
		super();
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the event type.
	 * @return
	 *         the event type.
	 */
	public abstract String getType();
	
	
	//
	// Methods
	//
	
	/**
	 * Stores this event.
	 * @param options
	 *        the store options.
	 * @return
	 *         the store.
	 */
	public PbStore store(PbStoreOptions options) {
		PbStore.Builder storeBuilder = PbStore.Builder.newInstance();
		storeImpl(storeBuilder, options);
		return storeBuilder.build();
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Stores the fields of this class; it has none.
	 * @param storeBuilder
	 *        the store builder.
	 * @param options
	 *        the store options.
	 */
	protected void storeImpl(PbStore.Builder storeBuilder, PbStoreOptions options) {
		// no fields
	}
	
	/**
	 * Adds the fields of this class to the hash; it has none.
	 * @param prime
	 *        the prime.
	 * @param result
	 *        the hash so far.
	 * @return
	 *         the hash.
	 */
	protected int hashCodeImpl(int prime, int result) {
		return result;
	}
	
	/**
	 * Compares the fields of this class; it has none.
	 * @param other
	 *        the other event.
	 * @return
	 *         {@code true} if equal.
	 */
	protected boolean equalsImpl(HttpWsEvent other) {
		return true;
	}
}
