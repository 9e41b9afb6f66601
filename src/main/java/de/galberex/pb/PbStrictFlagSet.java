package de.galberex.pb;

import java.util.EnumSet;
import java.util.Set;

/**
 * {@code PbStrictFlagSet} is an immutable set of enum flags.
 * @param <E>
 *        the flags' type.
 */
public final class PbStrictFlagSet<E extends Enum<E>> {
	
	//
	// Fields
	//
	
	/** The flags. */
	private final Set<E> flags;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a set of the specified flags.
	 * @param first
	 *        the first flag.
	 * @param rest
	 *        the other flags.
	 * @return
	 *         the new instance.
	 */
	@SafeVarargs
	public static <E extends Enum<E>> PbStrictFlagSet<E> of(E first, E... rest) {
		PbArguments.checkNotNull(first, "first");
		return new PbStrictFlagSet<E>(EnumSet.of(first, rest));
	}
	
	/**
	 * Creates a new instance of {@code PbStrictFlagSet}.
	 * @param flags
	 *        the flags, owned by this set.
	 */
	private PbStrictFlagSet(Set<E> flags) {
		super();
		this.flags = flags;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Checks if the specified flag is in this set.
	 * @param flag
	 *        the flag.
	 * @return
	 *         {@code true} if contained.
	 */
	public boolean contains(E flag) {
		return flags.contains(PbArguments.checkNotNull(flag, "flag"));
	}
	
	@Override
	public String toString() {
		return flags.toString();
	}
}
