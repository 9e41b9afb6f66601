package de.galberex.trace;

import de.galberex.pb.PbArguments;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@code TraceStream} writes the trace lines of one object to the {@code java.util.logging}
 * logger {@code de.galberex.trace}, at FINE, and at INFO once the stream is notable.
 */
public final class TraceStream {
	
	//
	// Constants
	//
	
	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger("de.galberex.trace");
	
	
	//
	// Fields
	//
	
	/** The parent anchor factory. */
	private final TraceAnchorFactory parentAnchorFactory;
	
	/** The anchor: the parent's parts followed by this stream's own part. */
	private final String anchor;
	
	/** Whether the stream is notable. */
	private volatile boolean notable;
	
	
	//
	// Constructor
	//
	
	/**
	 * Creates a new instance of {@code TraceStream}.
	 * @param parentAnchorFactory
	 *        the parent anchor factory.
	 * @param part
	 *        the stream's own anchor part.
	 * @return
	 *         the new instance.
	 */
	public static TraceStream newInstance(TraceAnchorFactory parentAnchorFactory, String part) {
		PbArguments.checkNotNull(parentAnchorFactory, "parentAnchorFactory");
		PbArguments.checkNotNull(part, "part");
		return new TraceStream(parentAnchorFactory, part);
	}
	
	/**
	 * Creates a new instance of {@code TraceStream}.
	 * @param parentAnchorFactory
	 *        the parent anchor factory.
	 * @param part
	 *        the own anchor part.
	 */
	private TraceStream(TraceAnchorFactory parentAnchorFactory, String part) {
		super();
		this.parentAnchorFactory = parentAnchorFactory;
		String parent = parentAnchorFactory.toString();
		anchor = parent.isEmpty() ? part : parent + "/" + part;
	}
	
	
	//
	// Getters
	//
	
	/**
	 * Returns the parent anchor factory.
	 * @return
	 *         the parent anchor factory.
	 */
	public TraceAnchorFactory parentAnchorFactory() {
		return parentAnchorFactory;
	}
	
	
	//
	// Methods
	//
	
	/**
	 * Makes the stream notable: later lines are written at INFO.
	 */
	public void setNotable() {
		notable = true;
	}
	
	/**
	 * Appends a line.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param text
	 *        the text.
	 */
	public void append(Class<?> clazz, String method, String text) {
		write(clazz, method, text, null);
	}
	
	/**
	 * Appends a formatted line.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param format
	 *        the format.
	 * @param args
	 *        the arguments.
	 */
	public void appendFmt(Class<?> clazz, String method, String format, Object... args) {
		write(clazz, method, String.format(format, args), null);
	}
	
	/**
	 * Makes the stream notable and appends a formatted line.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param format
	 *        the format.
	 * @param args
	 *        the arguments.
	 */
	public void appendFmtNotable(Class<?> clazz, String method, String format, Object... args) {
		setNotable();
		appendFmt(clazz, method, format, args);
	}
	
	/**
	 * Appends a formatted line followed by the text of a buffer.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param format
	 *        the format.
	 * @param buffer
	 *        the buffer's text.
	 * @param withBuffer
	 *        {@code true} if the buffer's text follows the message.
	 * @param args
	 *        the arguments.
	 */
	public void appendFmtBuffer(Class<?> clazz, String method, String format, String buffer,
			boolean withBuffer, Object... args) {
		String text = String.format(format, args);
		write(clazz, method, withBuffer ? text + "\n" + buffer : text, null);
	}
	
	/**
	 * Appends a line with an exception.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param text
	 *        the text.
	 * @param exception
	 *        the exception.
	 */
	public void appendException(Class<?> clazz, String method, String text, Throwable exception) {
		write(clazz, method, text, exception);
	}
	
	/**
	 * Makes the stream notable and appends an exception.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param exception
	 *        the exception.
	 */
	public void appendExceptionNotable(Class<?> clazz, String method, Throwable exception) {
		appendExceptionNotable(clazz, method, String.valueOf(exception), exception);
	}
	
	/**
	 * Makes the stream notable and appends a line with an exception.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param text
	 *        the text.
	 * @param exception
	 *        the exception.
	 */
	public void appendExceptionNotable(Class<?> clazz, String method, String text, Throwable exception) {
		setNotable();
		write(clazz, method, text, exception);
	}
	
	/**
	 * Makes the stream notable and appends a formatted line with an exception.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param format
	 *        the format.
	 * @param exception
	 *        the exception.
	 * @param args
	 *        the arguments.
	 */
	public void appendFmtExceptionNotable(Class<?> clazz, String method, String format,
			Throwable exception, Object... args) {
		appendExceptionNotable(clazz, method, String.format(format, args), exception);
	}
	
	/**
	 * Appends a line telling the new value of a property.
	 * @param name
	 *        the property's name.
	 * @param value
	 *        the property's value.
	 */
	public void setProperty(String name, Object value) {
		write(TraceStream.class, "setProperty", name + " = " + value, null);
	}
	
	/**
	 * Appends a line telling the configuration of the traced object.
	 * @param configuration
	 *        the configuration.
	 */
	public void setConfiguration(Object configuration) {
		write(TraceStream.class, "setConfiguration", String.valueOf(configuration), null);
	}
	
	
	//
	// Implementation
	//
	
	/**
	 * Writes a line to the logger.
	 * @param clazz
	 *        the writing class.
	 * @param method
	 *        the writing method.
	 * @param text
	 *        the text.
	 * @param exception
	 *        the exception or null.
	 */
	private void write(Class<?> clazz, String method, String text, Throwable exception) {
		Level level = notable ? Level.INFO : Level.FINE;
		if (LOGGER.isLoggable(level)) {
			LOGGER.log(level, anchor + " " + clazz.getSimpleName() + "." + method + ": " + text, exception);
		}
	}
}
