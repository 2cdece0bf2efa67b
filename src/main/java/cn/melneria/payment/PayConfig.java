/*
 * Loads payment settings from one or more properties files into static fields, which the rest of
 * the package reads through static getters. setConfigPath is the entry point: a single path fills
 * the shared prop, while a comma-separated list of two or more paths turns on multi-account mode
 * and stores each file under its group_name in groupProper. getValue(groupName,key) chooses
 * between those two stores. The scalar settings are overwritten by every file loaded, so in
 * multi-account mode the last file's values win. After loading, the refund query thread starts
 * only when this host's IP equals the configured refund query server.
 */
package cn.melneria.payment;

import cn.melneria.payment.exception.PayException;
import cn.melneria.payment.log.LogPayType;
import cn.melneria.payment.util.IpUtils;
import cn.melneria.payment.util.T;
import cn.melneria.payment.wxpay.thread.RefundQueryThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 支付配置类
 */
public class PayConfig {
	
	/**
	 * Being private, the constructor means setConfigPath and getConfigPath, though instance
	 * methods, are reachable only through an instance made inside this class or by reflection.
	 */
	private PayConfig(){
	}
	
	/**
	 * Instance field, used only to log a failed load in setConfigPath.
	 */
	final Logger logger = LoggerFactory.getLogger(PayConfig.class);

	// 固定支付回调地址
	public static final String AP_PC_RETURN = "payCallbackProxy/ap/pc/return"; // 支付宝同步回调
	public static final String AP_PC_NOTIFY = "payCallbackProxy/ap/pc/notify"; // 支付宝异步回调
	public static final String AP_WAP_RETURN = "payCallbackProxy/ap/wap/return"; // 支付宝wap同步回调
	public static final String AP_WAP_NOTIFY = "payCallbackProxy/ap/wap/notify"; // 支付宝wap异步回调
	public static final String AP_APP_NOTIFY = "payCallbackProxy/ap/app/notify";// 支付宝app端异步回调
	public static final String AP_REFUND_NOTIFY="payCallbackProxy/ap/refund/notify";//支付宝退款异步回调
	
	public static final String WX_PC_NOTIFY = "payCallbackProxy/wx/pc/notify";// 微信异步回调
	public static final String CP_PC_RETURN = "payCallbackProxy/cp/pc/return";// 银联支付同步回调
	public static final String CP_PC_NOTIFY = "payCallbackProxy/cp/pc/notify";// 银联支付异步回调
	public static final String APPLE_NOTIFY="payCallbackProxy/apple/notify";/*苹果支付回调Apple Asynchronous URL*/
	public static final String APPLE_CONSUMEUNDO_NOTIFY="payCallbackProxy/apple/consumeundoNotify";/*苹果支付回调Apple Consume Undo URL*/
	public static final String APPLE_REFUND_NOTIFY = "payCallbackProxy/apple/refund/Notify";/*苹果支付退款回调*/

	private static String configPath;
	/**
	 * Set to true by setConfigPath and never reset, so a later single-path call still runs in
	 * multi-account mode.
	 */
	private static boolean isMutipleAccount = false;
	/**
	 * Keyed by each file's group_name; stays null until the first multi-account load.
	 */
	private static Map<String, Properties> groupProper = null;
	/**
	 * Filled only in single-file mode; multi-account loading never assigns it.
	 */
	private static Properties prop ;
	private static String refundquery_server = null;  //微信需要开启查询退款的主机地址
	/**
	 * Kept as "60" when no loaded file defines wxpay.refundNotify.cycle.
	 */
	private static String refundquery_cycle = "60";  //多长时间查询一次未成功的退款信息
	private static String paymentLog_server = null; //支付日志的接受方地址
	private static String proxy_host = null;
	private static String proxy_port = null;
	private static String proxy_name =null;
	private static String proxy_pass =null;
	private static boolean isDebug=false;
	private static int instanceCount=20;	//发送实例总量
	private static String socketHost=null;
	private static int socketPort=6805;
	private static double priceLimit=50000;
	private static String appName;
	
	
	public static String getAppName() {
		return appName;
	}

	public static String getRefundQueryCycle(){
		return refundquery_cycle;
	}
	
	public static boolean isDebug(){
		return isDebug;
	}
	
	public static double getPriceLimit() {
		return priceLimit;
	}

	public static void setPriceLimit(double priceLimit) {
		PayConfig.priceLimit = priceLimit;
	}

	public static String getPaymentLogServer(){
		return paymentLog_server;
	}
    
	public static String getProxyHost() {
		return proxy_host;
	}

	public static String getProxyPort() {
		return proxy_port;
	}

	public static String getProxyName() {
		return proxy_name;
	}

	public static String getProxyPass() {
		return proxy_pass;
	}
	
	public static String getSocketHost() {
		return socketHost;
	}

	public static void setSocketHost(String socketHost) {
		PayConfig.socketHost = socketHost;
	}

	public static int getSocketPort() {
		return socketPort;
	}

	public static void setSocketPort(int socketPort) {
		PayConfig.socketPort = socketPort;
	}

	public static int getInstanceCount() {
		return instanceCount;
	}

	/**
	 * 获取公共配置
	 */ 
	public static String getValue(String key){
		// Reads only prop, so it works only after a single-file load; before any load prop is null
		// and this throws NullPointerException.
		return prop.getProperty(key);
	}
	
	/**
	 * 获取多组账号配置
	 */
	public static String getValue(String groupName,String key) throws PayException{
		// A null or empty group name is accepted only in single-file mode, where it reads prop; in
		// multi-account mode it fails with code 3000.
		if(null==groupName ||"".equals(groupName)){
			if(!isMutipleAccount){
				return prop.getProperty(key);//没有设置支付组名，直接获取配置文件中的key  value
			}else{
				throw new PayException(3000,"支付组名为空");
			}
		}else{
			// A non-empty name fails with 3001 in single-file mode, and also in multi-account mode
			// when no file declared that group_name.
			if(!isMutipleAccount && (null!=groupName ||!"".equals(groupName))){
				throw new PayException(3001,"没设置分组，传入组名"+groupName +"无效");
			}else if(isMutipleAccount && null==groupProper.get(groupName)){
				throw new PayException(3001,"支付组名"+groupName +"不存在");
			}
			// Example: files declaring group_name a and b; getValue("a","k") returns k from file a
			// only.
			return groupProper.get(groupName).getProperty(key);
		}
	}
	
	public String getConfigPath() {
		return configPath;
	}
	/**
     * 设置支付包的配置文件路径
     * @param configPath
     */
	@SuppressWarnings("resource")
	public  void setConfigPath(String configPath) {
		PayConfig.configPath = configPath;
		String[] paramFiles = null;
		if(null!=PayConfig.configPath){
			// "x.properties,y.properties" splits into 2 entries and enables multi-account mode;
			// "x.properties," splits into 1 entry, because split drops trailing empty strings.
			paramFiles = PayConfig.configPath.split(",");
			if(paramFiles.length>1){
				isMutipleAccount=true;
			}
		}
		InputStream in =null;
		try {
			if(isMutipleAccount){
				for(String perFile:paramFiles){
					in = new FileInputStream(new File(perFile));
					Properties prop_group = new Properties();
					prop_group.load(in);
					in.close();
					String groupName = prop_group.getProperty("group_name");
					// A file without a non-blank group_name aborts the whole load through the
					// catch below.
					if(null==groupName || "".equals(groupName.trim())){
						throw new Exception("支付配置组名为空.");
					}else{
						if(null==groupProper){
							groupProper = new HashMap<String, Properties>();
						}
						groupProper.put(groupName, prop_group);
						// Once one file has set a non-empty refund query IP, every later file must
						// give the same value; if the first says X and the second Y, loading
						// fails.
						if(null!=refundquery_server&&!"".equals(refundquery_server)&&!refundquery_server.equals(prop_group.getProperty("wxpay.refundqueryClient.ip"))){
							throw new Exception("支付配置有误：各组配置文件");
						}
						refundquery_server = prop_group.getProperty("wxpay.refundqueryClient.ip");
						// Passing the current cycle as default keeps the previous value when this
						// file omits the key.
						refundquery_cycle = prop_group.getProperty("wxpay.refundNotify.cycle", refundquery_cycle);
						
						appName=prop_group.getProperty("app_name");
						paymentLog_server = prop_group.getProperty("paymentLog_server");
						proxy_host = prop_group.getProperty("proxy.host");
						proxy_port = prop_group.getProperty("proxy.port");
						proxy_name = prop_group.getProperty("proxy.name");
						proxy_pass = prop_group.getProperty("proxy.password");
						instanceCount = T.toInt(prop_group.getProperty("instanceCount"),20);
						priceLimit=T.toDouble(prop_group.getProperty("priceLimit"), 50000);
						socketHost=prop_group.getProperty("log.socket.host");
						socketPort=T.toInt(prop_group.getProperty("log.socket.port"), 6805);
						// Only the exact string "true" enables debug; "TRUE" or a missing key
						// leaves it false.
						isDebug="true".equals(prop_group.getProperty("show_debug"));
					}
				}
			}else{
				in = new FileInputStream(new File(configPath));
				prop = new Properties();
				prop.load(in);
				refundquery_server = prop.getProperty("wxpay.refundqueryClient.ip");
				refundquery_cycle = prop.getProperty("wxpay.refundNotify.cycle", refundquery_cycle);
				appName=prop.getProperty("app_name");
				paymentLog_server = prop.getProperty("paymentLog_server");
				
				proxy_host = prop.getProperty("proxy.host");
				proxy_port = prop.getProperty("proxy.port");
				proxy_name = prop.getProperty("proxy.name");
				proxy_pass = prop.getProperty("proxy.password");
				instanceCount = T.toInt(prop.getProperty("instanceCount"),20);
				priceLimit=T.toDouble(prop.getProperty("priceLimit"), 50000);
				socketHost=prop.getProperty("log.socket.host");
				socketPort=T.toInt(prop.getProperty("log.socket.port"), 6805);
				isDebug="true".equals(prop.getProperty("show_debug"));
			}
			// Runs in both modes, and only after every file has loaded without error.
			startRefundQueryThread();
		} catch (Exception ex) {
			logger.error("支付配置加载失败", ex);
			// Any failure, including a missing group_name or mismatched refund IP, is rethrown
			// unchecked, and the refund query thread is not started.
			throw new IllegalStateException("支付配置加载失败", ex);
		}finally{
			if(null!=in){
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static boolean checkConfig(LogPayType type) {

		boolean flag = true;
		if(LogPayType.alipay_pc == type){
			
		}
		return flag;
	}
	
	/*
	 * 如果当前为退款查询主机，则开启退款异步通知（退款查询）线程。确保微信退款异步通知的发送
	 */
	private void startRefundQueryThread(){
		try {
			String ip = IpUtils.getIp();
			// Exact string match; a null refund query server never matches, so no thread starts.
			if(null!=ip&&ip.equals(refundquery_server)){
				Thread refundQueryThread = new Thread(new RefundQueryThread());
				refundQueryThread.start();
				System.out.println("成功启动微信退款查询线程.");
			}else{
				System.out.println("启动微信退款查询线程失败.非对应主机");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("获取本地地址失败.");
		}
	}
}
