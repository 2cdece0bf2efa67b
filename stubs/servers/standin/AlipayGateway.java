package standin;

// SKELETON: to be written
public class AlipayGateway {
	public static void start(int port) throws Exception {
	}
}
