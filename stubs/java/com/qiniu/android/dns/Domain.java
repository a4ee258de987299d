// Stand-in for Qiniu happy-dns's Domain (com.qiniu:happy-dns, not served): a host name to resolve.
package com.qiniu.android.dns;

public final class Domain {
    public final String domain;

    public Domain(String domain) {
        this.domain = domain;
    }
}
