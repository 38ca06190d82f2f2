// Stand-in for the RMB client library's synchronous request; the library can't be had (see README).
package cn.renberia.rmb.api;

import cn.renberia.rmb.message.Message;

import java.io.Serializable;

public class Request implements Serializable {
	private Message message;
	private long timeout;

	public Request(Message message, long timeout) {
		this.message = message;
		this.timeout = timeout;
	}

	public Message getMessage() {
		return message;
	}

	public long getTimeout() {
		return timeout;
	}
}
