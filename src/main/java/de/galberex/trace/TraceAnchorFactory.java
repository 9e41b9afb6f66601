package de.galberex.trace;

import de.galberex.pb.PbArguments;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code TraceAnchorFactory} collects the ordered parts that name where a trace line comes from.
 */
public final class TraceAnchorFactory {
	
	//
	// Fields
	//
	
	/** The parts. */
	private final List<String> parts = new ArrayList<String>();
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new, empty instance of {@code TraceAnchorFactory}, the root of a caller's anchors.
	 * @return
	 *         the new instance.
	 */
	public static TraceAnchorFactory newInstance() {
		return new TraceAnchorFactory();
	}
	
	/**
	 * Creates a new instance of {@code TraceAnchorFactory}.
	 */
	private TraceAnchorFactory() {
		super();
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Adds a part.
	 * @param part
	 *        the part.
	 */
	public synchronized void addPart(String part) {
		parts.add(PbArguments.checkNotNull(part, "part"));
	}
	
	@Override
	public synchronized String toString() {
		return String.join("/", parts);
	}
}
