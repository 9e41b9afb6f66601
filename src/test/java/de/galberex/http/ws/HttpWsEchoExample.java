/*
 * Runs an echo round trip against the TLS test server. It sets up a client socket with the test
 * client certificate and key, trusting the server's own certificate, and waits for the setup to
 * end. It sends each argument twice, as text and as UTF-8 bytes, and prints both echoes. It then
 * asks for a normal close with reason "bye", releases the socket and prints the close the server
 * recorded. The server lives only for the try block.
 */
package de.galberex.http.ws;

import de.galberex.http.ws.client.HttpWsClientSocket;
import de.galberex.http.ws.client.HttpWsClientSocketSetup;
import de.galberex.http.ws.client.HttpWsClientSocketSetupOptions;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbExpected;
import de.galberex.pb.PbOptional;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;
import de.galberex.xzwo.iri.Iri;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The example: sends each argument as a text and a binary message to the test server, prints
 * the echoes, closes with 1000 "bye" and prints the close the server received.
 */
public final class HttpWsEchoExample {
	
	/**
	 * Runs the example.
	 * @param args
	 *        the messages to send.
	 * @throws Exception
	 *         if the example fails.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Give the messages to send as arguments.");
			// Exits with status 1 before any server is started.
			System.exit(1);
		}
		try (TestWsServer server = new TestWsServer()) {
			HttpWsClientSocketSetupOptions options = HttpWsClientSocketSetupOptions.Builder
					.newInstance(Iri.newInstance(server.iri("localhost")))
					.setClientCertificate(TestWsServer.certificate("client.p12"))
					.setClientPrivateKey(TestWsServer.clientKey())
					.setServerCertificates(CryX509CertificateList.newInstance(TestWsServer.certificate("server.p12")))
					.build();
			HttpWsClientSocketSetup setup = HttpWsClientSocketSetup.newInstance(options, PbOptional.empty(),
					TraceAnchorFactory.newInstance());
			CountDownLatch end = new CountDownLatch(1);
			setup.addEndSignalable(end::countDown);
			end.await();
			PbExpected<HttpWsClientSocket> result = setup.getResult();
			// The socket is retained before the result is cleaned up, so the example holds its own
			// reference after the expected value is gone.
			PbRcReferences.cleanup(setup);
			HttpWsClientSocket socket = PbRcReferences.retain(result.get());
			PbRcReferences.cleanup(result);
			
			Semaphore ready = new Semaphore(0);
			socket.addReceiveReadyAlertable(ready::release);
			for (String arg : args) {
				byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
				socket.sendTextMessage(arg);
				socket.sendBinaryMessage(PbBuffer.copyOf(bytes, 0, bytes.length));
			}
			// Two echoes are expected per argument. When nothing is queued, the loop waits up to a
			// second for the receive-ready alert, and a timeout only leads to another poll.
			for (int received = 0; received < 2 * args.length;) {
				PbOptional<HttpWsMessage> message = socket.receive();
				if (!message.isPresent()) {
					ready.tryAcquire(1, TimeUnit.SECONDS);
				} else if (message.get().isText()) {
					System.out.println("text echo: " + message.get().asText().getMessage());
					received++;
				} else {
					System.out.println("binary echo: "
							+ StandardCharsets.UTF_8.decode(message.get().asBinary().getMessage().toByteBuffer()));
					received++;
				}
			}
			
			socket.setCloseStateToSend(HttpWsCloseState.newInstance(HttpWsStatusCode.NORMAL_CLOSURE, PbOptional.of("bye")));
			CountDownLatch closed = new CountDownLatch(1);
			socket.addClosedSignalable(closed::countDown);
			// The closed signalable is added before the reference is released. Both waits below
			// are bounded to ten seconds, so a missing close only prints null.
			PbRcReferences.cleanup(socket);
			closed.await(10, TimeUnit.SECONDS);
			System.out.println("server received close: " + server.closes.poll(10, TimeUnit.SECONDS));
		}
	}
}
