/*
 * Stand-in for SecureLink of ChinaPay's client library (no registry serves it): signs a request
 * with the merchant's private key and checks a notification's checkvalue with the gateway's public
 * key. SHA1withRSA over the UTF-8 text, the signature written as upper-case hex.
 */
package chinapay;

import java.security.Signature;

public class SecureLink {

	private static final String ALGORITHM = "SHA1withRSA";

	private final PrivateKey key;

	public SecureLink(PrivateKey key) {
		this.key = key;
	}

	/** The hex signature of text, or "" when the key is no private key. */
	public String Sign(String text) {
		try {
			Signature s = Signature.getInstance(ALGORITHM);
			s.initSign((java.security.PrivateKey) key.key);
			s.update(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : s.sign()) {
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	/** Whether checkvalue signs merid+orderno+amount+currencycode+transdate+transtype+status. */
	public boolean verifyTransResponse(String merid, String orderno, String amount, String currencycode, String transdate, String transtype, String status, String checkvalue) {
		try {
			if (checkvalue.length() % 2 != 0) {
				return false;
			}
			byte[] sig = new byte[checkvalue.length() / 2];
			for (int i = 0; i < sig.length; i++) {
				sig[i] = (byte) Integer.parseInt(checkvalue.substring(2 * i, 2 * i + 2), 16);
			}
			Signature s = Signature.getInstance(ALGORITHM);
			s.initVerify((java.security.PublicKey) key.key);
			s.update((merid + orderno + amount + currencycode + transdate + transtype + status).getBytes("UTF-8"));
			return s.verify(sig);
		} catch (Exception ex) {
			return false;
		}
	}
}
