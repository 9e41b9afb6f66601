package de.galberex.xzwo.cry.x509;

import com.google.common.collect.ImmutableList;

import java.security.cert.X509Certificate;
import java.util.Iterator;

/**
 * {@code CryX509CertificateList} is an immutable list of X.509 certificates.
 */
public final class CryX509CertificateList
implements Iterable<X509Certificate> {
	
	//
	// Constants
	//
	
	/** The empty instance. */
	private static final CryX509CertificateList EMPTY_INSTANCE =
			new CryX509CertificateList(ImmutableList.<X509Certificate>of());
	
	
	//
	// Fields
	//
	
	/** The certificates. */
	private final ImmutableList<X509Certificate> certificates;
	
	
	//
	// Constructor
	//
	
	/**
	 * Returns the empty list.
	 * @return
	 *         the empty list.
	 */
	public static CryX509CertificateList getEmptyInstance() {
		return EMPTY_INSTANCE;
	}
	
	/**
	 * Creates a list of the specified certificates.
	 * @param certificates
	 *        the certificates.
	 * @return
	 *         the new instance.
	 */
	public static CryX509CertificateList newInstance(X509Certificate... certificates) {
		return new CryX509CertificateList(ImmutableList.copyOf(certificates));
	}
	
	/**
	 * Creates a new instance of {@code CryX509CertificateList}.
	 * @param certificates
	 *        the certificates.
	 */
	private CryX509CertificateList(ImmutableList<X509Certificate> certificates) {
		super();
		this.certificates = certificates;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Checks if the list is empty.
	 * @return
	 *         {@code true} if empty.
	 */
	public boolean isEmpty() {
		return certificates.isEmpty();
	}
	
	
	//
	// Methods
	//
	
	@Override
	public Iterator<X509Certificate> iterator() {
		return certificates.iterator();
	}
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("[");
		for (X509Certificate certificate : certificates) {
			text.append(text.length() > 1 ? ", " : "").append(certificate.getSubjectX500Principal());
		}
		return text.append("]").toString();
	}
}
