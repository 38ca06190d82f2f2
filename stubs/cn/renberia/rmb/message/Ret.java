// Stand-in for the RMB client library's return code; the library can't be had (see README).
package cn.renberia.rmb.message;

import java.io.Serializable;

public class Ret implements Serializable {
	private String code;
	private String msg;

	public Ret(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
