package ak.im.module;

/** An RSA key pair as the binding needs it: modulus n, private exponent d and the public key. */
public class RSAKey {
	private final String n;
	private final String d;
	private final String publicKey;

	public RSAKey(String n, String d, String publicKey) {
		this.n = n;
		this.d = d;
		this.publicKey = publicKey;
	}

	public String getN() { return n; }
	public String getD() { return d; }
	public String getPublicKey() { return publicKey; }
}
