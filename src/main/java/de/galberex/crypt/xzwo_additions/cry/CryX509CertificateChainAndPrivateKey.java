package de.galberex.crypt.xzwo_additions.cry;

import de.galberex.pb.PbArguments;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * {@code CryX509CertificateChainAndPrivateKey} is a certificate, the intermediate certificates
 * of its chain, and its private key.
 */
public final class CryX509CertificateChainAndPrivateKey {
	
	//
	// Fields
	//
	
	/** The certificate. */
	private final X509Certificate certificate;
	
	/** The intermediate certificates, the issuer of the certificate first. */
	private final CryX509CertificateList intermediates;
	
	/** The private key. */
	private final PrivateKey privateKey;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code CryX509CertificateChainAndPrivateKey}.
	 * @param certificate
	 *        the certificate.
	 * @param intermediates
	 *        the intermediate certificates, the issuer of the certificate first.
	 * @param privateKey
	 *        the private key.
	 * @return
	 *         the new instance.
	 */
	public static CryX509CertificateChainAndPrivateKey newInstance(X509Certificate certificate,
			CryX509CertificateList intermediates, PrivateKey privateKey) {
		PbArguments.checkNotNull(certificate, "certificate");
		PbArguments.checkNotNull(intermediates, "intermediates");
		PbArguments.checkNotNull(privateKey, "privateKey");
		return new CryX509CertificateChainAndPrivateKey(certificate, intermediates, privateKey);
	}
	
	/**
	 * Creates a new instance of {@code CryX509CertificateChainAndPrivateKey}.
	 * @param certificate
	 *        the certificate.
	 * @param intermediates
	 *        the intermediate certificates.
	 * @param privateKey
	 *        the private key.
	 */
	private CryX509CertificateChainAndPrivateKey(X509Certificate certificate,
			CryX509CertificateList intermediates, PrivateKey privateKey) {
		super();
		this.certificate = certificate;
		this.intermediates = intermediates;
		this.privateKey = privateKey;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the certificate.
	 * @return
	 *         the certificate.
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	/**
	 * Returns the intermediate certificates.
	 * @return
	 *         the intermediate certificates.
	 */
	public CryX509CertificateList getIntermediates() {
		return intermediates;
	}
	
	/**
	 * Returns the private key.
	 * @return
	 *         the private key.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
