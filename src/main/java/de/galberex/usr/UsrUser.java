package de.galberex.usr;

import de.galberex.pb.PbArguments;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcObjectTemplate;

/**
 * {@code UsrUser} is a user on whose behalf work is done.
 */
public final class UsrUser
extends PbRcObjectTemplate {
	
	//
	// Constants
	//
	
	/** The sort. */
	private static final PbRcObjectSort SORT = PbRcObjectSort.newInstance("usr", UsrUser.class);
	
	
	//
	// Fields
	//
	
	/** The name. */
	private final String name;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code UsrUser} with the caller's reference.
	 * @param name
	 *        the name.
	 * @return
	 *         the new instance.
	 */
	public static UsrUser newInstance(String name) {
		PbArguments.checkNotNull(name, "name");
		return new UsrUser(name);
	}
	
	/**
	 * Creates a new instance of {@code UsrUser}.
	 * @param name
	 *        the name.
	 */
	private UsrUser(String name) {
		super(SORT);
		this.name = name;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the name.
	 * @return
	 *         the name.
	 */
	public String getName() {
		checkReleased();
		return name;
	}
	
	
	//
	// Implementation
	//
	
	@Override
	protected void onReleaseImpl() {
		// nothing to release
	}
}
