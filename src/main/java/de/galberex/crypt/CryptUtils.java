package de.galberex.crypt;

import de.galberex.crypt.xzwo_additions.cry.CryX509CertificateChainAndPrivateKey;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;
import de.galberex.trace.TraceStream;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@code CryptUtils} builds in-memory key and trust stores.
 */
public final class CryptUtils {
	
	//
	// Constants
	//
	
	/** The alias of the key entry. */
	private static final String KEY_ALIAS = "key";
	
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private CryptUtils() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Creates an in-memory PKCS12 key store with one key entry.
	 * @param chainAndKey
	 *        the certificate chain and private key.
	 * @param password
	 *        the password of the store and the entry.
	 * @return
	 *         the key store.
	 * @throws PbException
	 *         if the store could not be created.
	 */
	public static KeyStore createKeyStore(CryX509CertificateChainAndPrivateKey chainAndKey, String password)
			throws PbException {
		PbArguments.checkNotNull(chainAndKey, "chainAndKey");
		PbArguments.checkNotNull(password, "password");
		List<Certificate> chain = new ArrayList<Certificate>();
		chain.add(chainAndKey.getCertificate());
		for (X509Certificate intermediate : chainAndKey.getIntermediates()) {
			chain.add(intermediate);
		}
		try {
			KeyStore keyStore = newEmptyStore();
			keyStore.setKeyEntry(KEY_ALIAS, chainAndKey.getPrivateKey(), password.toCharArray(),
					chain.toArray(new Certificate[chain.size()]));
			return keyStore;
		} catch (GeneralSecurityException e) {
			throw PbException.newInstance("Creating key store failed.", e);
		}
	}
	
	/**
	 * Creates an in-memory PKCS12 trust store with one certificate entry per certificate.
	 * @param certificates
	 *        the trusted certificates.
	 * @return
	 *         the trust store.
	 * @throws PbException
	 *         if the store could not be created.
	 */
	public static KeyStore createTrustStore(CryX509CertificateList certificates) throws PbException {
		PbArguments.checkNotNull(certificates, "certificates");
		try {
			KeyStore trustStore = newEmptyStore();
			int index = 0;
			for (X509Certificate certificate : certificates) {
				trustStore.setCertificateEntry("certificate-" + index++, certificate);
			}
			return trustStore;
		} catch (GeneralSecurityException e) {
			throw PbException.newInstance("Creating trust store failed.", e);
		}
	}
	
	/**
	 * Traces the alias and subject of each entry of a key store.
	 * @param trs
	 *        the trace stream.
	 * @param keyStore
	 *        the key store.
	 */
	public static void traceKeyStore(TraceStream trs, KeyStore keyStore) {
		traceStore(trs, "traceKeyStore", keyStore);
	}
	
	/**
	 * Traces the alias and subject of each entry of a trust store.
	 * @param trs
	 *        the trace stream.
	 * @param trustStore
	 *        the trust store.
	 */
	public static void traceTrustStore(TraceStream trs, KeyStore trustStore) {
		traceStore(trs, "traceTrustStore", trustStore);
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Creates an empty in-memory PKCS12 store.
	 * @return
	 *         the store.
	 * @throws GeneralSecurityException
	 *         if PKCS12 is not available.
	 */
	private static KeyStore newEmptyStore() throws GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			store.load(null, null);
		} catch (IOException e) {
			throw new GeneralSecurityException("Initializing the store failed.", e);
		}
		return store;
	}
	
	/**
	 * Traces the alias and subject of each entry of a store.
	 * @param trs
	 *        the trace stream.
	 * @param method
	 *        the tracing method.
	 * @param store
	 *        the store.
	 */
	private static void traceStore(TraceStream trs, String method, KeyStore store) {
		PbArguments.checkNotNull(trs, "trs");
		PbArguments.checkNotNull(store, "store");
		try {
			for (String alias : Collections.list(store.aliases())) {
				Certificate certificate = store.getCertificate(alias);
				trs.appendFmt(CryptUtils.class, method, "Entry: %s, Subject: %s", alias,
						certificate instanceof X509Certificate
								? ((X509Certificate) certificate).getSubjectX500Principal() : "-");
			}
		} catch (GeneralSecurityException e) {
			trs.appendException(CryptUtils.class, method, "Reading store failed.", e);
		}
	}
}
