package app.xmpp.iq;

/**
 * One name=value pair of a DIGEST-MD5 challenge or response.
 */
class DigestDirective {
    private final String name;
    private final String value;

    DigestDirective(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
