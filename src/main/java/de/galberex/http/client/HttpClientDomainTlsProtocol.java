package de.galberex.http.client;

/**
 * {@code HttpClientDomainTlsProtocol} are the TLS protocol versions a client may use.
 */
public enum HttpClientDomainTlsProtocol {
	
	/** SSL 3.0. */
	SSLv3,
	
	/** TLS 1.0. */
	TLSv1,
	
	/** TLS 1.1. */
	TLSv1_1,
	
	/** TLS 1.2. */
	TLSv1_2,
	
	/** TLS 1.3. */
	TLSv1_3
}
