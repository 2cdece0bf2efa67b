package cn.melneria.payment.wxpay.thread;

// SKELETON: to be written
public class RefundQueryThread implements Runnable {
	public void run() {
	}
}
