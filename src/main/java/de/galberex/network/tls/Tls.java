package de.galberex.network.tls;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ObjectArrays;

import de.galberex.pb.PbArguments;
import de.galberex.pb.PbException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * {@code Tls} builds the key managers, trust managers and SSL contexts of TLS connections.
 */
public final class Tls {
	
	//
	// Constructor
	//
	
	/**
	 * Prevents instances.
	 */
	private Tls() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Creates the key managers of a key store.
	 * @param keyStore
	 *        the key store.
	 * @param password
	 *        the password of its key entries.
	 * @return
	 *         the key managers.
	 * @throws PbException
	 *         if they could not be created.
	 */
	public static ImmutableList<KeyManager> createKeyManagers(KeyStore keyStore, String password)
			throws PbException {
		PbArguments.checkNotNull(keyStore, "keyStore");
		PbArguments.checkNotNull(password, "password");
		try {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, password.toCharArray());
			return ImmutableList.copyOf(factory.getKeyManagers());
		} catch (GeneralSecurityException e) {
			throw PbException.newInstance("Creating key managers failed.", e);
		}
	}
	
	/**
	 * Creates the trust managers that trust the certificates of a trust store.
	 * @param trustStore
	 *        the trust store.
	 * @return
	 *         the trust managers.
	 * @throws PbException
	 *         if they could not be created.
	 */
	public static ImmutableList<X509TrustManager> newCustomTrustManagers(KeyStore trustStore) throws PbException {
		return newTrustManagers(PbArguments.checkNotNull(trustStore, "trustStore"));
	}
	
	/**
	 * Creates the trust managers that trust the JDK's certificate authorities.
	 * @return
	 *         the trust managers.
	 * @throws PbException
	 *         if they could not be created.
	 */
	public static ImmutableList<X509TrustManager> newBuiltInTrustManagers() throws PbException {
		return newTrustManagers(null);
	}
	
	/**
	 * Creates a trust manager that trusts what either the JDK's certificate authorities or the
	 * certificates of a trust store trust.
	 * @param trustStore
	 *        the trust store.
	 * @return
	 *         the trust manager.
	 * @throws PbException
	 *         if it could not be created.
	 */
	public static X509TrustManager newBuiltInAndCustomTrustManager(KeyStore trustStore) throws PbException {
		ImmutableList<X509TrustManager> trustManagers = ImmutableList.<X509TrustManager>builder()
				.addAll(newBuiltInTrustManagers()).addAll(newCustomTrustManagers(trustStore)).build();
		return new X509TrustManager() {
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				check(chain, authType, false);
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				check(chain, authType, true);
			}
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				X509Certificate[] issuers = new X509Certificate[0];
				for (X509TrustManager trustManager : trustManagers) {
					issuers = ObjectArrays.concat(issuers, trustManager.getAcceptedIssuers(), X509Certificate.class);
				}
				return issuers;
			}
			
			private void check(X509Certificate[] chain, String authType, boolean server)
					throws CertificateException {
				CertificateException failure = new CertificateException("No trust manager trusts the chain.");
				for (X509TrustManager trustManager : trustManagers) {
					try {
						if (server) {
							trustManager.checkServerTrusted(chain, authType);
						} else {
							trustManager.checkClientTrusted(chain, authType);
						}
						return;
					} catch (CertificateException e) {
						failure.addSuppressed(e);
					}
				}
				throw failure;
			}
		};
	}
	
	/**
	 * Creates an SSL context. An empty trust manager list trusts nothing.
	 * @param keyManagers
	 *        the key managers.
	 * @param trustManagers
	 *        the trust managers.
	 * @return
	 *         the SSL context.
	 * @throws PbException
	 *         if it could not be created.
	 */
	public static SSLContext createSslContext(ImmutableList<KeyManager> keyManagers,
			ImmutableList<X509TrustManager> trustManagers) throws PbException {
		PbArguments.checkNotNull(keyManagers, "keyManagers");
		PbArguments.checkNotNull(trustManagers, "trustManagers");
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// An empty array, never null: null would mean the JDK's default trust.
			sslContext.init(keyManagers.toArray(new KeyManager[0]), trustManagers.toArray(new TrustManager[0]), null);
			return sslContext;
		} catch (GeneralSecurityException e) {
			throw PbException.newInstance("Creating SSL context failed.", e);
		}
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Creates the X.509 trust managers of a trust store.
	 * @param trustStore
	 *        the trust store, or null for the JDK's certificate authorities.
	 * @return
	 *         the trust managers.
	 * @throws PbException
	 *         if they could not be created.
	 */
	private static ImmutableList<X509TrustManager> newTrustManagers(KeyStore trustStore) throws PbException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trustStore);
			ImmutableList.Builder<X509TrustManager> trustManagers = ImmutableList.builder();
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					trustManagers.add((X509TrustManager) trustManager);
				}
			}
			return trustManagers.build();
		} catch (GeneralSecurityException e) {
			throw PbException.newInstance("Creating trust managers failed.", e);
		}
	}
}
