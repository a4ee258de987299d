/*
 * Picks the rspauth value out of a server digest response. DigestTokenizer splits the bytes into
 * directives, and processDirectives scans them by name.
 */
package app.xmpp.iq;

import im.utils.Log;
import ak.smack.SaslException;

import java.util.Iterator;

/** 从服务器响应中取出 rspauth 的值。
 */
 class DigestResponseParser {
	
	private String responseValue = null;


	DigestResponseParser(byte[] rspauthBytes) throws SaslException {
		DigestTokenizer tokenizer = new DigestTokenizer(rspauthBytes);
		try {
			tokenizer.parse();
			// A SaslException from tokenizing or from a missing rspauth is caught here. The object
			// is still built, and getResponseValue then returns null.
			processDirectives(tokenizer);
		} catch(SaslException ex) {
		}
	}

	/**
	 * 遍历所有指令，记录 rspauth 的值。
	 * 
	 * @throws SaslException
	 */
	void processDirectives(DigestTokenizer tokenizer) throws SaslException {
		// Gather directives
		Iterator directives = tokenizer.getDirectives();
		Log.d("qrs", directives.hasNext()+"");
		while (directives.hasNext()) {
			DigestDirective directive = (DigestDirective) directives.next();
			String name = directive.getName();
			Log.d("qrs", name);
			// If rspauth appears more than once, the last value is kept.
			if (name.equals("rspauth")) {
				responseValue = directive.getValue();
			}
		}
		
		if (responseValue == null) {
			throw new SaslException("Missing response-auth directive.");
		}
	}
	
	public String getResponseValue() {
		return responseValue;
	}
}
