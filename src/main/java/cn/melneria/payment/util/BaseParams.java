/*
 * Base for parameter objects: stores the config group name and one LogClient per instance.
 */
package cn.melneria.payment.util;

import cn.melneria.payment.log.LogClient;

/**
 * 支付参数基类：分组名和本次请求的日志连接
 */
public class BaseParams {

	private String groupName;
	private LogClient log;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public LogClient getLog() {
		return log;
	}

	/**
	 * 打开本次请求的日志连接
	 */
	public void initLog() {
		// Builds a new LogClient, which connects at once when a log host is configured.
		this.log = new LogClient();
	}
}
