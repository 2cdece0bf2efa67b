/*
 * Stand-in for PrivateKey of ChinaPay's client library (no registry serves it): loads a key file of
 * this stand-in's own format (see stubs/chinapay/*.key), Properties text with
 * id=<merchant or gateway id>, type=private|public and key=<Base64 PKCS8 or X.509 RSA key>.
 */
package chinapay;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

public class PrivateKey {

	Key key;

	/**
	 * Loads the key of id from keyFile (flag is not used by the stand-in); false when the file is
	 * missing, unreadable or holds another id.
	 */
	public boolean buildKey(String id, int flag, String keyFile) {
		key = null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(keyFile)) {
			p.load(in);
			if (null == id || !id.equals(p.getProperty("id"))) {
				return false;
			}
			byte[] der = Base64.getDecoder().decode(p.getProperty("key", "").trim());
			KeyFactory factory = KeyFactory.getInstance("RSA");
			if ("private".equals(p.getProperty("type"))) {
				key = factory.generatePrivate(new PKCS8EncodedKeySpec(der));
			} else {
				key = factory.generatePublic(new X509EncodedKeySpec(der));
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
