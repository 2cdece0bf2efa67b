package chinapay;

// SKELETON: to be written
public class PrivateKey {
	public boolean buildKey(String id, int flag, String keyFile) {
		throw new UnsupportedOperationException();
	}
}
