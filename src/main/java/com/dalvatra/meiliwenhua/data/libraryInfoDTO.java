/*
 * A serializable bean for one book entry that keeps every value as a private String with a plain
 * getter and setter, counts, prices, sizes and status flags alike. Nothing is parsed, checked or
 * defaulted. Each getter returns exactly what its setter last stored, or null if it was never set,
 * since no constructor is declared. Any numeric use of a field therefore needs parsing by the
 * caller, which must also handle null and non-numeric text.
 */
package com.dalvatra.meiliwenhua.data;

import java.io.Serializable;

/**
 * 作品库 数据模型bean
 *
 */
public class libraryInfoDTO implements Serializable{

	/**
	 * Fixed explicitly so serialized instances stay readable across builds as long as this value
	 * is unchanged. A different value makes older serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -1857952606715770071L;
	private String addTime; //添加时间
	private String authorId; // 作者ID
	private String authorName;//作者名称
	private String chapterAddTime;//   最新章节添加时间
	private String clickCount;//阅读量
	private String depict;//描述
	private String endState;//结束状态
	private String goldTicketCount;//金票数
	private String headImgUrl;// 头像的url
	private String id; //书籍的ID
	private String name; //书籍名称
	private String normalTicketCount;// 普通票数
	private String prodTypeId;//书籍的类别
	private String show;//是否显示
	private String silverTicketCount;//银票数
	private String updateTime;//更新时间
	private String wordNumRange;//字数
	private String goodsId;//   商品ID
	private String goodsPrice;//商品价格
	private String collectStatus;//  该书籍的收藏状态
	private String size; // 文件的大小
	
	
	public String getAddTime() {
		return addTime;
	}
	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
	public String getAuthorId() {
		return authorId;
	}
	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}
	public String getAuthorName() {
		return authorName;
	}
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	public String getChapterAddTime() {
		return chapterAddTime;
	}
	public void setChapterAddTime(String chapterAddTime) {
		this.chapterAddTime = chapterAddTime;
	}
	/**
	 * clickCount is text, so sorting it as a string puts "9" after "10"; parse it before
	 * comparing.
	 */
	public String getClickCount() {
		return clickCount;
	}
	public void setClickCount(String clickCount) {
		this.clickCount = clickCount;
	}
	public String getDepict() {
		return depict;
	}
	public void setDepict(String depict) {
		this.depict = depict;
	}
	public String getEndState() {
		return endState;
	}
	public void setEndState(String endState) {
		this.endState = endState;
	}
	/**
	 * Gold, silver and normal ticket counts are three separate strings, so a total needs each one
	 * parsed; for example "3", "5" and "2" give 10.
	 */
	public String getGoldTicketCount() {
		return goldTicketCount;
	}
	public void setGoldTicketCount(String goldTicketCount) {
		this.goldTicketCount = goldTicketCount;
	}
	public String getHeadImgUrl() {
		return headImgUrl;
	}
	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNormalTicketCount() {
		return normalTicketCount;
	}
	public void setNormalTicketCount(String normalTicketCount) {
		this.normalTicketCount = normalTicketCount;
	}
	public String getProdTypeId() {
		return prodTypeId;
	}
	public void setProdTypeId(String prodTypeId) {
		this.prodTypeId = prodTypeId;
	}
	/**
	 * show is a String, not a boolean, so callers compare its text value.
	 */
	public String getShow() {
		return show;
	}
	public void setShow(String show) {
		this.show = show;
	}
	public String getSilverTicketCount() {
		return silverTicketCount;
	}
	public void setSilverTicketCount(String silverTicketCount) {
		this.silverTicketCount = silverTicketCount;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getWordNumRange() {
		return wordNumRange;
	}
	public void setWordNumRange(String wordNumRange) {
		this.wordNumRange = wordNumRange;
	}
	public String getGoodsId() {
		return goodsId;
	}
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}
	/**
	 * goodsPrice is stored as text, so any price arithmetic must parse it first and cope with null
	 * when it was never set.
	 */
	public String getGoodsPrice() {
		return goodsPrice;
	}
	public void setGoodsPrice(String goodsPrice) {
		this.goodsPrice = goodsPrice;
	}
	public String getCollectStatus() {
		return collectStatus;
	}
	public void setCollectStatus(String collectStatus) {
		this.collectStatus = collectStatus;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	
}
