// Stand-in for the app's server: starts the XMPP and HTTP(S) services on loopback from settings.properties.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The stand-in server: XMPP, HTTP and HTTPS on 127.0.0.1, with the state the settings name. */
public final class StandInServer {
    public final State state;
    public final XmppServer xmpp;
    private final HttpServer http;
    private final HttpsServer https;

    public StandInServer(Properties settings) throws Exception {
        state = new State(settings);
        xmpp = new XmppServer(state, Integer.parseInt(settings.getProperty("xmpp.port", "5222")));
        HttpApi api = new HttpApi(state);
        http = HttpServer.create(HttpApi.loopback(Integer.parseInt(settings.getProperty("http.port", "8336"))), 0);
        api.install(http);
        int httpsPort = Integer.parseInt(settings.getProperty("https.port", "-1"));
        if (httpsPort >= 0) {
            https = HttpsServer.create(HttpApi.loopback(httpsPort), 0);
            SSLContext ctx = tls(new File(settings.getProperty("tls.keystore", settings.getProperty("settings.dir", ".") + "/target/standin-tls.p12")), state.domain);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            if (Boolean.parseBoolean(settings.getProperty("xmpp.starttls", "false"))) xmpp.tls = ctx;
            api.install(https);
        } else {
            https = null;
        }
        api.xmppPort = xmpp.port();
        api.httpPort = http.getAddress().getPort();
        api.httpsPort = https == null ? api.httpPort : https.getAddress().getPort();
    }

    public void start() {
        xmpp.start();
        http.start();
        if (https != null) https.start();
        Log.log("XMPP on 127.0.0.1:" + xmpp.port() + " (domain " + state.domain + "), HTTP on 127.0.0.1:" + httpPort()
                + (https == null ? "" : ", HTTPS on 127.0.0.1:" + https.getAddress().getPort()) + ", accounts " + state.accounts.keySet());
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** The HTTPS port, or the HTTP one when HTTPS is off. */
    public int httpsPort() {
        return https == null ? httpPort() : https.getAddress().getPort();
    }

    public void stop() throws IOException {
        xmpp.stop();
        http.stop(0);
        if (https != null) https.stop(0);
    }

    /**
     * The TLS context of the HTTPS port (and of STARTTLS on the XMPP port); a self-signed key for
     * 127.0.0.1 and the XMPP domain is made with the JDK's keytool when missing.
     */
    private static SSLContext tls(File store, String domain) throws Exception {
        char[] pass = "standin".toCharArray();
        if (!store.exists()) {
            if (store.getParentFile() != null) store.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-alias", "standin", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:" + domain,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            Log.log("made " + store + "; its certificate (PEM) is written beside it");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        // its certificate as PEM beside it: what a client stores as the private CA of 127.0.0.1
        File pem = new File(store.getPath().replaceAll("\\.p12$", "") + ".pem");
        if (!pem.exists()) {
            String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(ks.getCertificate("standin").getEncoded());
            Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        p.setProperty("settings.dir", new File(path).getAbsoluteFile().getParent());
        return p;
    }

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "settings.properties";
        StandInServer server = new StandInServer(load(path));
        server.start();
        Thread.currentThread().join();
    }
}
