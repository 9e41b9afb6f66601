package de.galberex.http.ws;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbRestorationException;
import de.galberex.pb.PbRestoreOptions;
import de.galberex.pb.PbStore;
import de.galberex.pb.PbStoreAddress;
import de.galberex.pb.PbStoreField;
import de.galberex.pb.PbStoreOptions;

/**
 * {@code HttpWsCloseEvent} is the websocket connection close event.
 */
public final class HttpWsCloseEvent extends HttpWsEvent {
	
	//
	// Values
	//
	
	private enum Values
	implements PbStoreField {
		
		/** The status code. */
		STATUS_CODE("statusCode"),
		
		/** The reason. */
		REASON("reason");
		
		
		private final PbStoreAddress address;
		
		
		Values(String address) {
			PbArguments.checkNotNull(address, "address");
			this.address = PbStoreAddress.newInstance(address);
		}
		
		
		@Override
		public PbStoreAddress getAddress() {
			return address;
		}
	}
	
	
	//
	// Constants
	//
	
	/** The event type. */
	public static final String TYPE = "closeEvent";
	
	
	//
	// Fields
	//
	
	/** The status code. */
	private final HttpWsStatusCode statusCode;
	
	/** The reason. */
	private final String reason;
	
	/** The lazily calculated hash. */
	private int hash;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsCloseEvent}.
	 * @param statusCode
	 *        the status code.
	 * @param reason
	 *        the reason.
	 * @return
	 *         the new instance.
	 */
	public static HttpWsCloseEvent newInstance(HttpWsStatusCode statusCode, String reason) {
		// Only the reason is checked here; restore reaches this method too, so a restored reason
		// passes the same check.
		PbArguments.checkNotNull(reason, "reason");
		return new HttpWsCloseEvent(statusCode, reason);
	}
	
	/**
	 * Restores a new instance of {@code HttpWsCloseEvent}.
	 * @param store
	 *        the store.
	 * @param options
	 *        the restore options.
	 * @return
	 *         the new instance.
	 * @throws PbRestorationException
	 *         if the restoration failed.
	 */
	public static HttpWsCloseEvent restore(PbStore store, PbRestoreOptions options)
			throws PbRestorationException {
		PbArguments.checkNotNull(store, "store");
		// The status code is stored as a plain int (see storeImpl) and mapped back through
		// fromInt. A number fromInt does not know is reported as a missing address, just like an
		// absent value.
		PbOptional<HttpWsStatusCode> statusCode = HttpWsStatusCode.fromInt(
				store.getValueInt(Values.STATUS_CODE.getAddress()));
		if (!statusCode.isPresent()) {
			throw PbRestorationException.newMissingAddressInstance(
					Values.STATUS_CODE.getAddress());
		}
		PbOptional<String> reason = store.getValue(Values.REASON.getAddress());
		if (!reason.isPresent()) {
			throw PbRestorationException.newMissingAddressInstance(
					Values.REASON.getAddress());
		}
		return newInstance(statusCode.get(), reason.get());
	}
	
	/**
	 * Creates a new instance of {@code HttpWsCloseEvent}.
	 * @param statusCode
	 *        the status code.
	 * @param reason
	 *        the reason.
	 */
	private HttpWsCloseEvent(HttpWsStatusCode statusCode, String reason) {
		super();
		this.statusCode = statusCode;
		this.reason = reason;
	}
	
	
	//
	// Getters
	//
	
	@Override
	public String getType() {
		return TYPE;
	}
	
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
	 *         the reason.
	 */
	public String getReason() {
		return reason;
	}
	
	
	//
	// Methods
	//
	
	@Override
	public PbStore store(PbStoreOptions options) {
		PbStore.Builder storeBuilder = PbStore.Builder.newInstance();
		storeImpl(storeBuilder, options);
		return storeBuilder.build();
	}
	
	@Override
	public int hashCode() {
		// A cached hash of 0 means "not yet computed". A real hash of 0 is recomputed on every
		// call. Racing threads compute the same value from final fields, so the unsynchronized
		// write is harmless.
		int result = hash;
		if (result == 0) {
			int prime = 31;
			result = 1;
			result = hashCodeImpl(prime, result);
			hash = result;
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HttpWsCloseEvent)) {
			return false;
		}
		HttpWsCloseEvent other = (HttpWsCloseEvent) obj;
		// The cached hashes are compared only when both are computed. Different hashes prove
		// inequality. Equal hashes still need the full field comparison.
		if (hash != 0 && other.hash != 0) {
			if (hash != other.hash) {
				return false;
			}
		}
		if (!equalsImpl(other)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return store(PbStoreOptions.TO_STRING_INSTANCE).toString();
	}
	
	
	//
	// Implementation
	//
	
	@Override
	protected void storeImpl(PbStore.Builder storeBuilder, PbStoreOptions options) {
		super.storeImpl(storeBuilder, options);
		// Written as an int so that restore can rebuild the enum value with
		// HttpWsStatusCode.fromInt.
		storeBuilder.setValueInt(Values.STATUS_CODE.getAddress(), statusCode.intValue());
		storeBuilder.setValue(Values.REASON.getAddress(), reason);
	}
	
	@Override
	protected int hashCodeImpl(int prime, int result) {
		// The parent's fields come first, so equal events also get the same hash across the
		// hierarchy.
		result = super.hashCodeImpl(prime, result);
		result = prime * result + statusCode.hashCode();
		result = prime * result + reason.hashCode();
		return result;
	}
	
	protected boolean equalsImpl(HttpWsCloseEvent other) {
		if (!super.equalsImpl(other)) {
			return false;
		}
		if (!statusCode.equals(other.statusCode)) {
			return false;
		}
		if (!reason.equals(other.reason)) {
			return false;
		}
		return true;
	}
}
