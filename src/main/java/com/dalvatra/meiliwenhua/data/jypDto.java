/*
 * Serializable bean carrying three ticket counts as strings, each with a plain getter and setter
 * and null until set.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

public class jypDto implements Serializable{

	private String goldTicketCount;
	private String normalTicketCount;
	private String silverTicketCount;

	/**
	 * Counts are returned as text exactly as stored, so parse them before adding them up.
	 */
	public String getGoldTicketCount() {
		return goldTicketCount;
	}

	public void setGoldTicketCount(String goldTicketCount) {
		this.goldTicketCount = goldTicketCount;
	}

	public String getNormalTicketCount() {
		return normalTicketCount;
	}

	public void setNormalTicketCount(String normalTicketCount) {
		this.normalTicketCount = normalTicketCount;
	}

	public String getSilverTicketCount() {
		return silverTicketCount;
	}

	public void setSilverTicketCount(String silverTicketCount) {
		this.silverTicketCount = silverTicketCount;
	}

}
