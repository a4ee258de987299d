// Stand-in helper for Qiniu happy-dns's resolvers (com.qiniu:happy-dns, not served): the platform's own lookup, used
// in place of querying the public DNS servers that the callers name.
package com.qiniu.android.dns.dns;

import com.qiniu.android.dns.Domain;

import java.io.IOException;
import java.net.InetAddress;

final class SystemLookup {
    private SystemLookup() {
    }

    static InetAddress[] resolve(Domain domain) throws IOException {
        return InetAddress.getAllByName(domain.domain);
    }
}
