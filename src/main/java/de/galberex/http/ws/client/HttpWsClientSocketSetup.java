/*
 * Sets up one client websocket connection over TLS as a task and publishes the outcome as an
 * expected result. The public wrapper locks, checks that it is not released and forwards to the
 * inner Imp, which holds the options, the result and an end signal. runImpl builds a key store
 * from the client certificate and key, a trust store from the server certificates, an SSL context,
 * a Jetty HTTP client and a websocket client, then connects and waits for the session. On success
 * the client, session and event queue are handed to a new HttpWsClientSocket; on a PbException any
 * started client is stopped and the failure becomes the result. Either way the result is stored
 * and the end signal asserted, and only after that may getResult be called.
 */
package de.galberex.http.ws.client;

import com.google.common.collect.ImmutableList;

import de.galberex.crypt.CryptUtils;
import de.galberex.crypt.xzwo_additions.cry.CryX509CertificateChainAndPrivateKey;
import de.galberex.http.HttpModule;
import de.galberex.http.client.HttpClientDomainTlsProtocol;
import de.galberex.network.tls.Tls;
import de.galberex.network.tls.TlsNoopHostnameVerifier;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.PbException;
import de.galberex.pb.PbExpected;
import de.galberex.pb.PbHaltException;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.PbStrictFlagSet;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.ExclusiveTaskTemplate;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.cry.x509.CryX509CertificateList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Http websocket client setup.
 */
public final class HttpWsClientSocketSetup extends ExclusiveTaskTemplate {

    public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(HttpModule.INSTANCE, HttpWsClientSocketSetup.class);

    public static HttpWsClientSocketSetup newInstance(final HttpWsClientSocketSetupOptions options,
            final PbOptional<UsrUser> initiatingUser, final TraceAnchorFactory anchorFactory) {
        // The factory creates the Imp first so that the wrapper can be built around it.
        final Imp imp = new Imp(options, initiatingUser, anchorFactory);
        try {
            return new HttpWsClientSocketSetup(imp);
        } finally {
            // Cleanup runs in finally, so the factory's own reference to imp is given back both
            // when the constructor returns and when it throws.
            PbRcReferences.cleanup(imp);
        }
    }

    private HttpWsClientSocketSetup(final Imp imp) {
        super(SORT, imp);
    }

    /**
     * Like every public accessor here, this locks isMonitor and calls checkReleased before
     * forwarding to Imp, so a released setup fails instead of reading freed state.
     */
    public HttpWsClientSocketSetupOptions getOptions() {
        synchronized (isMonitor) {
            checkReleased();

            return imp().getOptions();
        }
    }

    /**
     * Retain and release!
     *
     * @return Expected result, maybe containing an internal state.
     */
    public PbExpected<HttpWsClientSocket> getResult() {
        // The reference comes retained from Imp.getResult, so the caller owns it and must release
        // it; calling this before isEnd returns true throws IllegalStateException.
        synchronized (isMonitor) {
            checkReleased();

            return imp().getResult();
        }
    }

    /**
     * @return TRUE if setup is ended. FALSE otherwise.
     */
    public boolean isEnd() {
        synchronized (isMonitor) {
            checkReleased();

            return imp().isEnd();
        }
    }

    /**
     * The signalable is attached to the end signal, which runImpl asserts once the result has been
     * stored.
     */
    public void addEndSignalable(final PbSignalable signalable) {
        synchronized (isMonitor) {
            checkReleased();

            imp().addEndSignalable(signalable);
        }
    }

    public void removeEndSignalable(final PbSignalable signalable) {
        synchronized (isMonitor) {
            checkReleased();

            imp().removeEndSignalable(signalable);
        }
    }

    private Imp imp() {
        return (Imp) imp;
    }

    private static final class Imp extends ExclusiveTaskTemplate.Imp {

        public static final PbRcObjectSort SORT = PbRcObjectSort.newInstance(HttpModule.INSTANCE, Imp.class);

        /**
         * One password is used both to build the key store and to read key managers from it, so
         * the two calls must keep using the same value.
         */
        private static final String KEY_STORE_PASSWORT_DEFAULT = "pass";

        /**
         * Options are fixed at construction; they are also handed to the trace configuration and
         * later to the created socket.
         */
        private final HttpWsClientSocketSetupOptions fixOptions;
        /**
         * Retained in the constructor and given back in onReleaseImpl.
         */
        private final PbOptional<UsrUser> fixInitiatingUser;

        /**
         * The pending connect, stored under isMonitor only after the halt check so that
         * onHaltInterruptImpl can cancel it.
         */
        private CompletableFuture<Session> intConnectResult;

        /**
         * Expected result, containing an internal state or a failure exception.
         */
        private PbExpected<HttpWsClientSocket> extResult;

        /**
         * Asserted exactly once, in the finally block of runImpl, right after extResult is set.
         */
        private final PbSignal extEndSignal = PbSignal.newInstance();

        private Imp(final HttpWsClientSocketSetupOptions options, final PbOptional<UsrUser> initiatingUser,
                final TraceAnchorFactory anchorFactory) {
            super(SORT, HttpWsClientSocketSetup.class, anchorFactory);

            PbArguments.checkNotNull(options, "options");
            PbArguments.checkNotNull(initiatingUser, "initiatingUser");

            fixOptions = options;
            // Retained because this object keeps the user beyond the call and later hands it to
            // the created socket.
            fixInitiatingUser = PbRcReferences.retain(initiatingUser);

            isTrs.setConfiguration(fixOptions);
        }

        public HttpWsClientSocketSetupOptions getOptions() {
            synchronized (isMonitor) {
                checkReleased();

                return fixOptions;
            }
        }

        /**
         * @return Retained!
         */
        public PbExpected<HttpWsClientSocket> getResult() {
            synchronized (isMonitor) {
                checkReleased();

                // A null result means runImpl has not reached its finally block yet.
                if (extResult == null) {
                    throw new IllegalStateException("Setup is not completed.");
                }
                // Retained here so the caller's reference stays valid even after this object is
                // released.
                return PbRcReferences.retain(extResult);
            }
        }

        public boolean isEnd() {
            synchronized (isMonitor) {
                checkReleased();

                return extEndSignal.isAsserted();
            }
        }

        public void addEndSignalable(final PbSignalable signalable) {
            synchronized (isMonitor) {
                checkReleased();

                extEndSignal.addSignalable(signalable);
            }
        }

        public void removeEndSignalable(final PbSignalable signalable) {
            synchronized (isMonitor) {
                checkReleased();

                extEndSignal.removeSignalable(signalable);
            }
        }

        @Override
        protected boolean onHaltInterruptImpl() {
            // Before the connect has started there is nothing to cancel; runImpl covers that
            // window by checking extHalt before storing the future.
            if (intConnectResult != null) {
                // Cancelling makes the blocked connectResult.get() in runImpl throw
                // CancellationException.
                intConnectResult.cancel(false);
            }

            return true;
        }

        @Override
        protected void runImpl() {
            String trsMethod = "runImpl";

            // Must be set on every path that leaves the try block normally or through a
            // PbException, since the finally block asserts it is not null.
            PbExpected<HttpWsClientSocket> result = null;

            // Kept outside the try so that the catch block can stop a client that was started
            // before the failure.
            WebSocketClient wsClient = null;
            try {
                /*
                 * Client certificate.
                 */
                if (!fixOptions.getClientCertificate().isPresent()) {
                    throw PbException.newInstance("The client certificate is missing.");
                }
                // Both certificate and private key are required; a missing one ends the setup with
                // a failure result before any client is created.
                if (!fixOptions.getClientPrivateKey().isPresent()) {
                    throw PbException.newInstance("The client private key is missing.");
                }
                // The chain has an empty intermediate list, so only the client certificate itself
                // goes into the key store.
                CryX509CertificateChainAndPrivateKey clientCertificateChainAndPrivateKey = CryX509CertificateChainAndPrivateKey
                        .newInstance(fixOptions.getClientCertificate().get(), CryX509CertificateList.getEmptyInstance(),
                                fixOptions.getClientPrivateKey().get());
                /*
                 * Key store.
                 */
                KeyStore keyStore;
                try {
                    keyStore = CryptUtils.createKeyStore(clientCertificateChainAndPrivateKey, KEY_STORE_PASSWORT_DEFAULT);
                } catch (PbException e) {
                    throw PbException.newInstance("Creating key store failed.", e);
                }
                CryptUtils.traceKeyStore(isTrs, keyStore);
                /*
                 * Trust store.
                 */
                KeyStore trustStore;
                try {
                    // The trust store is built even when no server certificates are configured; it
                    // is only used below when the list is not empty.
                    trustStore = CryptUtils.createTrustStore(fixOptions.getServerCertificates());
                } catch (PbException e) {
                    throw PbException.newInstance("Creating trust store failed.", e);
                }
                CryptUtils.traceTrustStore(isTrs, trustStore);
                /*
                 * SSL context.
                 */
                SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
                ImmutableList<KeyManager> keyManagers = Tls.createKeyManagers(keyStore, KEY_STORE_PASSWORT_DEFAULT);
                ImmutableList<X509TrustManager> trustManagers = ImmutableList.of();
                // Four cases: custom certificates plus built-in gives one combined manager; custom
                // only gives custom managers; built-in only gives the built-in managers; neither
                // leaves the list empty.
                if (!fixOptions.getServerCertificates().isEmpty()) {
                    if (fixOptions.isBuiltInServerCertificates()) {
                        trustManagers = ImmutableList.of(Tls.newBuiltInAndCustomTrustManager(trustStore));
                    } else {
                        trustManagers = Tls.newCustomTrustManagers(trustStore);
                    }
                } else {
                    if (fixOptions.isBuiltInServerCertificates()) {
                        trustManagers = Tls.newBuiltInTrustManagers();
                    }
                }
                sslContextFactory.setSslContext(Tls.createSslContext(keyManagers, trustManagers));
                // One option drives both the endpoint identification algorithm and the hostname
                // verifier below; "HTTPS" turns on JSSE endpoint identification, null turns it
                // off.
                if (fixOptions.isHostnameVerification()) {
                    sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");
                } else {
                    sslContextFactory.setEndpointIdentificationAlgorithm(null);
                }
                // Falls back to the default protocol set when the options give none.
                PbStrictFlagSet<HttpClientDomainTlsProtocol> tlsProtocols = fixOptions.getTlsProtocols()
                        .orDefault(HttpWsClientSocketSetupOptions.getTlsProtocolsDefault());
                // Protocols are added newest first; for a set holding TLSv1_2 and TLSv1_3 the
                // include list becomes TLSv1.3, TLSv1.2, and an empty set gives an empty list.
                List<String> includeProtocols = new ArrayList<String>(7);
                if (tlsProtocols.contains(HttpClientDomainTlsProtocol.TLSv1_3)) {
                    includeProtocols.add("TLSv1.3");
                }
                if (tlsProtocols.contains(HttpClientDomainTlsProtocol.TLSv1_2)) {
                    includeProtocols.add("TLSv1.2");
                }
                if (tlsProtocols.contains(HttpClientDomainTlsProtocol.TLSv1_1)) {
                    includeProtocols.add("TLSv1.1");
                }
                if (tlsProtocols.contains(HttpClientDomainTlsProtocol.TLSv1)) {
                    includeProtocols.add("TLSv1");
                }
                if (tlsProtocols.contains(HttpClientDomainTlsProtocol.SSLv3)) {
                    includeProtocols.add("SSLv3");
                }
                sslContextFactory.setIncludeProtocols(includeProtocols.toArray(new String[includeProtocols.size()]));
                HostnameVerifier hostnameVerifier;
                if (fixOptions.isHostnameVerification()) {
                    // default hostname verifier
                    hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
                } else {
                    // no hostname verification
                    hostnameVerifier = TlsNoopHostnameVerifier.getInstance();
                }
                sslContextFactory.setHostnameVerifier(hostnameVerifier);
                /*
                 * Proxy server.
                 */
                if (fixOptions.getProxySettings().isPresent()) {
                    // Present proxy settings make the whole setup fail before any client is
                    // created.
                    throw PbException.newInstance("Using proxy settings is not yet supprted.");
                }
                /*
                 * Jetty http client.
                 */
                ClientConnector clientConnector = new ClientConnector();
                clientConnector.setSslContextFactory(sslContextFactory);
                // The dynamic transport uses the connector, so every connection of this client
                // goes through the SSL context factory configured above.
                HttpClient httpClient = new HttpClient(new HttpClientTransportDynamic(clientConnector));
                /*
                 * Websocket client.
                 */
                wsClient = new WebSocketClient(httpClient);
                isTrs.append(getClass(), trsMethod, "Starting jetty websocket client...");
                try {
                    // From here on the client is started, and the catch block stops it if a later
                    // step fails.
                    wsClient.start();
                } catch (Exception e) {
                    throw PbException.newInstance("Starting jetty websocket client failed.", e);
                }
                isTrs.append(getClass(), trsMethod, "Starting jetty websocket client successful.");
                /*
                 * Socket.
                 */
                URI serverUri;
                try {
                    // The IRI is first converted to a URI string; a syntax error there is wrapped
                    // as a PbException.
                    serverUri = new URI(fixOptions.getIri().convertToUri());
                } catch (URISyntaxException e) {
                    throw PbException.newInstance("Converting IRI to URI failed.", e);
                }
                // The endpoint collects incoming events in its queue, which is later passed on to
                // the created socket.
                HttpWsClientEventQueueEndpoint endpoint = HttpWsClientEventQueueEndpoint.newInstance(PbIntPositive.valueOf(100));
                ClientUpgradeRequest customRequest = new ClientUpgradeRequest();
                // The subprotocols from the options are offered in the upgrade request.
                customRequest.setSubProtocols(fixOptions.getProtocols().asList());
                isTrs.append(getClass(), trsMethod, "Connecting to remote websocket endpoint...");
                CompletableFuture<Session> connectResult;
                try {
                    connectResult = wsClient.connect(endpoint, serverUri, customRequest);
                } catch (IOException e) {
                    throw PbException.newInstance("Connecting to remote websocket endpoint failed.", e);
                }
                // Checking extHalt and storing the future under the same monitor closes the gap
                // where a halt arrives before intConnectResult is set and so could not cancel
                // anything.
                synchronized (isMonitor) {
                    if (extHalt) {
                        throw PbHaltException.newInstance();
                    }
                    intConnectResult = connectResult;
                }
                Session session;
                try {
                    // Blocks this task until the connection is open, fails or is cancelled.
                    session = connectResult.get();
                } catch (InterruptedException e) {
                    throw new AssertionError("Unexpected interruption.", e);
                } catch (CancellationException e) {
                    // A halt cancels the future: the setup ends as halted and the client is stopped.
                    throw PbHaltException.newInstance();
                } catch (ExecutionException e) {
                    // A failed connect arrives wrapped in ExecutionException and becomes a failure
                    // result.
                    throw PbException.newInstance("Connecting to remote websocket endpoint failed.", e);
                }
                isTrs.append(getClass(), trsMethod, "Connecting to remote websocket endpoint successful.");
                /*
                 * Internal state.
                 */
                result = PbExpected.of(HttpWsClientSocket._newInstance(fixOptions, wsClient, session, endpoint.getEventQueue(),
                        fixInitiatingUser, isTrs.parentAnchorFactory()));

            } catch (PbException e) {
                isTrs.appendExceptionNotable(getClass(), trsMethod, e);
                // The failure itself becomes the expected result instead of leaving runImpl as an
                // exception.
                result = PbExpected.ofException(PbException.newInstance("Cient websocket setup failed.", e));
                // Only a client that was actually started gets stopped; an error while stopping is
                // traced and not thrown, so the original failure stays the result.
                if (wsClient != null && wsClient.isStarted()) {
                    try {
                        wsClient.stop();
                    } catch (Exception ex) {
                        isTrs.appendExceptionNotable(getClass(), trsMethod, "Stopping jetty websocket client failed.", ex);
                    }
                }

            } finally {
                PbAsserts.assertNotNull(result, "result");

                // Result and end signal change together under the monitor, so anyone seeing isEnd
                // return true also finds extResult set.
                synchronized (isMonitor) {
                    extResult = PbRcReferences.retain(result);
                    extEndSignal.setAsserted();
                }

                // Drops the local reference; extResult keeps its own retained one.
                PbRcReferences.cleanup(result);
            }
        }

        @Override
        protected void onReleaseImpl() {
            PbRcReferences.cleanup(fixInitiatingUser);
            // If the setup never completed, extResult is still null, hence the nullable cleanup.
            PbRcReferences.cleanupNullable(extResult); // null if setup is not completed
        }

    }

}
