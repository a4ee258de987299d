package ak.im.module;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ak.db.KeyValueStorage;

/**
 * Trusts a server's certificate when the system trusts it, or else when it is signed by the
 * enterprise's private CA kept for that host (PEM under "private_ca:<host>"). Also reads the
 * mutual-TLS client certificate kept under "mtls_cert" for its validity.
 */
public class AkeyChatX509PrivateCA implements X509TrustManager {
	static final String MTLS_CERT_KEY = "mtls_cert";
	static final String PRIVATE_CA_PREFIX = "private_ca:";

	private final X509TrustManager systemTrust;
	private final X509TrustManager privateTrust;

	public AkeyChatX509PrivateCA(URL url) throws CertificateException {
		systemTrust = trustManagerFor(null);
		X509Certificate ca = parse(KeyValueStorage.KV().getString(PRIVATE_CA_PREFIX + url.getHost(), ""));
		privateTrust = ca == null ? null : trustManagerFor(ca);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		systemTrust.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			systemTrust.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (privateTrust == null) throw e;
			privateTrust.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return systemTrust.getAcceptedIssuers();
	}

	/** {notBefore, notAfter} of the client certificate, or null when there is none. */
	public static Date[] mtlsDateValidity() {
		X509Certificate cert = mtlsCertificate();
		return cert == null ? null : new Date[]{cert.getNotBefore(), cert.getNotAfter()};
	}

	/** The client certificate's validity as "yyyy-MM-dd HH:mm:ss" texts, or null when there is none. */
	public static String[] mtlsValidity() {
		Date[] dates = mtlsDateValidity();
		if (dates == null) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return new String[]{f.format(dates[0]), f.format(dates[1])};
	}

	/** A readable description of the client certificate, or "" when there is none. */
	public static String localCertInfo() {
		X509Certificate cert = mtlsCertificate();
		if (cert == null) return "";
		String[] validity = mtlsValidity();
		return "subject: " + cert.getSubjectX500Principal().getName() + "\nissuer: "
				+ cert.getIssuerX500Principal().getName() + "\nvalid: " + validity[0] + " - " + validity[1];
	}

	private static X509Certificate mtlsCertificate() {
		try {
			return parse(KeyValueStorage.KV().getString(MTLS_CERT_KEY, ""));
		} catch (CertificateException e) {
			return null;
		}
	}

	private static X509Certificate parse(String pem) throws CertificateException {
		if (TextUtils.isEmpty(pem)) return null;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}

	/** The platform's trust manager over the system roots (ca null) or over ca alone. */
	private static X509TrustManager trustManagerFor(X509Certificate ca) throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore store = null;
			if (ca != null) {
				store = KeyStore.getInstance(KeyStore.getDefaultType());
				store.load(null, null);
				store.setCertificateEntry("ca", ca);
			}
			tmf.init(store);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
			}
			throw new CertificateException("no X509TrustManager");
		} catch (KeyStoreException | NoSuchAlgorithmException | java.io.IOException e) {
			throw new CertificateException(e);
		}
	}
}
