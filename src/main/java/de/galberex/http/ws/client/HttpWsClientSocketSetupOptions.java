package de.galberex.http.ws.client;

import com.google.common.collect.ImmutableSet;

import de.galberex.http.client.HttpClientDomainTlsProtocol;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStrictFlagSet;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;
import de.galberex.xzwo.iri.Iri;

import java.net.Proxy;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * {@code HttpWsClientSocketSetupOptions} are the options of a {@link HttpWsClientSocketSetup}.
 */
public final class HttpWsClientSocketSetupOptions {
	
	//
	// Builder
	//
	
	/**
	 * {@code Builder} collects the options. By default the JDK's certificate authorities are
	 * trusted, host names are verified, TLSv1.2 and TLSv1.3 are used and no subprotocol is offered.
	 */
	public static final class Builder {
		
		/** The IRI of the server endpoint. */
		private final Iri iri;
		
		/** The client certificate. */
		private PbOptional<X509Certificate> clientCertificate = PbOptional.empty();
		
		/** The client private key. */
		private PbOptional<PrivateKey> clientPrivateKey = PbOptional.empty();
		
		/** The trusted server certificates. */
		private CryX509CertificateList serverCertificates = CryX509CertificateList.getEmptyInstance();
		
		/** Whether the JDK's certificate authorities are trusted. */
		private boolean builtInServerCertificates = true;
		
		/** Whether the server's host name is verified. */
		private boolean hostnameVerification = true;
		
		/** The TLS protocols. */
		private PbOptional<PbStrictFlagSet<HttpClientDomainTlsProtocol>> tlsProtocols = PbOptional.empty();
		
		/** The proxy settings. */
		private PbOptional<Proxy> proxySettings = PbOptional.empty();
		
		/** The offered subprotocols. */
		private ImmutableSet<String> protocols = ImmutableSet.of();
		
		
		/**
		 * Creates a new instance of {@code Builder}.
		 * @param iri
		 *        the IRI of the server endpoint.
		 * @return
		 *         the new instance.
		 */
		public static Builder newInstance(Iri iri) {
			PbArguments.checkNotNull(iri, "iri");
			return new Builder(iri);
		}
		
		/**
		 * Creates a new instance of {@code Builder}.
		 * @param iri
		 *        the IRI.
		 */
		private Builder(Iri iri) {
			super();
			this.iri = iri;
		}
		
		
		/**
		 * Sets the client certificate.
		 * @param clientCertificate
		 *        the client certificate.
		 * @return
		 *         this builder.
		 */
		public Builder setClientCertificate(X509Certificate clientCertificate) {
			this.clientCertificate = PbOptional.of(clientCertificate);
			return this;
		}
		
		/**
		 * Sets the client private key.
		 * @param clientPrivateKey
		 *        the client private key.
		 * @return
		 *         this builder.
		 */
		public Builder setClientPrivateKey(PrivateKey clientPrivateKey) {
			this.clientPrivateKey = PbOptional.of(clientPrivateKey);
			return this;
		}
		
		/**
		 * Sets the trusted server certificates.
		 * @param serverCertificates
		 *        the server certificates.
		 * @return
		 *         this builder.
		 */
		public Builder setServerCertificates(CryX509CertificateList serverCertificates) {
			this.serverCertificates = PbArguments.checkNotNull(serverCertificates, "serverCertificates");
			return this;
		}
		
		/**
		 * Sets whether the JDK's certificate authorities are trusted.
		 * @param builtInServerCertificates
		 *        {@code true} to trust them.
		 * @return
		 *         this builder.
		 */
		public Builder setBuiltInServerCertificates(boolean builtInServerCertificates) {
			this.builtInServerCertificates = builtInServerCertificates;
			return this;
		}
		
		/**
		 * Sets whether the server's host name is verified.
		 * @param hostnameVerification
		 *        {@code true} to verify it.
		 * @return
		 *         this builder.
		 */
		public Builder setHostnameVerification(boolean hostnameVerification) {
			this.hostnameVerification = hostnameVerification;
			return this;
		}
		
		/**
		 * Sets the TLS protocols.
		 * @param tlsProtocols
		 *        the TLS protocols.
		 * @return
		 *         this builder.
		 */
		public Builder setTlsProtocols(PbStrictFlagSet<HttpClientDomainTlsProtocol> tlsProtocols) {
			this.tlsProtocols = PbOptional.of(tlsProtocols);
			return this;
		}
		
		/**
		 * Sets the proxy settings.
		 * @param proxySettings
		 *        the proxy settings.
		 * @return
		 *         this builder.
		 */
		public Builder setProxySettings(Proxy proxySettings) {
			this.proxySettings = PbOptional.of(proxySettings);
			return this;
		}
		
		/**
		 * Sets the subprotocols offered to the server.
		 * @param protocols
		 *        the subprotocols.
		 * @return
		 *         this builder.
		 */
		public Builder setProtocols(ImmutableSet<String> protocols) {
			this.protocols = PbArguments.checkNotNull(protocols, "protocols");
			return this;
		}
		
		/**
		 * Builds the options.
		 * @return
		 *         the options.
		 */
		public HttpWsClientSocketSetupOptions build() {
			return new HttpWsClientSocketSetupOptions(this);
		}
	}
	
	
	//
	// Constants
	//
	
	/** The default TLS protocols. */
	private static final PbStrictFlagSet<HttpClientDomainTlsProtocol> TLS_PROTOCOLS_DEFAULT =
			PbStrictFlagSet.of(HttpClientDomainTlsProtocol.TLSv1_2, HttpClientDomainTlsProtocol.TLSv1_3);
	
	
	//
	// Fields
	//
	
	/** The IRI of the server endpoint. */
	private final Iri iri;
	
	/** The client certificate. */
	private final PbOptional<X509Certificate> clientCertificate;
	
	/** The client private key. */
	private final PbOptional<PrivateKey> clientPrivateKey;
	
	/** The trusted server certificates. */
	private final CryX509CertificateList serverCertificates;
	
	/** Whether the JDK's certificate authorities are trusted. */
	private final boolean builtInServerCertificates;
	
	/** Whether the server's host name is verified. */
	private final boolean hostnameVerification;
	
	/** The TLS protocols. */
	private final PbOptional<PbStrictFlagSet<HttpClientDomainTlsProtocol>> tlsProtocols;
	
	/** The proxy settings. */
	private final PbOptional<Proxy> proxySettings;
	
	/** The offered subprotocols. */
	private final ImmutableSet<String> protocols;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code HttpWsClientSocketSetupOptions}.
	 * @param builder
	 *        the builder.
	 */
	private HttpWsClientSocketSetupOptions(Builder builder) {
		super();
		iri = builder.iri;
		clientCertificate = builder.clientCertificate;
		clientPrivateKey = builder.clientPrivateKey;
		serverCertificates = builder.serverCertificates;
		builtInServerCertificates = builder.builtInServerCertificates;
		hostnameVerification = builder.hostnameVerification;
		tlsProtocols = builder.tlsProtocols;
		proxySettings = builder.proxySettings;
		protocols = builder.protocols;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the default TLS protocols: TLSv1.2 and TLSv1.3.
	 * @return
	 *         the default TLS protocols.
	 */
	public static PbStrictFlagSet<HttpClientDomainTlsProtocol> getTlsProtocolsDefault() {
		return TLS_PROTOCOLS_DEFAULT;
	}
	
	/**
	 * Returns the IRI of the server endpoint.
	 * @return
	 *         the IRI.
	 */
	public Iri getIri() {
		return iri;
	}
	
	/**
	 * Returns the client certificate.
	 * @return
	 *         the client certificate or an absent optional.
	 */
	public PbOptional<X509Certificate> getClientCertificate() {
		return clientCertificate;
	}
	
	/**
	 * Returns the client private key.
	 * @return
	 *         the client private key or an absent optional.
	 */
	public PbOptional<PrivateKey> getClientPrivateKey() {
		return clientPrivateKey;
	}
	
	/**
	 * Returns the trusted server certificates.
	 * @return
	 *         the server certificates.
	 */
	public CryX509CertificateList getServerCertificates() {
		return serverCertificates;
	}
	
	/**
	 * Checks whether the JDK's certificate authorities are trusted.
	 * @return
	 *         {@code true} if trusted.
	 */
	public boolean isBuiltInServerCertificates() {
		return builtInServerCertificates;
	}
	
	/**
	 * Checks whether the server's host name is verified.
	 * @return
	 *         {@code true} if verified.
	 */
	public boolean isHostnameVerification() {
		return hostnameVerification;
	}
	
	/**
	 * Returns the TLS protocols.
	 * @return
	 *         the TLS protocols or an absent optional for the default ones.
	 */
	public PbOptional<PbStrictFlagSet<HttpClientDomainTlsProtocol>> getTlsProtocols() {
		return tlsProtocols;
	}
	
	/**
	 * Returns the proxy settings.
	 * @return
	 *         the proxy settings or an absent optional.
	 */
	public PbOptional<Proxy> getProxySettings() {
		return proxySettings;
	}
	
	/**
	 * Returns the subprotocols offered to the server.
	 * @return
	 *         the subprotocols.
	 */
	public ImmutableSet<String> getProtocols() {
		return protocols;
	}
	
	
	//
	// Methods
	//
	
	@Override
	public String toString() {
		// The private key is never shown.
		return "iri=" + iri
				+ ", clientCertificate=" + (clientCertificate.isPresent()
						? clientCertificate.get().getSubjectX500Principal() : "-")
				+ ", clientPrivateKey=" + (clientPrivateKey.isPresent() ? "present" : "-")
				+ ", serverCertificates=" + serverCertificates
				+ ", builtInServerCertificates=" + builtInServerCertificates
				+ ", hostnameVerification=" + hostnameVerification
				+ ", tlsProtocols=" + tlsProtocols.toString("default")
				+ ", proxySettings=" + proxySettings.toString("-")
				+ ", protocols=" + protocols;
	}
}
