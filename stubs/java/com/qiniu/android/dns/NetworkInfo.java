// Stand-in for Qiniu happy-dns's NetworkInfo (com.qiniu:happy-dns, not served): the network the lookups run on.
package com.qiniu.android.dns;

public final class NetworkInfo {
    public static final NetworkInfo normal = new NetworkInfo();
}
