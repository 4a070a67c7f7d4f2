/*
 * A serializable bean of thirteen private String fields, each with a plain getter and setter.
 * Nothing is parsed or checked, so every value, the coin, score and level requirements included,
 * is returned exactly as set. No constructor is declared, so a new instance has all fields null
 * until set.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * All fields are Strings, so Java serialization of an instance needs no other type to be
 * serializable.
 */
public class jiFenDaoJuDto implements Serializable{

	private String needMeiCoin;
	private String vipNeedMeiCoin;
	private String author;
	private String htmlPath;
	private String depict;
	private String detail;
	private String needLevel;
	private String vipNeedScore;
	private String id;
	private String imgUrl;
	private String name;
	private String needScore;
	private String storenNum;
	/**
	 * Both coin amounts are text, so comparing either with a balance means parsing it first. A
	 * null or non-numeric value makes that parse fail.
	 */
	public String getNeedMeiCoin() {
		return needMeiCoin;
	}
	public void setNeedMeiCoin(String needMeiCoin) {
		this.needMeiCoin = needMeiCoin;
	}
	public String getVipNeedMeiCoin() {
		return vipNeedMeiCoin;
	}
	public void setVipNeedMeiCoin(String vipNeedMeiCoin) {
		this.vipNeedMeiCoin = vipNeedMeiCoin;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getHtmlPath() {
		return htmlPath;
	}
	public void setHtmlPath(String htmlPath) {
		this.htmlPath = htmlPath;
	}
	public String getDepict() {
		return depict;
	}
	public void setDepict(String depict) {
		this.depict = depict;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getNeedLevel() {
		return needLevel;
	}
	public void setNeedLevel(String needLevel) {
		this.needLevel = needLevel;
	}
	public String getVipNeedScore() {
		return vipNeedScore;
	}
	public void setVipNeedScore(String vipNeedScore) {
		this.vipNeedScore = vipNeedScore;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNeedScore() {
		return needScore;
	}
	public void setNeedScore(String needScore) {
		this.needScore = needScore;
	}
	public String getStorenNum() {
		return storenNum;
	}
	public void setStorenNum(String storenNum) {
		this.storenNum = storenNum;
	}
	
}
