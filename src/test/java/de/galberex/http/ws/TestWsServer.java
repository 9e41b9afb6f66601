package de.galberex.http.ws;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.SuspendToken;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * The test-only websocket server: TLS on a free localhost port, client authentication required.
 * It echoes text and binary; the text "close CODE [REASON]" closes, "drop" drops the connection,
 * "hold" stops its reading (and echoing) until {@link #resumeReading()}. It records the offered
 * subprotocols and each close it receives as "CODE REASON".
 */
public final class TestWsServer implements AutoCloseable {
	
	/** The password of the PKCS12 files in the test resources. */
	private static final String PASSWORD = "changeit";
	
	/** The closes received, as "CODE REASON". */
	public final BlockingQueue<String> closes = new LinkedBlockingQueue<String>();
	
	/** The subprotocols offered by the last client. */
	public volatile List<String> offeredProtocols;
	
	private volatile SuspendToken hold;
	
	private final Server server = new Server();
	
	private final ServerConnector connector;
	
	/**
	 * Starts the server.
	 * @throws Exception
	 *         if it could not start.
	 */
	public TestWsServer() throws Exception {
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStore(load("server.p12"));
		ssl.setKeyStorePassword(PASSWORD);
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("client", certificate("client.p12"));
		ssl.setTrustStore(trustStore);
		ssl.setNeedClientAuth(true);
		// The SNI host check is off, so that a client that skips host name verification can
		// connect through 127.0.0.1.
		HttpConfiguration http = new HttpConfiguration();
		http.addCustomizer(new SecureRequestCustomizer(false));
		connector = new ServerConnector(server, ssl, new HttpConnectionFactory(http));
		connector.setHost("localhost");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		server.setHandler(context);
		JettyWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
			container.setMaxBinaryMessageSize(1 << 26);
			container.addMapping("/ws", (request, response) -> {
				offeredProtocols = request.getSubProtocols();
				if (!offeredProtocols.isEmpty()) {
					response.setAcceptedSubProtocol(offeredProtocols.get(0));
				}
				return new Endpoint();
			});
		});
		server.start();
	}
	
	/**
	 * Returns the IRI text of the endpoint at the specified host.
	 * @param host
	 *        the host.
	 * @return
	 *         the IRI text.
	 */
	public String iri(String host) {
		return "wss://" + host + ":" + connector.getLocalPort() + "/ws";
	}
	
	/**
	 * Resumes the reading stopped by "hold".
	 */
	public void resumeReading() {
		hold.resume();
	}
	
	@Override
	public void close() throws Exception {
		server.stop();
	}
	
	/**
	 * Loads a PKCS12 file of the test resources.
	 * @param name
	 *        the file name.
	 * @return
	 *         the key store.
	 * @throws Exception
	 *         if it could not be loaded.
	 */
	public static KeyStore load(String name) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = TestWsServer.class.getResourceAsStream("/" + name)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		return keyStore;
	}
	
	/**
	 * Returns the certificate of a PKCS12 file of the test resources.
	 * @param name
	 *        the file name.
	 * @return
	 *         the certificate.
	 * @throws Exception
	 *         if it could not be loaded.
	 */
	public static X509Certificate certificate(String name) throws Exception {
		KeyStore keyStore = load(name);
		return (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
	}
	
	/**
	 * Returns the client's private key.
	 * @return
	 *         the private key.
	 * @throws Exception
	 *         if it could not be loaded.
	 */
	public static PrivateKey clientKey() throws Exception {
		return (PrivateKey) load("client.p12").getKey("client", PASSWORD.toCharArray());
	}
	
	/** One connection's endpoint. */
	private final class Endpoint implements WebSocketListener {
		
		private Session session;
		
		private boolean held;
		
		@Override
		public void onWebSocketConnect(Session session) {
			this.session = session;
		}
		
		@Override
		public void onWebSocketText(String message) {
			String[] words = message.split(" ", 3);
			if (words[0].equals("close")) {
				session.close(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
			} else if (message.equals("drop")) {
				session.disconnect();
			} else if (message.equals("hold")) {
				held = true;
				hold = session.suspend();
			} else if (!held) {
				session.getRemote().sendString(message, WriteCallback.NOOP);
			}
		}
		
		@Override
		public void onWebSocketBinary(byte[] payload, int offset, int length) {
			if (!held) {
				session.getRemote().sendBytes(ByteBuffer.wrap(payload, offset, length), WriteCallback.NOOP);
			}
		}
		
		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			closes.add(statusCode + " " + reason);
		}
	}
}
