// Stand-in for ZeroTier's socket factory (com.zerotier:libzt, a native virtual network not to be had): plain sockets of the host's network.
package com.zerotier.libzt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * The useZeroTier flag is ignored, so every socket comes from the JDK's default factory on the
 * host's own network and never from a ZeroTier network.
 */
public class ZeroTierSocketFactory extends SocketFactory {
    private final SocketFactory delegate = SocketFactory.getDefault();

    public ZeroTierSocketFactory(boolean useZeroTier) {
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
