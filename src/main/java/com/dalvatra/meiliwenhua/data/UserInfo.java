/*
 * Holds one user's profile as public string fields, filled either key by key from a fastjson
 * JSONObject or set to blank defaults. The no-arg constructor and recycle() produce the same blank
 * state: every field is an empty string except isPush and isView, which are "0". That lets one
 * instance be cleared and reused. The three int constants are login-mode codes 0, 1 and 2; no
 * field in this class holds one.
 */
package com.dalvatra.meiliwenhua.data;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class UserInfo {
	public final static int LOGIN_NO =0;//未登录
	public final static int LOGIN_MOBILE =1;//手机登录
	public final static int LOGIN_WEIXIN =2;//微信登录
	public String  mobileNo;
	public String  nickname;
	public String  qqNo;
	public String  cityName;
	public String  vipType;
	public String  birthday;
	public String  meiCoin;
	public String  headImgUrl;
	public String  areaCode;
	public String  vipValidDate;
	public String  id;
	public String  provinceCode; // 省代码
	public String  userName;
	public String  provinceName;
	public String  exp;
	public String  address;
	public String  rankId; // 级别ID
	public String  silverTicketCount;
	public String  email;
	public String  pwd;
	public String  nicknameChange;
	public String  cityCode;
	public String  normalTicketCount;
	public String  areaName;
	public String  rankScore;
	public String  goldTicketCount;
	public String  sex;
	/**
	 * 是否同意推送
	*/
	public String  isPush;

	/**
	 * 是否允许查看
	 */
	public String  isView;

	/**
	 * Blank profile with empty strings rather than null, so callers can read any field without a
	 * null check. isPush and isView start at "0" rather than empty.
	 */
	public UserInfo(){
		this.mobileNo = "" ;
		this.nickname = "" ;
		this.qqNo = "" ;
		this.cityName = "" ;
		this.vipType = "" ;
		this.birthday = "" ;
		this.meiCoin = "" ;
		this.headImgUrl = "" ;
		this.areaCode = "" ;
		this.vipValidDate = "" ;
		this.id = "" ;
		this.provinceCode = "" ;
		this.userName = "" ;
		this.provinceName = "" ;
		this.exp = "" ;
		this.address = "" ;
		this.rankId = "" ;
		this.silverTicketCount = "" ;
		this.email = "" ;
		this.pwd = "" ;
		this.nicknameChange = "" ;
		this.cityCode = "" ;
		this.normalTicketCount = "" ;
		this.areaName = "" ;
		this.rankScore = "" ;
		this.goldTicketCount = "" ;
		this.sex = "" ;
		this.isPush = "0";
		this.isView = "0";
	}
	
	/**
	 * Copies each field from the key of the same name, and getString yields null for a missing
	 * key. A null argument skips all of this, so every field stays null rather than the "" that
	 * the no-arg constructor sets.
	 */
	public UserInfo(JSONObject arrjsonobj){
		if (arrjsonobj!=null) {
			try {
				this.mobileNo = arrjsonobj.getString("mobileNo");
				this.nickname = arrjsonobj.getString("nickname");
				this.qqNo = arrjsonobj.getString("qqNo");
				this.cityName = arrjsonobj.getString("cityName");
				this.vipType = arrjsonobj.getString("vipType");
				this.birthday = arrjsonobj.getString("birthday");
				this.meiCoin = arrjsonobj.getString("meiCoin");
				this.headImgUrl = arrjsonobj.getString("headImgUrl");
				this.areaCode = arrjsonobj.getString("areaCode");
				this.vipValidDate = arrjsonobj.getString("vipValidDate");
				this.id = arrjsonobj.getString("id");
				this.provinceCode = arrjsonobj.getString("provinceCode");
				this.userName = arrjsonobj.getString("userName");
				this.provinceName = arrjsonobj.getString("provinceName");
				this.exp = arrjsonobj.getString("exp");
				this.address = arrjsonobj.getString("address");
				this.rankId = arrjsonobj.getString("rankId");
				this.silverTicketCount = arrjsonobj.getString("silverTicketCount");
				this.email = arrjsonobj.getString("email");
				this.pwd = arrjsonobj.getString("pwd");
				this.nicknameChange = arrjsonobj.getString("nicknameChange");
				this.cityCode = arrjsonobj.getString("cityCode");
				this.normalTicketCount = arrjsonobj.getString("normalTicketCount");
				this.areaName = arrjsonobj.getString("areaName");
				this.rankScore = arrjsonobj.getString("rankScore");
				this.goldTicketCount = arrjsonobj.getString("goldTicketCount");
				this.sex = arrjsonobj.getString("sex");
				this.isPush = arrjsonobj.getString("isPush");
				this.isView = arrjsonobj.getString("isView");
				
			} catch (JSONException e) {
				// A JSONException stops copying at the failing key. Fields assigned before it keep
				// their values, the rest stay null, and the partly filled object is still
				// constructed.
				e.printStackTrace();
			}
		}
	}

    /**
     * Resets to exactly the state the no-arg constructor gives, including "0" for isPush and
     * isView, so a reused instance carries nothing from the previous user. When adding a field,
     * keep this list and the constructor's list in step.
     */
    public void recycle(){
    	this.mobileNo = "" ;
		this.nickname = "" ;
		this.qqNo = "" ;
		this.cityName = "" ;
		this.vipType = "" ;
		this.birthday = "" ;
		this.meiCoin = "" ;
		this.headImgUrl = "" ;
		this.areaCode = "" ;
		this.vipValidDate = "" ;
		this.id = "" ;
		this.provinceCode = "" ;
		this.userName = "" ;
		this.provinceName = "" ;
		this.exp = "" ;
		this.address = "" ;
		this.rankId = "" ;
		this.silverTicketCount = "" ;
		this.email = "" ;
		this.pwd = "" ;
		this.nicknameChange = "" ;
		this.cityCode = "" ;
		this.normalTicketCount = "" ;
		this.areaName = "" ;
		this.rankScore = "" ;
		this.goldTicketCount = "" ;
		this.sex = "" ;
		this.isPush = "0";
		this.isView = "0";
	}
}
