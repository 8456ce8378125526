/*
 * Puts the server replacements on the content server's HttpServer (the services host's paths, and
 * api.example's paths for plain http requests that reach it as a proxy, in proxy form), and on an
 * HTTPS server for the fixed https hosts (api.taboola.com, api.brightcove.com, ws.zallefen.mobi),
 * reached through a proxy port that answers CONNECT by piping the tunnel to that HTTPS server. Its
 * certificate, made at start with keytool for those names, is the only one in a trust store of its
 * own. getSettings() gives the JVM settings that send the app's requests here (applySettings() sets
 * them): no request leaves this machine for a real host.
 */
package server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Servers {

    private static final String[] HTTPS_HOSTS = {"api.taboola.com", "api.brightcove.com", "ws.zallefen.mobi"};
    private static final char[] PASSWORD = "servers".toCharArray();

    private HttpServer mHttp;
    private HttpsServer mHttps;
    private int mHttpsPort;
    private ServerSocket mTunnel;
    private final File mTrustStore;
    private final SSLContext mSslContext;
    private final PortalServer mPortal = new PortalServer();
    private final VideoServer mVideo = new VideoServer(mPortal);
    private final PushServer mPush = new PushServer();
    private final SearchServer mSearch;
    private final AirDoctorServer mAirDoctor = new AirDoctorServer(mPortal);
    private final RecommendationsServer mRecommendations = new RecommendationsServer();

    public Servers(File contentDir) throws IOException {
        mSearch = new SearchServer(contentDir);
        File dir = java.nio.file.Files.createTempDirectory("servers-tls").toFile();
        mTrustStore = new File(dir, "trust.p12");
        mSslContext = sslContext(new File(dir, "key.p12"));
    }

    /**
     * Puts the replacements on http and starts the HTTPS server and the tunnel: on free ports the
     * first time, on the same ports again after stop().
     */
    public void start(HttpServer http) throws IOException {
        mHttp = http;
        http.createContext("/services/gaia-portal/", mPortal);
        http.createContext("/services/coreapp/searchdata", mSearch);
        http.createContext("/services/airdr/", mAirDoctor);
        http.createContext("/DeviceService/", mVideo);
        http.createContext("/SportAPI.asmx/", mVideo);

        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", mHttpsPort), 0);
        mHttpsPort = mHttps.getAddress().getPort();
        mHttps.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mHttps.createContext("/1.2/json/", mRecommendations);
        mHttps.createContext("/services/library", mVideo);
        for (String path : new String[] {"/User/", "/Campaign/", "/Events/", "/Notification/", "/Sdk/"}) {
            mHttps.createContext(path, mPush);
        }
        mHttps.start();

        mTunnel = new ServerSocket(mTunnel == null ? 0 : mTunnel.getLocalPort(), 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptTunnels, "servers-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    /** The JVM settings that send the app's requests to fixed hosts here. */
    public Map<String, String> getSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("http.proxyHost", "127.0.0.1");
        settings.put("http.proxyPort", String.valueOf(mHttp.getAddress().getPort()));
        settings.put("https.proxyHost", "127.0.0.1");
        settings.put("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
        settings.put("http.nonProxyHosts", "localhost|127.*");
        settings.put("javax.net.ssl.trustStore", mTrustStore.getPath());
        settings.put("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        settings.put("javax.net.ssl.trustStoreType", "PKCS12");
        return settings;
    }

    /** The push service's replacement, whose pushes the host delivers to the app. */
    public PushServer getPush() {
        return mPush;
    }

    public void applySettings() {
        for (Map.Entry<String, String> setting : getSettings().entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue());
        }
        // the JVM reads the trust store once: a later start (another test) gives its own
        try (InputStream in = new FileInputStream(mTrustStore)) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(in, PASSWORD);
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        mHttps.stop(0);
        try {
            mTunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A key for the https hosts' names (keytool), and a trust store holding its certificate alone. */
    private SSLContext sslContext(File keyFile) throws IOException {
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        for (String host : HTTPS_HOSTS) {
            names.append(",dns:").append(host);
        }
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "servers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=servers", "-ext", names.toString(), "-storetype", "PKCS12",
                    "-keystore", keyFile.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keys.load(in, PASSWORD);
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASSWORD);
            trust.setCertificateEntry("servers", keys.getCertificate("servers"));
            try (OutputStream out = new FileOutputStream(mTrustStore)) {
                trust.store(out, PASSWORD);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!mTunnel.isClosed()) {
            try {
                final Socket client = mTunnel.accept();
                new Thread(() -> tunnel(client), "servers-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:port: answers 200, then pipes both ways to the HTTPS server. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket server = new Socket("127.0.0.1", mHttps.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            new Thread(() -> pipe(server, client), "servers-tunnel").start();
            pipe(client, server);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
