// Stand-in for the RMB client library's application header; the library can't be had (see README).
package cn.renberia.rmb.message;

import java.io.Serializable;
import java.util.List;

public class AppHeader implements Serializable {
	private String retStatus;
	private List<Ret> retList;

	public String getRetStatus() {
		return retStatus;
	}

	public void setRetStatus(String retStatus) {
		this.retStatus = retStatus;
	}

	public List<Ret> getRetList() {
		return retList;
	}

	public void setRetList(List<Ret> retList) {
		this.retList = retList;
	}
}
