/*
 * Exercises the client socket against one TLS test server, started once for the whole class.
 * options builds setup options with the test client certificate and key, trusting only the test
 * server certificate. setup waits up to 30 seconds for a setup's end, takes its result and cleans
 * up the setup. open retains the socket and cleans up the result. failure instead joins the
 * messages of a failed result's cause chain. The tests cover setup failures, sending, receiving,
 * closes from either side, dropped connections, user references and aborting a connecting setup.
 */
package de.galberex.http.ws.client;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import de.galberex.http.client.HttpClientDomainTlsProtocol;
import de.galberex.http.ws.HttpWsCloseState;
import de.galberex.http.ws.HttpWsMessage;
import de.galberex.http.ws.HttpWsStatusCode;
import de.galberex.http.ws.TestWsServer;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbExpected;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbStrictFlagSet;
import de.galberex.pb.PbVoid;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;
import de.galberex.xzwo.iri.Iri;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the client socket, against the test server.
 */
class HttpWsClientSocketTest {
	
	/**
	 * One server serves all tests, so its queue of closes collects entries from every test's
	 * sockets.
	 */
	private static TestWsServer server;
	
	@BeforeAll
	static void startServer() throws Exception {
		server = new TestWsServer();
	}
	
	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}
	
	private static HttpWsClientSocketSetupOptions.Builder options(String iri) throws Exception {
		// Built-in server certificates are off, so only the test server's own certificate is
		// trusted unless a test turns them on.
		return HttpWsClientSocketSetupOptions.Builder.newInstance(Iri.newInstance(iri))
				.setClientCertificate(TestWsServer.certificate("client.p12"))
				.setClientPrivateKey(TestWsServer.clientKey())
				.setServerCertificates(CryX509CertificateList.newInstance(TestWsServer.certificate("server.p12")))
				.setBuiltInServerCertificates(false);
	}
	
	private static HttpWsClientSocketSetupOptions.Builder options() throws Exception {
		return options(server.iri("localhost"));
	}
	
	private static PbExpected<HttpWsClientSocket> setup(HttpWsClientSocketSetupOptions options,
			PbOptional<UsrUser> user, TraceAnchorFactory anchorFactory) throws Exception {
		HttpWsClientSocketSetup setup = HttpWsClientSocketSetup.newInstance(options, user, anchorFactory);
		CountDownLatch end = new CountDownLatch(1);
		setup.addEndSignalable(end::countDown);
		// The test fails if the setup has not ended within 30 seconds. The setup is cleaned up
		// even when getResult throws.
		assertTrue(end.await(30, SECONDS));
		try {
			return setup.getResult();
		} finally {
			PbRcReferences.cleanup(setup);
		}
	}
	
	private static HttpWsClientSocket open(HttpWsClientSocketSetupOptions options) throws Exception {
		return open(options, TraceAnchorFactory.newInstance());
	}
	
	private static HttpWsClientSocket open(HttpWsClientSocketSetupOptions options, TraceAnchorFactory anchorFactory)
			throws Exception {
		PbExpected<HttpWsClientSocket> result = setup(options, PbOptional.empty(), anchorFactory);
		try {
			// Retaining before the result's cleanup leaves the caller with one reference to the
			// socket, which it must clean up itself.
			return PbRcReferences.retain(result.get());
		} finally {
			PbRcReferences.cleanup(result);
		}
	}
	
	/** Returns the messages of the failure's causes, each after " / ". */
	private static String failure(HttpWsClientSocketSetupOptions options) throws Exception {
		PbExpected<HttpWsClientSocket> result = setup(options, PbOptional.empty(), TraceAnchorFactory.newInstance());
		try {
			assertFalse(result.isPresent());
			StringBuilder messages = new StringBuilder();
			// Walks from the result's exception down through its causes and puts " / " before each
			// message, so a two-level chain reads " / outer / inner".
			for (Throwable e = result.getException(); e != null; e = e.getCause()) {
				messages.append(" / ").append(e.getMessage());
			}
			return messages.toString();
		} finally {
			PbRcReferences.cleanup(result);
		}
	}
	
	private static HttpWsMessage receive(HttpWsClientSocket socket) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, so it gives up after about ten seconds without
		// a message.
		for (int i = 0; i < 1000; i++) {
			PbOptional<HttpWsMessage> message = socket.receive();
			if (message.isPresent()) {
				return message.get();
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No message received.");
	}
	
	private static CountDownLatch closed(HttpWsClientSocket socket) {
		CountDownLatch closed = new CountDownLatch(1);
		socket.addClosedSignalable(closed::countDown);
		return closed;
	}
	
	@Test
	void connectsWithClientCertificate() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		assertFalse(socket.isClosed());
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void setupFailsOnMissingOrUnsupportedOptions() throws Exception {
		// Each failure text starts with the setup's own message and then the specific cause, as
		// laid out by failure.
		String prefix = " / Cient websocket setup failed. / ";
		assertTrue(failure(HttpWsClientSocketSetupOptions.Builder.newInstance(Iri.newInstance(server.iri("localhost")))
				.build()).startsWith(prefix + "The client certificate is missing."));
		assertTrue(failure(HttpWsClientSocketSetupOptions.Builder.newInstance(Iri.newInstance(server.iri("localhost")))
				.setClientCertificate(TestWsServer.certificate("client.p12")).build())
				.startsWith(prefix + "The client private key is missing."));
		assertTrue(failure(options().setProxySettings(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)))
				.build()).startsWith(prefix + "Using proxy settings is not yet supprted."));
		// The space in the path is not percent-encoded by convertToUri, which encodes only
		// non-ASCII characters, so the conversion to a URI fails.
		assertTrue(failure(options(server.iri("localhost") + "/a b").build())
				.startsWith(prefix + "Converting IRI to URI failed."));
	}
	
	@Test
	void setupHonoursTrustAndHostnameVerification() throws Exception {
		// With no listed certificates but built-in ones enabled, path building fails. With
		// neither, no trust manager is available at all.
		assertTrue(failure(options().setServerCertificates(CryX509CertificateList.getEmptyInstance())
				.setBuiltInServerCertificates(true).build()).contains("PKIX path building failed"));
		assertTrue(failure(options().setServerCertificates(CryX509CertificateList.getEmptyInstance()).build())
				.contains("No X509TrustManager implementation available"));
		assertTrue(failure(options(server.iri("127.0.0.1")).build()).contains("127.0.0.1"));
		PbRcReferences.cleanup(open(options(server.iri("127.0.0.1")).setHostnameVerification(false).build()));
		PbRcReferences.cleanup(open(options().setBuiltInServerCertificates(true).build()));
	}
	
	@Test
	void setupFailsOnRefusedProtocolsAndNoListener() throws Exception {
		// Limiting the client to TLSv1_1 leaves no protocol the server accepts.
		assertTrue(failure(options().setTlsProtocols(PbStrictFlagSet.of(HttpClientDomainTlsProtocol.TLSv1_1)).build())
				.contains("No appropriate protocol"));
		int port;
		// Binding port 0 and closing the socket again yields a port with no listener, so the
		// connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertTrue(failure(options("wss://localhost:" + port + "/ws").build()).contains("Connection refused"));
	}
	
	@Test
	void offersSubprotocols() throws Exception {
		PbRcReferences.cleanup(open(options().setProtocols(ImmutableSet.of("chat", "superchat")).build()));
		// The test server records the offered list and accepts its first entry.
		assertEquals(List.of("chat", "superchat"), server.offeredProtocols);
	}
	
	@Test
	void sendsText() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		// The value inside the send result yields the PbVoid singleton, and the server echoes the
		// text back.
		assertSame(PbVoid.getInstance(), socket.sendTextMessage("hello").get().get());
		assertEquals("hello", receive(socket).asText().getMessage());
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void sendsBinary() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		byte[] bytes = {1, 2, 3};
		assertSame(PbVoid.getInstance(), socket.sendBinaryMessage(PbBuffer.copyOf(bytes, 0, 3)).get().get());
		byte[] echo = new byte[3];
		receive(socket).asBinary().getMessage().toByteBuffer().get(echo);
		assertArrayEquals(bytes, echo);
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void limitsPendingSendsAndTellsWhenReady() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		// The "hold" send is awaited first. Once the server has read it, it stops reading, so the
		// large messages pile up on the client.
		socket.sendTextMessage("hold").get().get();
		PbBuffer big = PbBuffer.copyOf(new byte[16 << 20], 0, 16 << 20);
		// Each message is 16 << 20 = 16,777,216 bytes, within the server's 64 MiB limit. Ten are
		// taken, and the eleventh is refused with an empty result while send readiness is off.
		for (int i = 0; i < 10; i++) {
			assertTrue(socket.sendBinaryMessage(big).isPresent());
		}
		assertFalse(socket.sendBinaryMessage(big).isPresent());
		assertFalse(socket.isSendReady());
		CountDownLatch alerted = new CountDownLatch(1);
		socket.addSendReadyAlertable(alerted::countDown);
		CountDownLatch waited = new CountDownLatch(1);
		new Thread(() -> {
			try {
				socket.sendReadyWait();
				waited.countDown();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}).start();
		// The waiter must still be blocked after 200 ms. Resuming the server's reading then drains
		// the pending sends and releases both the alert and the waiter.
		assertFalse(waited.await(200, MILLISECONDS));
		server.resumeReading();
		assertTrue(alerted.await(30, SECONDS));
		assertTrue(waited.await(30, SECONDS));
		assertTrue(socket.isSendReady());
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void receivesInOrderAndTellsWhenReady() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		// Before anything is sent, nothing is queued and the socket is not receive-ready.
		assertFalse(socket.receive().isPresent());
		assertFalse(socket.isReceiveReady());
		CountDownLatch alerted = new CountDownLatch(1);
		socket.addReceiveReadyAlertable(alerted::countDown);
		socket.sendTextMessage("one");
		socket.sendBinaryMessage(PbBuffer.copyOf(new byte[] {2}, 0, 1));
		// The alert fires once something has arrived. The text and binary echoes then come out in
		// the order they were sent.
		assertTrue(alerted.await(30, SECONDS));
		assertTrue(socket.isReceiveReady());
		assertEquals("one", receive(socket).asText().getMessage());
		assertEquals(1, receive(socket).asBinary().getMessage().size());
		assertFalse(socket.receive().isPresent());
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void reportsThePeersClose() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		CountDownLatch closed = closed(socket);
		socket.sendTextMessage("before");
		socket.sendTextMessage("close 1001");
		// Waits until the "before" echo is queued, then another 300 ms. The socket must stay open
		// while that message is unread, and close once it has been received.
		while (!socket.isReceiveReady()) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
		assertFalse(socket.isClosed());
		assertEquals("before", receive(socket).asText().getMessage());
		assertTrue(closed.await(30, SECONDS));
		assertTrue(socket.isClosed());
		assertEquals(HttpWsStatusCode.GOING_AWAY, socket.getClosedState().get().getStatusCode());
		// The server's close for "close 1001" carries no reason, which the socket reports as an
		// empty string.
		assertEquals("", socket.getClosedState().get().getReason().get());
		PbRcReferences.cleanup(socket);
		
		socket = open(options().build());
		closed = closed(socket);
		// A peer close with code 4000 ends as PROTOCOL_ERROR, with a reason quoting the code and
		// "x".
		socket.sendTextMessage("close 4000 x");
		assertTrue(closed.await(30, SECONDS));
		HttpWsCloseState state = socket.getClosedState().get();
		assertEquals(HttpWsStatusCode.PROTOCOL_ERROR, state.getStatusCode());
		assertEquals("Close status code is invalid. Status code: 4000, Reason: \"x\"", state.getReason().get());
		PbRcReferences.cleanup(socket);
	}
	
	/** Opens a socket under the anchor part, runs the closing, and waits for its Jetty client to stop. */
	private static boolean closeAndAwaitStop(String part, Consumer<HttpWsClientSocket> closing) throws Exception {
		// The part comes first in the anchor, so the handler can tell this socket's cleanup lines
		// from those of other tests.
		TraceAnchorFactory anchorFactory = TraceAnchorFactory.newInstance();
		anchorFactory.addPart(part);
		HttpWsClientSocket socket = open(options().build(), anchorFactory);
		CountDownLatch stopped = new CountDownLatch(1);
		Logger logger = Logger.getLogger("de.galberex.trace");
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// TraceStream writes each line as the anchor, a space, then class and method. The
				// cleanup's lines therefore begin with "part/HttpWsClientSocketCleanup#".
				if (record.getMessage().startsWith(part + "/HttpWsClientSocketCleanup#")
						&& record.getMessage().endsWith("Stopping jetty websocket client successful.")) {
					stopped.countDown();
				}
			}
			
			@Override
			public void flush() {
			}
			
			@Override
			public void close() {
			}
		};
		// Lines that are not notable are written at FINE. The logger must pass FINE for the stop
		// line to reach the handler, and setting null afterwards makes it inherit its parent's
		// level again.
		logger.setLevel(Level.FINE);
		logger.addHandler(handler);
		try {
			closing.accept(socket);
			// The release comes after the closing step, so cleanup runs with whatever close state
			// that step left.
			PbRcReferences.cleanup(socket);
			return stopped.await(10, SECONDS);
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(null);
		}
	}
	
	@Test
	void closesLocallyAndStopsTheClient() throws Exception {
		assertTrue(closeAndAwaitStop("local", socket -> socket.setCloseStateToSend(
				HttpWsCloseState.newInstance(HttpWsStatusCode.GOING_AWAY, PbOptional.of("bye")))));
		// Other tests' sockets may close meanwhile.
		String close;
		// A null after a 30-second poll ends the loop and fails the assertion below.
		do {
			close = server.closes.poll(30, SECONDS);
		} while (close != null && !close.equals("1001 bye"));
		assertEquals("1001 bye", close);
	}
	
	@Test
	void endsByTheCloseTimeoutWhenThePeerDoesNotAnswer() throws Exception {
		long start = System.nanoTime();
		// The held server never answers the close, so the client can only stop after the close
		// timeout. The elapsed time must therefore be at least three seconds.
		assertTrue(closeAndAwaitStop("timeout", socket -> {
			try {
				socket.sendTextMessage("hold").get().get();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		assertTrue(System.nanoTime() - start >= SECONDS.toNanos(3));
	}
	
	@Test
	void reportsADroppedConnection() throws Exception {
		HttpWsClientSocket socket = open(options().build());
		CountDownLatch error = new CountDownLatch(1);
		socket.addErrorSignalable(error::countDown);
		CountDownLatch closed = closed(socket);
		// "drop" makes the server disconnect without a close, which must raise the error signal
		// and end in ABNORMAL_CLOSURE.
		socket.sendTextMessage("drop");
		assertTrue(error.await(30, SECONDS));
		assertTrue(socket.getError().isPresent());
		assertTrue(closed.await(30, SECONDS));
		assertEquals(HttpWsStatusCode.ABNORMAL_CLOSURE, socket.getClosedState().get().getStatusCode());
		PbRcReferences.cleanup(socket);
	}
	
	@Test
	void keepsTheUsers() throws Exception {
		UsrUser alice = UsrUser.newInstance("alice");
		PbExpected<HttpWsClientSocket> result = setup(options().build(), PbOptional.of(alice), TraceAnchorFactory.newInstance());
		HttpWsClientSocket socket = result.get();
		assertSame(alice, socket.initiatingUser().get());
		// The test cleans up the value from getInitiatingUser, but not the user returned by
		// initiatingUser.
		PbOptional<UsrUser> initiating = socket.getInitiatingUser();
		assertSame(alice, initiating.get());
		PbRcReferences.cleanup(initiating);
		assertSame(alice, socket.getUser().get());
		UsrUser bob = UsrUser.newInstance("bob");
		socket.setUser(bob);
		assertEquals("bob", socket.getUser().get().getName());
		// The test drops its own references to alice and the result. After that, only the socket
		// can keep alice from being released, and a released user's getName throws
		// IllegalStateException.
		PbRcReferences.cleanup(alice);
		PbRcReferences.cleanup(result);
		// The socket drops its user references once its task has halted.
		for (long end = System.nanoTime() + SECONDS.toNanos(30); ; Thread.sleep(10)) {
			try {
				alice.getName();
				assertTrue(System.nanoTime() < end, "alice is still referenced");
			} catch (IllegalStateException e) {
				break;
			}
		}
		// bob stays usable because the test never released its own reference to him.
		assertEquals("bob", bob.getName());
	}
	
	@Test
	void givesTheIri() throws Exception {
		HttpWsClientSocketSetupOptions options = options().build();
		HttpWsClientSocket socket = open(options);
		// The socket gives back the very Iri object held by the options.
		assertSame(options.getIri(), socket.getIri());
		PbRcReferences.cleanup(socket);
	}
	
	private static Set<Thread> httpClientThreads() {
		// Threads whose names start with "HttpClient@" are counted, so the test can separate those
		// started by this setup from earlier ones.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("HttpClient@")).collect(Collectors.toSet());
	}
	
	@Test
	void abortsAConnectingSetup() throws Exception {
		// This server socket accepts the TCP connection but never answers the TLS handshake, so
		// the setup stays connecting.
		try (ServerSocket silent = new ServerSocket(0)) {
			Set<Thread> before = httpClientThreads();
			HttpWsClientSocketSetup setup = HttpWsClientSocketSetup.newInstance(
					options("wss://localhost:" + silent.getLocalPort() + "/ws").build(), PbOptional.empty(),
					TraceAnchorFactory.newInstance());
			CountDownLatch end = new CountDownLatch(1);
			setup.addEndSignalable(end::countDown);
			// accept returns once the setup has connected, and by then new client threads must
			// exist.
			try (Socket connection = silent.accept()) {
				Set<Thread> clientThreads = httpClientThreads();
				clientThreads.removeAll(before);
				assertFalse(clientThreads.isEmpty());
				// Cleaning up the setup while it connects must still signal its end within 30
				// seconds. It must also let each new client thread finish within ten seconds.
				PbRcReferences.cleanup(setup);
				assertTrue(end.await(30, SECONDS));
				for (Thread thread : clientThreads) {
					thread.join(10000);
					assertFalse(thread.isAlive());
				}
			}
		}
	}
}
