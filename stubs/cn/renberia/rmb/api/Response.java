// Stand-in for the RMB client library's reply; the library can't be had (see README).
package cn.renberia.rmb.api;

import cn.renberia.rmb.message.Message;

import java.io.Serializable;

public class Response implements Serializable {
	private Message message;
	private String errCode;

	public Response(Message message, String errCode) {
		this.message = message;
		this.errCode = errCode;
	}

	public Message getMessage() {
		return message;
	}

	/**
	 * RMB0001 when no reply came in time, else null.
	 */
	public String getErrCode() {
		return errCode;
	}
}
