package de.galberex.http;

/**
 * {@code HttpModule} is the module of the http classes; it names their reference counted sorts.
 */
public enum HttpModule {
	
	/** The instance. */
	INSTANCE;
	
	
	@Override
	public String toString() {
		return "http";
	}
}
