package com.jalvomex.myno.feedpak.util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A MockWebServer on this machine that is the JVM's proxy for HTTPS: it answers CONNECT, then
 * speaks TLS with a certificate made for the name the client asked for (SNI), signed by a test CA
 * that the JVM's default TrustManagerFactory trusts while installed. Nothing leaves this machine.
 */
@SuppressWarnings("deprecation")
public final class LocalHttpsProxy {
    private static KeyStore trusted;
    private final KeyPair keys;
    private final X509Certificate ca;
    private final Map<String, X509Certificate> leaves = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final Provider trustProvider = new Provider("LocalTestTrust", "1.0", "test CA") {{
        put("TrustManagerFactory.PKIX", TrustSpi.class.getName());
    }};
    /** Host of the CONNECT line, for clients that send no SNI (IP addresses); same server thread as the TLS that follows. */
    private final ThreadLocal<String> tunnelHost = new ThreadLocal<>();
    private ProxySelector previous;

    public LocalHttpsProxy(Dispatcher answers) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        keys = g.generateKeyPair();
        ca = cert("Local Test CA", null, keys.getPublic());
        trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if ("CONNECT".equals(request.getMethod())) {
                    String target = request.getRequestLine().split(" ")[1];
                    tunnelHost.set(target.substring(0, target.lastIndexOf(':')));
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                return answers.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(new KeyManager[]{new SniKeyManager()}, null, null);
        server.useHttps(tls.getSocketFactory(), true);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    }

    public void start() throws IOException {
        server.start();
        Security.insertProviderAt(trustProvider, 1);
        previous = routeThrough(server);
    }

    /** Sends every connection of this JVM to the local server as its proxy; returns the selector it replaced. */
    public static ProxySelector routeThrough(MockWebServer server) {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(server.getHostName(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return previous;
    }

    public void stop() throws IOException {
        ProxySelector.setDefault(previous);
        Security.removeProvider(trustProvider.getName());
        server.shutdown();
    }

    private X509Certificate cert(String name, String dnsName, PublicKey key) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        g.setIssuerDN(new X500Principal("CN=Local Test CA"));
        g.setSubjectDN(new X500Principal("CN=" + name));
        g.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA256withRSA");
        if (dnsName == null) {
            g.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            int kind = dnsName.matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName;
            g.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(kind, dnsName)));
        }
        return g.generate(keys.getPrivate());
    }

    /** The JVM default trust, limited to the test CA while the proxy runs. */
    public static final class TrustSpi extends TrustManagerFactorySpi {
        private TrustManagerFactory delegate;

        @Override
        protected void engineInit(KeyStore ks) throws java.security.KeyStoreException {
            try {
                delegate = TrustManagerFactory.getInstance("PKIX", "Conscrypt");
            } catch (Exception e) {
                throw new java.security.KeyStoreException(e);
            }
            delegate.init(trusted);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return delegate.getTrustManagers();
        }
    }

    private final class SniKeyManager extends X509ExtendedKeyManager {
        /** The name the client sent (SNI; Conscrypt reports it as getRequestedServerName), else the CONNECT host. */
        private String host(SSLSession s) {
            try {
                java.lang.reflect.Method m = s.getClass().getMethod("getRequestedServerName");
                m.setAccessible(true);
                Object name = m.invoke(s);
                if (name != null) return (String) name;
            } catch (ReflectiveOperationException ignored) {
            }
            return tunnelHost.get();
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return "RSA".equals(keyType) ? host(((SSLSocket) socket).getHandshakeSession()) : null;
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return "RSA".equals(keyType) ? host(engine.getHandshakeSession()) : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{leaves.computeIfAbsent(alias, h -> {
                try {
                    return cert(h, h, keys.getPublic());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }), ca};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return keys.getPrivate();
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
