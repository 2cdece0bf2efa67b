package chinapay;

// SKELETON: to be written
public class SecureLink {
	public SecureLink(PrivateKey key) {
	}
	public String Sign(String text) {
		throw new UnsupportedOperationException();
	}
	public boolean verifyTransResponse(String merid, String orderno, String amount, String currencycode, String transdate, String transtype, String status, String checkvalue) {
		throw new UnsupportedOperationException();
	}
}
