/*
 * Builds and runs HTTP(S) requests on top of OkHttp and picks the TLS setup for each URL. The
 * blocking bytes download, the async download to a file and the raw stream download all start from
 * getOkHttpClientBuilder. That method classifies the host through checkHttpUrlType against the
 * static host sets, chooses a trust manager and socket factory, and adds header interceptors; the
 * caller then sets timeouts and optional custom DNS before building. Internal hosts trust per-host
 * AkeyChatX509PrivateCA objects cached in caByHost, external hosts go through FallbackTrustManager
 * and Tls12SocketFactory, and every built client shares one connection pool. Only the OSS host set
 * fills itself on first use; the main and id-node sets depend on their init methods being called
 * first.
 */
package im.utils;

import ak.im.callback.DownloadListener;

import ak.im.module.AkeyChatX509PrivateCA;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.dns.NetworkInfo;
import com.zerotier.libzt.ZeroTierSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.dns.DohResolver;
import com.qiniu.android.dns.dns.UdpResolver;

import okhttp3.Callback;
import okhttp3.Dns;

import interceptor.AccessTokenInterceptor;
import interceptor.LanguageInterceptor;
import interceptor.ResultInterceptor;
import interceptor.XServerIdInterceptor;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.conscrypt.OpenSSLContextImpl;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;

public class HttpURLTools {
    /**
     * Cache of trust managers keyed by URL.getHost(), so the port is not part of the key; it is
     * created lazily and read and written only inside the synchronized getCaForUrl.
     */
    private static Map<String, ak.im.module.AkeyChatX509PrivateCA> caByHost;
    /**
     * Counts cache hits in getCaForUrl and is used only in a log line; it is incremented under the
     * same class lock.
     */
    private static int CACHE_HIT_COUNT = 0;

    /**
     * Installed on OkHttp clients only when strict verification is on; otherwise
     * getOkHttpClientBuilder uses a lambda that returns true for every host.
     */
    public static HostnameVerifier hostnameVerifier = (host, session) -> {
        return verifyAllHosts(host, session);
    };

    /**
     * Accepts every client and server chain without checks; getSSLContext uses it when certificate
     * verification is not required.
     */
    static X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Public counterpart of trustAllManager that accepts any chain; getOkHttpClientBuilder picks
     * it whenever shouldStrictVerify is false.
     */
    public static class TrustAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // do nothing, accept
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // do nothing, accept
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Tries the platform's default trust store first and consults a second trust manager only when
     * the platform rejects the chain.
     */
    private static class FallbackTrustManager implements X509TrustManager {
        private X509TrustManager systemTrustManager;
        private X509TrustManager fallbackTrustManager;

        /**
         * Loads the default-algorithm factory with a null KeyStore, which makes the factory use
         * the platform's installed CA certificates.
         */
        public FallbackTrustManager(X509TrustManager fallbackTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Picks the first X509TrustManager from the factory; if none is present this stays
            // null and checkServerTrusted would fail on first use.
            systemTrustManager = findX509TrustManager(factory.getTrustManagers());
            this.fallbackTrustManager = fallbackTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // do nothing, accept
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A chain the platform accepts returns here; a rejected chain falls through to the
            // fallback.
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // getOkHttpClientBuilder constructs this with null, so there a platform rejection
                // is rethrown unchanged and fails the handshake.
                if (fallbackTrustManager != null) {
                    fallbackTrustManager.checkServerTrusted(chain, authType);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty issuer list gives the peer no hint about which client CAs are accepted.
            return new X509Certificate[0];
        }
    }

    /**
     * Returns the first X509 entry in array order, or null when the array holds none.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    /**
     * One pool shared by every builder from getOkHttpClientBuilder: up to 3 idle connections, each
     * evicted after 10000 ms unused.
     */
    private static ConnectionPool connectionPool = new ConnectionPool(3, 10000, TimeUnit.MILLISECONDS);

    /**
     * Reports reachability through an XMPP ping rather than HTTP; it returns false when the
     * connection is absent, not connected or not authenticated, or when the ping throws.
     */
    public static boolean canOpenUrl() {
        boolean pinged = false;
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
            PingManager pingManager = PingManager.getInstanceFor(XMPPConnectionManager.Companion.getInstance().getConnection());
            try {
                // Waits at most 5000 ms for the server reply; an interrupt is only logged, so the
                // thread's interrupt flag is not restored here.
                pinged = pingManager.pingMyServer(false, 5000);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return pinged;
    }

    /**
     * Synchronized because several request threads may share the lazily created map.
     */
    private static synchronized AkeyChatX509PrivateCA getCaForUrl(URL url) {
        if (caByHost == null) {
            caByHost = new HashMap<>();
        }
        String host = url.getHost();
        Log.i("HttpURLTools", "x509 key:" + host + " url:" + url);
        AkeyChatX509PrivateCA ca = caByHost.get(host);
        // Constructs a trust manager for an uncached host; if the constructor throws
        // CertificateException, null is stored and returned, and the next call for that host sees
        // null and tries again.
        if (ca == null) {
            try {
                ca = new AkeyChatX509PrivateCA(url);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            caByHost.put(host, ca);
        } else {
            Log.i("HttpURLTools", "we save one:" + (CACHE_HIT_COUNT++));
        }

        return ca;
    }

    /**
     * 获取指定https Url返回的bytes流
     *
     * @param https_url 要访问的https url
     * @param timeout
     * @return
     */
    public static byte[] getBytesFromHttpsUrl(String https_url, int timeout, String token, String serverId) {
        // Passes no listener, so the returned bytes are the only signal; null means a non-200
        // response or an exception.
        return getBytesFromOkHttpsUrl(https_url, timeout, null, token, serverId);
    }

    /**
     * 通过okhttp获取指定https url返回字节流
     *
     * @param https_url 要访问的https url
     * @param timeout   超时时间
     * @param listener  下载监听类
     * @return 下载的字节流
     */
    public static byte[] getBytesFromOkHttpsUrl(String https_url, int timeout, DownloadListener listener, String token, String serverId) {
        SystemClock.uptimeMillis();
        byte[] ret = null;

        try {
            boolean isOssServer = false;
            // isOssServer is always false here, so the builder keeps server certificate
            // verification on unless OEM settings turn it off.
            OkHttpClient.Builder builderOkClient = getOkHttpClientBuilder(https_url, token, isOssServer);
            // Removes any ResultInterceptor already on the builder before adding the
            // listener-bound one, so a single interceptor reports for this URL.
            if (listener != null) {
                Iterator<Interceptor> iterator = builderOkClient.interceptors().iterator();
                while (iterator.hasNext()) {
                    Interceptor interceptor = iterator.next();
                    if (interceptor instanceof ResultInterceptor) {
                        iterator.remove();
                    }
                }
                builderOkClient.addInterceptor(new ResultInterceptor(listener, https_url));
            }
            // Connect timeout is fixed at 10 s while the read timeout comes from the caller in
            // milliseconds; e.g. timeout 30000 gives a 30 s read limit.
            OkHttpClient.Builder m = builderOkClient
                    .retryOnConnectionFailure(true)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS);
            // Applied after getOkHttpClientBuilder, so when the configuration allows custom DNS
            // every host uses it, not only the OSS and count hosts the builder checks.
            if(AKCAppConfiguration.INSTANCE.CanDnsResolve()){
                m.dns(new OkHttpDnsResolver());
            }

            OkHttpClient okHttpClient = m.build();
            // The request carries the extra server headers only for seaweedfs download URLs with a
            // non-empty serverId.
            Request request = setHeadIfSeaweed(https_url, new Request.Builder().url(https_url), serverId);
            Response response = okHttpClient.newCall(request).execute();
            // The listener is told the outcome before the body is read, so a failure while reading
            // the body after a 200 is reported to it as success.
            if (listener != null) {
                listener.onRecvResult(response.code() == 200, https_url, null);
            }
            Log.i("HttpURLTools", "response code is " + response.code());
            response.body().contentLength();
            // Only 200 yields data; any other status, including 206, returns null.
            if (response.code() == 200) {
                ret = response.body().bytes();
            }
            response.close();
        } catch (Exception e) {
            // Every failure, from URL parsing to reading the body, is logged and turns into a null
            // result.
            AkeyChatUtils.logException(e);
        }
        return ret;
    }

    /**
     * Uses header(), which replaces any existing value of the same name instead of adding a second
     * one.
     */
    public static Request setHeadIfSeaweed(String https_url, Request.Builder builder, String serverId) {
        // Example: ".../app/seaweedfsdownload?id=1" with serverId "s1" gets X-Server-Id s1 plus
        // the configured server's enterprise id; any other URL, or an empty serverId, gets neither
        // header.
        if (!TextUtils.isEmpty(https_url)
                && https_url.contains("/app/seaweedfsdownload")
                && !TextUtils.isEmpty(serverId)) {
            builder.header("X-Server-Id", serverId);
            builder.header("X-Authentication-Id",
                    AppConfigManager.getInstance().getServer().getEnterpriseId());
        }
        return builder.build();
    }

    /**
     * 通过okhttp异步下载
     *
     * @param https_url 要访问的https url
     * @param timeout   超时时间
     * @param listener  下载监听类
     * @param fileName  要保存的文件存放路径
     */
    public static void getBytesFromOkHttpsUrlAsync(String serverId, String https_url, int timeout,
                                                   DownloadListener listener, String fileName, String token) {
        SystemClock.uptimeMillis();
        boolean isOssServer = false;
        // Built outside the try so that a failure while editing interceptors still leaves a usable
        // builder for the request below.
        OkHttpClient.Builder builderOkClient = getOkHttpClientBuilder(https_url, token, isOssServer);
        try {
            // Strips ResultInterceptor and HttpLoggingInterceptor from both the application and
            // network lists so no earlier instance is left on the builder.
            List<Interceptor> interceptors = builderOkClient.interceptors();
            List<Interceptor> networkInterceptors = builderOkClient.networkInterceptors();
            Iterator<Interceptor> iteratorInterceptor = interceptors.iterator();
            Iterator<Interceptor> iteratorNetworkInterceptor = networkInterceptors.iterator();
            while (iteratorInterceptor.hasNext()) {
                Interceptor interceptor = iteratorInterceptor.next();
                if ((interceptor instanceof ResultInterceptor) || (interceptor instanceof HttpLoggingInterceptor))
                    iteratorInterceptor.remove();
            }
            while (iteratorNetworkInterceptor.hasNext()) {
                Interceptor interceptor = iteratorNetworkInterceptor.next();
                if ((interceptor instanceof ResultInterceptor) || (interceptor instanceof HttpLoggingInterceptor))
                    iteratorNetworkInterceptor.remove();
            }
            // Registered as a network interceptor, unlike the blocking download, which adds its
            // ResultInterceptor to the application list.
            if (listener != null) {
                builderOkClient.addNetworkInterceptor(new ResultInterceptor(listener, https_url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same timeouts as the blocking path: a fixed 10 s connect and a caller-given read timeout
        // in milliseconds.
        OkHttpClient.Builder m = builderOkClient
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS);
        if(AKCAppConfiguration.INSTANCE.CanDnsResolve()){
            m.dns(new OkHttpDnsResolver());
        }
        OkHttpClient okHttpClient = m.build();
        Request request = setHeadIfSeaweed(https_url, new Request.Builder().url(https_url), serverId);
        // enqueue returns at once; the callbacks run later on an OkHttp dispatcher thread, so the
        // listener is never called on the caller's thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network and connection failures reach the listener as a failure with no message.
                if (listener != null) {
                    listener.onRecvResult(false, https_url, null);
                }
                AkeyChatUtils.logException(e);
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                Log.i("HttpURLTools", "abcdownload response code is " + response.code());
                // On a 200 the body is written to disk only when a listener is set; with no
                // listener the body is just closed.
                if (response.code() == 200) {
                    try {
                        if (listener != null) {
                            Log.i("HttpURLTools", "abcdownload start");

                            InputStream is = response.body().byteStream();
                            // Vault targets are never written directly: the stream goes to a plain
                            // temp file first, and encryptFile then writes the vault copy.
                            if (FileUtil.isVaultPath(fileName)) {
                                System.out.println("downloading and save to vault file system.");
                                FileUtil.createVaultDirByFilePath(fileName);
                                // Any existing vault file at the target path is deleted before the
                                // new encrypted copy is produced.
                                String vaultFileName = FileUtil.Companion.getPath(fileName);
                                FileUtil.deleteFile(vaultFileName);
                                // The temp name is the global cache path plus "temp" plus
                                // DateUtils.getRightTime(); any leftover file with that name is
                                // deleted first.
                                String tmp_file = FileUtil.getGlobalCachePath() + "temp" + DateUtils.getRightTime();
                                File temp = new File(tmp_file);
                                if (temp.exists()) {
                                    temp.delete();
                                }
                                FileUtil.copyFile(is, tmp_file);
                                FileUtil.Companion.encryptFile(tmp_file, vaultFileName, null);
                            } else {
                                // Non-vault paths get their parent directory created and the
                                // stream written straight to the file.
                                File file = new File(fileName);
                                File dir = file.getParentFile();
                                FileUtil.createDir(dir);
                                FileUtil.write(file, is);
                            }
                            Log.i("HttpURLTools", "abcdownload success");

                            // Success is reported only after the whole body is on disk; any
                            // Throwable during writing is reported as a failure instead.
                            listener.onRecvResult(true, https_url, null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.e("HttpURLTools", "abcdownload onResponse failed,error is " + e.getMessage());
                        if (listener != null) {
                            listener.onRecvResult(false, https_url, null);
                        }
                    }
                } else {
                    // Only a 403 whose JSON body has return_code 50332419 and a description yields
                    // a message; every other failure passes null.
                    String errorMessage = null;
                    if (response.code() == 403) {
                        try {
                            byte[] bytes = response.body().bytes();
                            String data = new String(bytes);
                            JSONObject jsonObject = JSON.parseObject(data);
                            if (jsonObject.containsKey("return_code")
                                    && jsonObject.getInteger("return_code") == 50332419) {
                                if (jsonObject.containsKey("description")) {
                                    errorMessage = jsonObject.getString("description");
                                }
                            }
                        } catch (Exception e) {
                            // An unparsable 403 body is logged and still reported, with a null
                            // message.
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.onRecvResult(false, https_url, errorMessage);
                    }
                }
                // Closes the response on every path, including after the body was fully read.
                response.close();
            }
        });
    }

    /**
     * 获取指定https Url返回的流<br/>
     * 需要调用者手动在try catch finally中关闭InputStream
     *
     * @param https_url 要访问的https url
     * @param timeout
     * @return
     */
    public static InputStream getInputStreamFromOkHttpsUrl(String https_url, int timeout,
                                                           String token, String serverId) {
        // The caller owns the returned stream and must close it, which also releases the response
        // and its connection.
        try {
            OkHttpClient.Builder m = getOkHttpClientBuilder(https_url, token, false)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS);
            if (AKCAppConfiguration.INSTANCE.CanDnsResolve()) {
                m.dns(new OkHttpDnsResolver());
            }

            OkHttpClient okHttpClient = m
                    .build();
            Request request = setHeadIfSeaweed(https_url, new Request.Builder().url(https_url), serverId);
            Response response = okHttpClient.newCall(request).execute();
            Log.i("HttpURLTools", "response code is " + response.code());
            if (response.code() == 200) {
                // The response is left open on success because closing it would close the returned
                // stream.
                return response.body().byteStream();
            }
            // Non-200 responses are closed here, and the method returns null.
            response.close();
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        return null;
    }

    /**
     * 获取SSLSocketFactory
     *
     * @param https_url 指定的https url
     * @return
     */
    public static SSLSocketFactory getSSLSocketFactory(String https_url) {
        // Passes isForOkHttp false, so getSSLContext always takes the per-host CA path; any
        // failure, including a null context, gives null.
        try {
            return getSSLContext(https_url, false).getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a TLSv1.2 context with no client key managers and the single given trust manager; it
     * returns null if the protocol is unavailable or init fails.
     */
    public static SSLContext getNormalSSLContext(TrustManager trustManager) {
        try {
            TrustManager[] trustManagers = new TrustManager[]{trustManager};
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init((KeyManager[]) null, trustManagers, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取SSLSocketFactory
     *
     * @param trustManager 使用的TrustManager
     * @return
     */
    public static SSLSocketFactory getNormalSSLSocketFactory(TrustManager trustManager) {
        try {
            // A null context from getNormalSSLContext surfaces as an exception here and also
            // yields null.
            return getNormalSSLContext(trustManager).getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取SSLContext
     *
     * @param https_url   要访问的https url
     * @param isForOkHttp
     * @return
     */
    public static SSLContext getSSLContext(String https_url, boolean isForOkHttp) {
        // Chooses between accept-any trust and per-host CA trust; only the three checked
        // exceptions below are caught, so runtime exceptions reach the caller.
        try {
            URL url = null;
            // An empty URL leaves url null and is passed on as-is to the verification checks.
            if (!TextUtils.isEmpty(https_url)) {
                url = new URL(https_url);
            }
            SSLContext sslContext = null;
            // Callers not using OkHttp (isForOkHttp false) always verify; OkHttp callers verify
            // only when isNeedVerifyCertificate(url) says so.
            boolean need_verify = !isForOkHttp || AkeyChatUtils.isNeedVerifyCertificate(url);
            if (!need_verify) {
                // The non-verifying branch uses the generic "TLS" protocol name, while the
                // verifying branch asks for TLSv1.2.
                sslContext = SSLContext.getInstance("TLS");
                TrustManager[] trustManagers = new TrustManager[]{trustAllManager};
                sslContext.init(null, trustManagers, new SecureRandom());
            } else {
                sslContext = SSLContext.getInstance("TLSv1.2");
                // Goes through the per-host cache, so repeated contexts for one host reuse a
                // single trust manager.
                TrustManager[] setting = new TrustManager[]{getCaForUrl(url)};
                sslContext.init(null, setting, new SecureRandom());
            }
            return sslContext;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Despite the parameter names, the store is used for client key material: it is loaded as a
     * BKS keystore and the same password unlocks both the store and its keys.
     */
    public static KeyManager[] prepareKeyManager(InputStream truststore, String truststorePassword) {
        // A null stream or password returns null instead of throwing, as does any failure below.
        if (truststore == null || truststorePassword == null) return null;
        try {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            trustStore.load(truststore, truststorePassword.toCharArray());

            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore, truststorePassword.toCharArray());
            return factory.getKeyManagers();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Keeps a socket factory and its trust manager together, because OkHttp's
     * sslSocketFactory(factory, trustManager) needs both.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Internal values select the private-CA Conscrypt setup in getOkHttpClientBuilder;
     * BoxNetNetworkInternalUrl additionally routes sockets through ZeroTierSocketFactory.
     */
    public static enum UrlType {
        PublicNetworkInternalUrl,
        PublicNetworkExternalUrl,
        BoxNetNetworkInternalUrl
    }

    /**
     * Bare host names compared with URL.getHost(), so entries must not include a port.
     */
    public static HashSet<String> mainServerHosts = new HashSet<>();

    public static HashSet<String> ossServerHosts = new HashSet<>();

    public static HashSet<String> idNodeHosts = new HashSet<>();

    /**
     * Blank hosts are ignored; a duplicate is a no-op because the set keeps one copy.
     */
    public static void initMainServerHosts(String host) {
        if (StringUtils.isEmptyString(host))
            return;
        mainServerHosts.add(host);
        Log.i("HttpURLTools", "main servers updated: " + mainServerHosts);
    }

    public static void initIdNodeHosts(String host) {
        if (StringUtils.isEmptyString(host))
            return;
        idNodeHosts.add(host);
        Log.i("HttpURLTools", "id nodes updated: " + idNodeHosts);
    }

    /**
     * Adds fixed hosts, configured stats and OSS hosts, and an optional extra host; a split on ':'
     * strips ports, e.g. "x:20443" becomes "x".
     */
    public static void initOssServerHosts(String host) {
        ossServerHosts.add("enterprise.vendor.example:20443".split(":")[0]);
        ossServerHosts.add("op.customer.example:20443".split(":")[0]);

        ossServerHosts.add("statistical.vendor.example");
        ossServerHosts.add("teststatistical.vendor.example");

        // stats() and oss() are added unchanged, so a value carrying a port would not match
        // URL.getHost().
        ossServerHosts.add(AKCAppConfiguration.INSTANCE.stats());

        String stats2Host = AKCAppConfiguration.INSTANCE.stats2();
        // stats2 is trimmed only when it contains a colon, e.g. "h:8080" becomes "h" and "h" stays
        // "h".
        if (stats2Host.contains(":")) {
            stats2Host = stats2Host.split(":")[0];
        }
        ossServerHosts.add(stats2Host);

        String ossHost = AKCAppConfiguration.INSTANCE.oss();
        ossServerHosts.add(ossHost);

        // A null argument adds only the fixed and configured hosts; checkHttpUrlType calls it that
        // way.
        if (host != null)
            ossServerHosts.add(host);

        Log.i("HttpURLTools", "oss servers updated: " + ossServerHosts);
    }


    /**
     * Maps a URL to a type by exact host match; both OSS/id-node hosts and main server hosts map
     * to PublicNetworkInternalUrl.
     */
    public static UrlType checkHttpUrlType(String httpUrl) {
        // Empty input and, through the catch below, malformed URLs fall through to
        // PublicNetworkExternalUrl.
        if (StringUtils.isEmptyString(httpUrl))
            return UrlType.PublicNetworkExternalUrl;

        boolean isPublicServer = false;
        boolean isOss = false;

        // Fills the OSS set lazily on first classification, so callers need not call
        // initOssServerHosts themselves.
        if (ossServerHosts.size() == 0) {
            initOssServerHosts(null);
        }

        try {
            URL url = new URL(httpUrl);
            String host = url.getHost();
            Log.i("HttpURLTools", "check host " + host + " with main servers: " + mainServerHosts +
                    ", oss servers: " + ossServerHosts + ", id nodes: " + idNodeHosts);
            isPublicServer = mainServerHosts.contains(host);
            isOss = ossServerHosts.contains(host) || idNodeHosts.contains(host);
        } catch (MalformedURLException e) {
            AkeyChatUtils.logException(e);
        }

        if (isOss) {
            return UrlType.PublicNetworkInternalUrl;
        }

        if (isPublicServer) {
            return UrlType.PublicNetworkInternalUrl;
        }

        return UrlType.PublicNetworkExternalUrl;
    }

    /**
     * Shortcut that leaves verifyCA false, so only the URL classification decides between the
     * internal and external TLS setup.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String url, String token, boolean skip) {
        return getOkHttpClientBuilder(url, token, skip, false);
    }

    /**
     * skip turns off server certificate verification and URL parsing; verifyCA forces the internal
     * private-CA setup whatever the URL type.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String url, String token,
                                                              boolean skip, boolean verifyCA) {
        // Every builder starts from the shared pool, so clients built for different URLs reuse
        // idle connections.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectionPool(connectionPool);

        try {
            UrlType urlType;
            URL url_obj = null;
            // With skip true url_obj stays null; that is harmless because shouldStrictVerify is
            // then false and getCaForUrl is never reached.
            if (!skip) {
                url_obj = new URL(url);
            }
            urlType = checkHttpUrlType(url);

            Log.i("HttpURLTools", "build url " + url + ", type " + urlType + (skip ? ", skip server cert verification" : ""));

            // Strict verification needs both skip false and the OEM setting; otherwise any
            // certificate and any hostname are accepted.
            boolean shouldStrictVerify = (!skip && AkeyChatUtils.oemNeedServerCertificateVerify());

            SslConfig sslConfig = new SslConfig();
            // Internal and BoxNet hosts use a Conscrypt TLSv1.3 context, trusting either the
            // cached per-host CA or any chain.
            if (verifyCA || urlType == UrlType.PublicNetworkInternalUrl || urlType == UrlType.BoxNetNetworkInternalUrl) {
                // internal servers: private CA over Conscrypt TLSv1.3
                sslConfig.trustManager = shouldStrictVerify ? getCaForUrl(url_obj) : new TrustAllTrustManager();
                OpenSSLContextImpl sslContext = new OpenSSLContextImpl.TLSv13();
                // Passing null key managers and a null SecureRandom leaves client authentication
                // off and randomness to Conscrypt's default.
                sslContext.engineInit(null, new TrustManager[]{sslConfig.trustManager}, null);
                sslConfig.socketFactory = sslContext.engineGetSocketFactory();

                // Only BoxNet URLs have their plain sockets created by ZeroTierSocketFactory; TLS
                // is then layered over them by the factory set above.
                if (urlType == UrlType.BoxNetNetworkInternalUrl) {
                    client.socketFactory(new ZeroTierSocketFactory(false));
                }
            } else {
                // External hosts trust the platform store when strict, with no fallback, since
                // null is passed.
                sslConfig.trustManager = shouldStrictVerify ? new FallbackTrustManager(null) : new TrustAllTrustManager();
                SSLSocketFactory TLS1_2_Socket_Factory = getNormalSSLSocketFactory(sslConfig.trustManager);
                // Wrapping forces the fixed protocol list of Tls12SocketFactory onto every socket
                // this TLS 1.2 context creates.
                sslConfig.socketFactory = new Tls12SocketFactory(TLS1_2_Socket_Factory);
            }

            // The trust manager given here must be the one the socket factory was built with,
            // which SslConfig guarantees.
            client.sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager)
                    .hostnameVerifier(shouldStrictVerify ? hostnameVerifier : (h, s) -> true);

            // The language interceptor is always added; the token and server id interceptors
            // depend on their values being non-empty.
            Interceptor languageInterceptor = LanguageInterceptor.getLanguageInterceptor();
            List<Interceptor> interceptorList = client.interceptors();
            // contains() relies on the interceptor's equality, so an instance equal to one already
            // on the list is not added twice.
            if (interceptorList == null || !interceptorList.contains(languageInterceptor))
                client.addInterceptor(languageInterceptor);


            if (!TextUtils.isEmpty(token)) {
                Interceptor accessTokenInterceptor = AccessTokenInterceptor.getAccessTokenInterceptor(token);
                if (interceptorList == null || !interceptorList.contains(accessTokenInterceptor))
                    client.addInterceptor(accessTokenInterceptor);
            }

            // The server id comes from the app's configured server; with no server configured, no
            // X-Server-Id interceptor is added.
            String serverId = null;
            if (AppConfigManager.getInstance().getServer() != null) {
                serverId = AppConfigManager.getInstance().getServer().getEnterpriseId();
            }
            if (!TextUtils.isEmpty(serverId)) {
                Log.i("HttpURLTools", "ADD X-AK-Server-ID:" + serverId);
                Interceptor xs = XServerIdInterceptor.getXServerIDInterceptor(serverId);
                if (interceptorList == null || !interceptorList.contains(xs))
                    client.addInterceptor(xs);
            }

            // The custom resolver is set here only for the OSS center and count server URLs, and
            // only when the configuration allows DNS resolution.
            if (url != null && (url.contains(AppConfigManager.getInstance().getOssCenterHost()) ||
                    url.contains(AppConfigManager.getCountServerURL()))
                    && AKCAppConfiguration.INSTANCE.CanDnsResolve()) {
                client.dns(new OkHttpDnsResolver());
            }

        } catch (Exception e) {
            // Any failure, e.g. a malformed URL with skip false, is logged and the builder is
            // returned with only the connection pool set, so the TLS and interceptor steps after
            // the failure are missing.
            AkeyChatUtils.logException(e);
        }

        return client;
    }

    /**
     * Reads the whole response body; each line is prefixed with a newline, e.g. lines "a","b" give
     * "\na\nb", and an IOException gives whatever was read so far.
     */
    public static String printResponse(HttpURLConnection conncection) {
        StringBuilder state = new StringBuilder();

        // try-with-resources closes the reader and the connection's input stream even when reading
        // fails.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conncection.getInputStream()))) {
            for (String inputline; (inputline = in.readLine()) != null; state.append("\n" + inputline)) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return state.toString();
    }

    /**
     * 发送https post请求
     *
     * @param https_url 要访问的url
     * @param data      post的数据
     * @return 返回的内容
     */
    public static String sendHttpsPost(String https_url, String data) {
        // Logs the URL and the full post body before sending.
        Log.i("HttpURLTools", "https post url:" + https_url);
        Log.i("HttpURLTools", "https post data:" + data);
        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            URL url = new URL(https_url);
            URLConnection conn;
            // https URLs get the per-host CA socket factory; every other URL uses a plain
            // connection.
            if (https_url.startsWith("https")) {
                // Fills the per-host cache up front, so getSSLContext below finds the entry
                // already built.
                getCaForUrl(url);
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setSSLSocketFactory(getSSLContext(https_url, false).getSocketFactory());
            } else {
                conn = url.openConnection();
            }
            // Sets fixed header values on every request; no content type is sent with the body.
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // setDoOutput makes the connection send a POST with the body written below.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // PrintWriter encodes with the platform default charset, and nothing here sets
            // another.
            out = new PrintWriter(conn.getOutputStream());
            out.print(data);
            out.flush();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined with no separator, e.g. "a" and "b" become "ab"; a failure returns
            // what was read before it, or "".
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally whether or not the request succeeded.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Despite the name, it delegates to OkHttp's standard hostname verifier, which checks the host
     * against the certificate's names.
     */
    private static boolean verifyAllHosts(String host, SSLSession session) {
        return okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(host, session);
    }

    /**
     * Wraps another SSL socket factory and forces a fixed list of protocols on every SSL socket it
     * returns; cipher suites are passed through unchanged.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        /**
         * Chosen once when the class loads: Android O and later get TLSv1 to TLSv1.2, older
         * versions also get SSLv3.
         */
        private static String[] enabledProtocols;

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enabledProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
            } else {
                enabledProtocols = new String[]{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
            }
        }

        /**
         * All socket creation goes through this factory; it is set once in the constructor.
         */
        final SSLSocketFactory delegateFactory;

        public Tls12SocketFactory(SSLSocketFactory delegateFactory) {
            this.delegateFactory = delegateFactory;
        }

        private Socket enableTlsProtocols(Socket socket) {
            // Non-SSL sockets are returned unchanged.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
            }
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // s must not be null, since the log line calls s.getClass() before delegating.
            Log.w("Tls12SocketFactory", "create socket " + s + " sock type " + s.getClass() + ", connected " + s.isConnected() + ", " + host + ", " + port + ", " + autoClose);
            return enableTlsProtocols(delegateFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegateFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegateFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            Log.w("Tls12SocketFactory", "1create socket " + host + ", " + port);
            return enableTlsProtocols(delegateFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost,
                                   int localPort) throws IOException, UnknownHostException {
            Log.w("Tls12SocketFactory", "create socket " + host + ", " + port + ", " + localHost + ", " + localPort);
            return enableTlsProtocols(delegateFactory.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Log.w("Tls12SocketFactory", "create socket " + host + ", " + port);
            return enableTlsProtocols(delegateFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                   int localPort) throws IOException {
            Log.w("Tls12SocketFactory", "create socket " + address + ", " + port + ", " + localAddress + ", " + localPort);
            return enableTlsProtocols(delegateFactory.createSocket(address, port, localAddress, localPort));
        }
    }

    /**
     * OkHttp DNS hook that resolves through a qiniu DnsManager and uses the system resolver when
     * that fails.
     */
    public static class OkHttpDnsResolver implements Dns {
        /**
         * Built per instance, so each new OkHttpDnsResolver has its own DnsManager.
         */
        DnsManager resolver;

        public OkHttpDnsResolver() {
            // Two UDP resolvers at fixed addresses and one DNS-over-HTTPS resolver are handed to
            // the DnsManager in this order.
            IResolver udpResolverOfProviderDns = new UdpResolver("223.5.5.5");
            IResolver udpResolverOfOpenDns = new UdpResolver("8.8.8.8");
            IResolver http = new DohResolver("https://dns.alidns.com/dns-query");
            IResolver[] resolvers = {udpResolverOfProviderDns, udpResolverOfOpenDns, http};
            // NetworkInfo.normal gives the manager a generic network description instead of the
            // device's current network.
            resolver = new DnsManager(NetworkInfo.normal, resolvers);
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Times the lookup in milliseconds only for the log line below.
            List<InetAddress> inetAddresses = null;
            try {
                Long t1 =  System.currentTimeMillis();
                Domain domain = new Domain(hostname);
                // The manager's address array is wrapped as a fixed-size list, which is returned
                // as-is.
                inetAddresses = Arrays.asList(resolver.queryInetAdress(domain));
                Long t2 =  System.currentTimeMillis();
                Log.e("OkHttpDns", "inetAddresses:" + inetAddresses + ", for " + hostname + ", elapsed " + (t2 - t1));
            } catch (IOException e) {
                e.printStackTrace();
                // Any IOException from the custom resolvers makes OkHttp's system resolver do the
                // lookup instead; its UnknownHostException propagates to OkHttp.
                inetAddresses = Dns.SYSTEM.lookup(hostname);
            }
            return inetAddresses;
        }
    }

}
