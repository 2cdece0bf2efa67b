package standin;

// SKELETON: to be written
public class UnionPayGateway {
	public static void start(int port) throws Exception {
	}
}
