// Stand-in for Qiniu happy-dns's resolver interface (com.qiniu:happy-dns, not served): one way to resolve a domain.
package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;

public interface IResolver {
    InetAddress[] resolve(Domain domain) throws IOException;
}
