/*
 * Holds the server endpoint addresses as string constants, most of them built by appending a path
 * to BASE_URL, together with two static helpers. getCodeStr turns a parameter map into a sorted
 * key=value query string that skips the "sign" entry and any null or empty value.
 * isNetworkConnected asks the system connectivity service whether an active network exists and is
 * connected. The class has no mutable state; every member is a static constant or a static method
 * that works only on its arguments.
 */
package com.dalvatra.meiliwenhua.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ServerUrl {
	/**
	 * This address and the one below write out the host and port in full instead of building on
	 * BASE_URL, so a change of server has to be made here as well as in BASE_URL.
	 */
	public static final String xieyi = "http://203.0.113.10:8081/html/service.html";
	public static final String registService = "http://203.0.113.10:8081/registService.html";
	/**
	 * Every constant below this one is BASE_URL plus a relative path, so it must keep its trailing
	 * slash; without it the paths would run straight into the port number.
	 */
	public static final String BASE_URL = "http://203.0.113.10:8081/";
	/**
	 * 获取验证码
	 */
	public static final String getValiCode = BASE_URL + "register/getValiCode.do";
	/*
	 * 注册
	 */
	public static final String userRegister = BASE_URL + "register/userRegister.do";
	/** 获取版本信息 */
	public static final String appVersion = BASE_URL + "app/appVersion.do";
/*
 	登录
 */
	public static final String login = BASE_URL + "login/login.do";

	/** 获取赠票情况*/
	public static final String loadTicket = BASE_URL + "userBaseInfo/loadTicket.do";

	/** 签到状态  */
	public static final String getSignUpStatus = BASE_URL + "userBaseInfo/getSignUpStatus.do";

	/** 签到  */
	public static final String signUp = BASE_URL + "userBaseInfo/signUp.do";

	/** 未读系统消息 */
	public static final String unReadSysLetterCount = BASE_URL + "userBaseInfo/unReadSysLetterCount.do";

	/** 消息 */
	public static final String userSysLetterList = BASE_URL + "userBaseInfo/userSysLetterList.do";

	/** 消息详情 */
	public static final String userSysLetterInfo = BASE_URL + "userBaseInfo/userSysLetterInfo.do";

	/** 用户信息 */
	public static final String userInfo = BASE_URL + "userBaseInfo/userInfo.do";

	/** 修改用户资料 */
	public static final String updateUserInfo = BASE_URL + "userBaseInfo/updateUserInfo.do";

	/** 修改用户头像 */
	public static final String updateUserHead = BASE_URL + "userBaseInfo/updateUserHead.do";

	/** 获取收货地址列表 */
	public static final String getUserShipAddressList = BASE_URL + "userAddress/getUserShipAddressList.do";

	/** 添加地址  */
	public static final String addUserAddress = BASE_URL + "userAddress/addUserAddress.do";

	/** 更新地址 */
	public static final String updateUserAddress = BASE_URL + "userAddress/updateUserAddress.do";

	/** 删除地址  */
	public static final String removeUserAddress = BASE_URL + "userAddress/removeUserAddress.do";

	/** 首页 */
	public static final String shopHome = BASE_URL + "api/shopHome.do";

	/** 购物商品列表*/
	public static final String shopGoodsList = BASE_URL + "shop/shopGoodsList.do";

	/** 商品列表*/
	public static final String shopInfo = BASE_URL + "api/shopInfo.do";

	/** 赠票好书*/
	public static final String libraryHome = BASE_URL + "api/libraryHome.do";

	/** 栏目列表 */
	public static final String manuprodList = BASE_URL + "manuprod/manuprodList.do";
	/*
	商品信息
	 */
	public static final String redeemGiftInfo = BASE_URL + "redeem/redeemGiftInfo.do";
	/*
	商品信息
	 */
	public static final String libraryInfo = BASE_URL + "api/libraryInfo.do";
	/** 获取积分 */
	public static final String loadScore = BASE_URL + "userBaseInfo/loadScore.do";

	/** 美币兑换 */
	public static final String meiCoinExchange = BASE_URL + "api/meiCoinExchange.do";

	/** 积分兑换 */
	public static final String scoreExchange = BASE_URL + "api/scoreExchange.do";

	/** 收藏列表*/
	public static final String collectionList = BASE_URL + "myCollect/collectionList.do";

	/**
	 * This is a separate constant from removeProdFromCart further down: the path segment here
	 * reads "Form" and not "From", so the two go to different server paths.
	 */
	public static final String removeProdFormCart = BASE_URL + "redeem/removeProdFormCart.do";

	/** 删除收藏 */
	public static final String deleteMyCollect = BASE_URL + "myCollect/deleteMyCollect.do";

	/** 批量删除收藏 */
	public static final String batchDeleteMyCollect = BASE_URL + "myCollect/batchDeleteMyCollect.do";

	/**
	 * 收藏
	 */

	public static final String collectProd = BASE_URL + "library/collectProd.do";

	/** 商品清单 */
	public static final String redeemItemList = BASE_URL + "redeem/redeemItemList.do";

	/** 添加购物车 */
	public static final String addToCart = BASE_URL + "redeem/addToCart.do";

	/** 移除购物车 */
	public static final String removeProdFromCart = BASE_URL + "redeem/removeProdFromCart.do";

	/** 购物车 */
	public static final String redeemCart = BASE_URL + "redeem/redeemCart.do";

	/** 选择地址 */
	public static final String redeemCartPayForItem = BASE_URL + "redeem/redeemCartPayForItem.do";

	/**  修改购物车商品的数 */
	public static final String modifyProdFormCart = BASE_URL + "redeem/modifyProdFormCart.do";

	/** 购物车创建订单 */
	public static final String redeemCartPayForGift = BASE_URL + "redeem/redeemCartPayForGift.do";

	/** 赠票 */
	public static final String giveTicket = BASE_URL + "library/giveTicket.do";

	/** 文章列表 */
	public static final String bbsHome = BASE_URL + "api/bbsHome.do";

	/** 文章板块 */
	public static final String bbsList = BASE_URL + "api/bbsList.do";

	/** 话题列表 */
	public static final String bbsInfoWithPage = BASE_URL + "api/bbsInfoWithPage.do";
	/*
	美币商城
	 */
	public static final String meiCoinGiftInfo = BASE_URL + "meiCoin/meiCoinGiftInfo.do";
	/*
	兑换
	 */
	public static final String maddToCart = BASE_URL + "meiCoin/addToCart.do";
	/*
	美币兑换购物车
	 */
	public static final String meiCoinCart = BASE_URL + "meiCoin/meiCoinCart.do";
	/** 美币兑换商城 */
	public static final String meiCoinGiftList = BASE_URL + "meiCoin/meiCoinGiftList.do";

	/** 移除美币兑换购物车 */
	public static final String mremoveProdFromCart = BASE_URL + "meiCoin/removeProdFromCart.do";

	/**  修改购物车商品的数 */
	public static final String modifyShopCart = BASE_URL + "cart/modifyShopCart.do";

	/**  加入购物车 */
	public static final String addShopCart = BASE_URL + "cart/addShopCart.do";

	/** 移除购物车 */
	public static final String removeShopCart = BASE_URL + "cart/removeShopCart.do";

	/** 购物车首页 */
	public static final String shopCartHome = BASE_URL + "api/shopCartHome.do";

	/** 确认订单 */
	public static final String confirmOrder = BASE_URL + "api/confirmOrder.do";

	/** 创建订单 */
	public static final String meiCoinCartPayForGift = BASE_URL + "meiCoin/meiCoinCartPayForGift.do";

	/** 订单首页 */
	public static final String orderHome = BASE_URL + "api/orderHome.do";

	/** 订单列表 */
	public static final String loadOrderInfoList = BASE_URL + "order/loadOrderInfoList.do";

	/**  取消订单*/
	public static final String cancelOrder = BASE_URL + "order/cancelOrder.do";

	/**  确认收货*/
	public static final String confirmAceipt = BASE_URL + "order/confirmAceipt.do";
	/**  积分兑换订单支付*/
	public static final String getPaymentInfo = BASE_URL + "order/getPaymentInfo.do";

	/** 订单支付 */
	public static final String payOrder = BASE_URL + "order/payOrder.do";

	/** 获取所有板块 */
	public static final String getAllSection = BASE_URL + "bbs/getAllSection.do";

	/** 发布话题 */
	public static final String newTopic = BASE_URL + "bbs/newTopic.do";

	/**  积分兑换*/
	public static final String submitOrder = BASE_URL + "order/submitOrder.do";

	/**
	 * This is one of the bbs/ forum paths, along with getAllSection, newTopic and replyTopic; it
	 * takes no prefix beyond BASE_URL.
	 */
	public static final String getTopicList = BASE_URL + "bbs/getTopicList.do";
	/*
	兑换商品信息
	 */
	public static final String redeemItemInfo = BASE_URL + "redeem/redeemItemInfo.do";

	/** 发布回复 */
	public static final String replyTopic = BASE_URL + "bbs/replyTopic.do";

	/** 修改密码 */
	public static final String changePwd = BASE_URL + "userBaseInfo/changePwd.do";

	/** 重置密码 */
	public static final String resetPwd = BASE_URL + "register/resetPwd.do";

	/** 美币赠票*/
	public static final String loadMeiCoin = BASE_URL + "userBaseInfo/loadMeiCoin.do";

	/** vip会员章程 */
	public static final String sysVipConfig = BASE_URL + "sysvip/sysVipConfig.do";

	/**  开通会员*/
	public static final String vipRecharge = BASE_URL + "sysvip/vipRecharge.do";
	/*
		投诉列表
		 */
	public static final String failReason = BASE_URL + "order/failReason.do";
	/*
	退款
	*/
	public static final String refund = BASE_URL + "order/refund.do";

	/** 搜索 */
	public static final String search = BASE_URL + "api/search.do";

	/**  文化资源下单*/
	public static final String payRead = BASE_URL + "library/payRead.do";

	/** 文化资源列表 */
	public static final String libraryProductionList = BASE_URL + "library/libraryProductionList.do";

	/**  广告栏目*/
	public static final String sysAdList = BASE_URL + "sysad/sysAdList.do";

	/** 章节列表*/
	public static final String libraryChapterList = BASE_URL + "library/libraryChapterList.do";

	/** 章节内容*/
	public static final String libraryChapterInfo = BASE_URL + "library/libraryChapterInfo.do";

	/** 文化资源列表评论*/
	public static final String prodComment = BASE_URL + "library/prodComment.do";
	/** 商品评论*/
	public static final String loadGoodsComment = BASE_URL + "shop/loadGoodsComment.do";
	/** 文化资源列表评论*/
	public static final String loadProdComment = BASE_URL + "library/loadProdComment.do";

	/** 积分兑换评论*/
	public static final String comment = BASE_URL + "order/comment.do";

	/**  礼品卡*/
	public static final String use = BASE_URL + "giftCard/use.do";

	/** 清单*/
	public static final String redeemGiftList = BASE_URL + "redeem/redeemGiftList.do";

	/** 移除资源*/
	public static final String removeManuprod = BASE_URL + "manuprod/removeManuprod.do";

	/** 拼接发送的参数 */
	public static String getCodeStr(HashMap<String, String> map, String cachKey){

		// 放到列表中
		List<String> keys = new ArrayList<String>(map.keySet());
		// 排序
		Collections.sort(keys);

		// The string is built by repeated concatenation. An empty map gives an empty result, and a
		// null map fails at keySet() above with a NullPointerException.
		String prestr = "";
		// Keys are visited in natural String order, which is case-sensitive, so uppercase keys
		// come before lowercase ones. For example, {b=2, a=1, c="", sign=x} is visited as a, b, c,
		// sign.
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// The "sign" entry is always left out, so a signature value placed in the map is never
			// part of the string built from it.
			if(key.equals("sign"))continue;
			String value = map.get(key);
			// Empty or null values are dropped along with their keys. In the example, c="" adds
			// nothing at all, not even "c=".
			if(value == null || value.isEmpty())continue;
			// The separator is left off only when the last key in the sorted list is actually
			// written. When that key is skipped, as sign is in the example, a trailing "&" remains
			// and is removed below.
			if (i == keys.size() - 1) {// 拼接时，不包括最后一个&字符
				prestr = prestr + key + "=" + value;
			} else {
				// Keys and values are appended exactly as given, with no URL encoding. A value
				// that contains "&" or "=" therefore changes how the result can be split apart
				// again.
				prestr = prestr + key + "=" + value + "&";
			}
		}

		// Tracing the example: after the loop the string is "a=1&b=2&", and this step trims it to
		// "a=1&b=2".
		if(prestr.endsWith("&")){
			prestr = prestr.substring(0, prestr.length()-1);
		}

		return prestr;
	}

	/** 当前是否有可用的网络连接 */
	public static boolean isNetworkConnected(Context context) {
		// getSystemService may return null, so the next line checks for that before asking for the
		// active network.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, for example in
		// airplane mode.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// The result is true only when an active network exists and reports that it is connected.
		// A network that is still connecting counts as false.
		return info != null && info.isConnected();
	}
}
