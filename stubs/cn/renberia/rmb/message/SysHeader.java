// Stand-in for the RMB client library's system header; the library can't be had (see README).
package cn.renberia.rmb.message;

import java.io.Serializable;

public class SysHeader implements Serializable {
	private String globalTransId;
	private String sysCallTransId;
	private String sourceSysId;

	public SysHeader(String globalTransId, String sysCallTransId, String sourceSysId) {
		this.globalTransId = globalTransId;
		this.sysCallTransId = sysCallTransId;
		this.sourceSysId = sourceSysId;
	}

	public String getGlobalTransId() {
		return globalTransId;
	}

	public String getSysCallTransId() {
		return sysCallTransId;
	}
}
