/*
 * Holds one system message from the server. readState is the only field with a setter, so it is
 * the only value callers can change after loading.
 */
package com.dalvatra.meiliwenhua.data;

/**
 * 系统消息
 */
public class infoDto {

	private String id;
	private String title;
	private String content;
	private String userName;
	private String msgTime;
	private String readState;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUserName() {
		return userName;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public String getReadState() {
		return readState;
	}

	/**
	 * This changes only the local object; nothing in this class sends the change anywhere.
	 */
	public void setReadState(String readState) {
		this.readState = readState;
	}
}
