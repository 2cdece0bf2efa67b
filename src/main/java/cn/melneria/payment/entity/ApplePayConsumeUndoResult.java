/*
 * Holds three string results (origRespCode, queryId and errorMsg) that are set and read through
 * plain accessors, with no checks or derived values; toString prints all three in one bracketed
 * line.
 */
package cn.melneria.payment.entity;

public class ApplePayConsumeUndoResult {
	private String origRespCode;
	private String queryId;
	private String errorMsg;
	
	public String getOrigRespCode() {
		return origRespCode;
	}
	public void setOrigRespCode(String origRespCode) {
		this.origRespCode = origRespCode;
	}
	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	@Override
	public String toString() {
		return "ApplePayConsumeUndoResult [origRespCode=" + origRespCode + ", queryId=" + queryId + ", errorMsg="
				+ errorMsg + "]";
	}
}
