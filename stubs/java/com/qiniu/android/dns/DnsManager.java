// Stand-in for Qiniu happy-dns's DnsManager (com.qiniu:happy-dns, not served): asks its resolvers in turn until one answers.
package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;

public final class DnsManager {
    private final IResolver[] resolvers;

    public DnsManager(NetworkInfo info, IResolver[] resolvers) {
        this.resolvers = resolvers.clone();
    }

    public InetAddress[] queryInetAdress(Domain domain) throws IOException {
        IOException last = null;
        for (IResolver r : resolvers) {
            try {
                InetAddress[] found = r.resolve(domain);
                if (found != null && found.length > 0) return found;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("no address for " + domain.domain);
    }
}
