// Stand-in for Qiniu happy-dns's UdpResolver (a DNS server over UDP; com.qiniu:happy-dns, not served): keeps the server it is given
// and resolves through the platform's lookup, so no named public server is queried from here.
package com.qiniu.android.dns.dns;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;

import java.io.IOException;
import java.net.InetAddress;

public final class UdpResolver implements IResolver {
    private final String server;

    public UdpResolver(String server) {
        this.server = server;
    }

    @Override
    public InetAddress[] resolve(Domain domain) throws IOException {
        return SystemLookup.resolve(domain);
    }
}
