package de.galberex.network.tls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * {@code TlsNoopHostnameVerifier} accepts every host name.
 */
public final class TlsNoopHostnameVerifier
implements HostnameVerifier {
	
	//
	// Constants
	//
	
	/** The instance. */
	private static final TlsNoopHostnameVerifier INSTANCE = new TlsNoopHostnameVerifier();
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns the instance of {@code TlsNoopHostnameVerifier}.
	 * @return
	 *         the instance.
	 */
	public static TlsNoopHostnameVerifier getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Creates the instance of {@code TlsNoopHostnameVerifier}.
	 */
	private TlsNoopHostnameVerifier() {
		super();
	}
	
	
	//
	// Methods
	//
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
