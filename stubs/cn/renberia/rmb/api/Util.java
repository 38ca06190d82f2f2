// Stand-in for the RMB client library's factory methods; the library can't be had (see README).
package cn.renberia.rmb.api;

import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.SysHeader;

public class Util {
	public static SysHeader createSysHeader(String globalTransId, String sysCallTransId, String sourceSysId) {
		return new SysHeader(globalTransId, sysCallTransId, sourceSysId);
	}

	public static Destination createDestination(String serviceId, String targetDCN, String scenario) {
		return new Destination(serviceId, targetDCN, scenario, false);
	}

	public static Destination createEventDestination(String serviceId, String targetDCN, String scenario) {
		return new Destination(serviceId, targetDCN, scenario, true);
	}

	public static Message createMessage(SysHeader sysHeader, AppHeader appHeader, Destination destination,
			String content) {
		return new Message(sysHeader, appHeader, destination, content);
	}

	public static Request createRequest(Message message, long timeout) {
		return new Request(message, timeout);
	}
}
