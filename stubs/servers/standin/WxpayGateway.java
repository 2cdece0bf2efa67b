package standin;

// SKELETON: to be written
public class WxpayGateway {
	public static void start(int port) throws Exception {
	}
}
