package de.galberex.xzwo.iri;

import de.galberex.pb.PbArguments;

import java.nio.charset.StandardCharsets;

/**
 * {@code Iri} is an internationalized resource identifier (RFC 3987).
 */
public final class Iri {
	
	//
	// Fields
	//
	
	/** The text. */
	private final String text;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code Iri}.
	 * @param text
	 *        the text.
	 * @return
	 *         the new instance.
	 */
	public static Iri newInstance(String text) {
		PbArguments.checkNotNull(text, "text");
		return new Iri(text);
	}
	
	/**
	 * Creates a new instance of {@code Iri}.
	 * @param text
	 *        the text.
	 */
	private Iri(String text) {
		super();
		this.text = text;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Converts this IRI to the text of a URI: each non-ASCII character is percent-encoded as
	 * UTF-8, the rest is left alone.
	 * @return
	 *         the URI text.
	 */
	public String convertToUri() {
		StringBuilder uri = new StringBuilder(text.length());
		text.codePoints().forEach(codePoint -> {
			if (codePoint < 0x80) {
				uri.append((char) codePoint);
			} else {
				for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
					uri.append(String.format("%%%02X", b & 0xFF));
				}
			}
		});
		return uri.toString();
	}
	
	@Override
	public String toString() {
		return text;
	}
}
