package com.dalvatra.meiliwenhua.dto;

// Sign-in state from getSignUpStatus.do "data": day "1".."7", status "0" not signed / "1" signed.
public class qianDaoDto {
	private String day;
	private String status;

	public String getDay() {
		return day;
	}

	public String getStatus() {
		return status;
	}
}
