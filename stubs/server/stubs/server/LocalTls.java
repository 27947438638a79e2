/*
 * Stand-in test setup, not part of the app: a TLS certificate made for this run for "localhost"
 * (and 127.0.0.1), used by BackendStub's route host, and the process-wide trust in it that a
 * device would have for the real route host.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

public final class LocalTls {
    public static final String HOST = "localhost";

    private LocalTls() {
    }

    /** The run's key store (PKCS12), made once per JVM with keytool; its path and password live in system properties. */
    static synchronized KeyStore keyStore() throws Exception {
        String path = System.getProperty("awvpn.stub.keystore");
        String pass = System.getProperty("awvpn.stub.keystore.pass");
        if (path == null || !new File(path).exists()) {
            File file = File.createTempFile("awvpn-route", ".p12");
            file.delete();
            file.deleteOnExit();
            pass = UUID.randomUUID().toString();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "route", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            path = file.getPath();
            System.setProperty("awvpn.stub.keystore", path);
            System.setProperty("awvpn.stub.keystore.pass", pass);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    /** Server side: presents the run's certificate. */
    static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), System.getProperty("awvpn.stub.keystore.pass").toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Trusts the run's certificate alone. */
    public static X509TrustManager trustManager() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("route", keyStore().getCertificate("route"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /**
     * Makes the JVM trust the run's certificate: the default SSLContext (SSLSocketFactory.getDefault,
     * used by raw TLS sockets), HttpsURLConnection's default factory, and a default host name
     * verifier that checks names as Android's does (the JDK's default one refuses every name).
     */
    public static SSLContext installTrust() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new X509TrustManager[]{trustManager()}, null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        return ctx;
    }
}
