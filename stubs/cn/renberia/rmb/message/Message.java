// Stand-in for the RMB client library's message; the library can't be had (see README).
package cn.renberia.rmb.message;

import cn.renberia.rmb.destination.Destination;

import java.io.Serializable;

public class Message implements Serializable {
	private SysHeader sysHeader;
	private AppHeader appHeader;
	private Destination destination;
	private String content;

	public Message(SysHeader sysHeader, AppHeader appHeader, Destination destination, String content) {
		this.sysHeader = sysHeader;
		this.appHeader = appHeader;
		this.destination = destination;
		this.content = content;
	}

	public SysHeader getSysHeader() {
		return sysHeader;
	}

	public AppHeader getAppHeader() {
		return appHeader;
	}

	public Destination getDestination() {
		return destination;
	}

	public String getContent() {
		return content;
	}
}
