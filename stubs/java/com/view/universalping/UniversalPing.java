// Stand-in for the maker's native ping library (com.view.universalping, a native library not to be had): times an XMPP stream opening over TCP.
package com.view.universalping;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UniversalPing {
    public static final UniversalPing instance = new UniversalPing();
    private static final int TIMEOUT_MS = 5000;

    public static UniversalPing getInstance() {
        return instance;
    }

    /**
     * Milliseconds from connecting to ip (or the domain when ip is empty) until the server answers
     * the stream header; -1 when it cannot be reached or does not answer.
     */
    public double XmppPing(String domain, String ip, int port) {
        String host = ip == null || ip.isEmpty() ? domain : ip;
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("<?xml version='1.0'?><stream:stream to='" + domain + "' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[512];
            StringBuilder answer = new StringBuilder();
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                if (answer.indexOf("stream") >= 0) return (System.nanoTime() - start) / 1e6;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
