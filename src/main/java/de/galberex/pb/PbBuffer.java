package de.galberex.pb;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * {@code PbBuffer} is an immutable sequence of bytes.
 */
public final class PbBuffer {
	
	//
	// Fields
	//
	
	/** The bytes. */
	private final byte[] bytes;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a buffer holding a copy of the specified bytes.
	 * @param bytes
	 *        the bytes.
	 * @param offset
	 *        the offset of the first byte to copy.
	 * @param length
	 *        the number of bytes to copy.
	 * @return
	 *         the new instance.
	 */
	public static PbBuffer copyOf(byte[] bytes, int offset, int length) {
		PbArguments.checkNotNull(bytes, "bytes");
		return new PbBuffer(Arrays.copyOfRange(bytes, offset, Math.addExact(offset, length)));
	}
	
	/**
	 * Creates a new instance of {@code PbBuffer}.
	 * @param bytes
	 *        the bytes, owned by this buffer.
	 */
	private PbBuffer(byte[] bytes) {
		super();
		this.bytes = bytes;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the number of bytes.
	 * @return
	 *         the size.
	 */
	public int size() {
		return bytes.length;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Returns a read-only byte buffer over the bytes.
	 * @return
	 *         the byte buffer.
	 */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
	}
}
