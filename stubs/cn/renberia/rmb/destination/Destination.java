// Stand-in for the RMB client library's destination; the library can't be had (see README).
package cn.renberia.rmb.destination;

import java.io.Serializable;

public class Destination implements Serializable {
	private String serviceId;
	private String targetDCN;
	private String scenario;
	private boolean event;

	public Destination(String serviceId, String targetDCN, String scenario, boolean event) {
		this.serviceId = serviceId;
		this.targetDCN = targetDCN;
		this.scenario = scenario;
		this.event = event;
	}

	@Override
	public String toString() {
		return String.format("%s serviceId=%s targetDCN=%s scenario=%s", event ? "event" : "request", serviceId,
				targetDCN, scenario);
	}
}
