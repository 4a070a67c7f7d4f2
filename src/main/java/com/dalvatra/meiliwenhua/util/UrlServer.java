/*
 * Holds the HTTP endpoint addresses the app calls. Each is built by appending a path, and
 * sometimes a fixed query, to one shared host. All are static final strings made from constant
 * expressions, so the compiler copies their values into every calling class; after changing the
 * host or a path, recompile the callers as well. A constant ending in "?user_id=" expects the
 * caller to append the id, and one ending in "&" expects more query parameters to be appended. The
 * class has no state and no methods.
 */
package com.dalvatra.meiliwenhua.util;

/**
 * Several names share one address: ENSUREORDER_URL and PAY_URL, GET_VERIFICATION_URL and
 * CHECK_VERIFICATION_URL, and INTEGRAL_GOODS_LIST_URL and PRESENTCART_URL. Changing the path of
 * one name in a pair leaves the other on the old endpoint, so check the callers of both.
 */
public class UrlServer {
	
	/**
	 * Scheme and host with no trailing slash. Every path below starts with "/", so a slash added
	 * here would double it in every address. Paths sit under "/profile/api/" or "/r/", except
	 * "/smjf.php" at the root.
	 */
	public static final String BASE_URL = "http://www.api-host.example";
	
	// 签到
	public final static String SIGN_IN_URL = BASE_URL + "/r/check.php";
	
	// 普通登陆
	public final static String LOGIN_URL = BASE_URL + "/profile/api/api.php?c=do_login&m=login";

	// 注册
	public final static String REG_URL = BASE_URL + "/profile/api/add_ecs_usersregister.php";
	
	// 首次登陆
	public final static String FIRST_LOGIN_URL = BASE_URL + "/profile/api/get_ecs_login_give_score.php";
	
	// 读取注册登陆参数
	public final static String LOGIN_REG_PARAMS_URL = BASE_URL + "/profile/api/get_ecs_users_parameters.php";	
	
	// 修改密码
	public final static String CHANGEPWD_URL = BASE_URL + "/profile/api/edit_ecs_userspassword.php";	

	// 更改头像
	public final static String CHANGE_TOUXIANG_URL = BASE_URL + "/r/ajax/upthead.php";

	// 获取个人信息
	public final static String GET_USER_INFO_URL = BASE_URL + "/profile/api/get_ecs_users.php";	
	
	// 退出操作
	public final static String EXIT_URL = BASE_URL + "/profile/api/del_ecs_userall.php";
	
	// 删除相册照片及签名
	public final static String DEL_PHOTO_URL = BASE_URL + "/profile/api/api.php?c=do_img&m=del";	
	
	// 发布动态
	public final static String FABUDONGTAI_URL = BASE_URL + "/profile/api/add_ecs_home_dynamic.php";	

	// 上传图片
	public final static String ADD_SWFUPLOADPIC = BASE_URL + "/profile/api/add_swfuploadpicweb.php";
		
	// 获取相册列表
	public final static String MY_ALBUM_URL = BASE_URL + "/profile/api/get_ecs_home_album.php";
	
	// 添加相册或照片管理权限
	public final static String ADD_ALBUM_URL = BASE_URL + "/profile/api/add_ecs_home_album.php";
	
	// 分享
	public final static String SHARE_URL = BASE_URL + "/profile/api/add_ecs_home_feed.php";
	
	// 赞
	public final static String ZAN_URL = BASE_URL + "/profile/api/add_ecs_home_zan.php";
	
	// 评论
	public final static String COMMENT_URL = BASE_URL + "/profile/api/add_ecs_home_comment.php";
	
	// 书评动态
	public final static String MESSAGELIST_URL = BASE_URL + "/profile/api/get_ecs_home_feed.php";		
	
	// 获取分享收藏好友信息
	public final static String GET_ECS = BASE_URL
			+ "/profile/api/get_ecs_home_bookmarks.php";
	
	// 隐私设置 添加个人权限设置
	public final static String ADD_ECS_PRIVACY_SETTINGS = BASE_URL + "/profile/api/add_ecs_privacy_settings.php";
	
	// 添加分享
	public final static String ADD_ECS = BASE_URL
			+ "/profile/api/add_ecs_home_bookmarks.php";

	// 添加好友
	public final static String ADD_FRIENDS_URL =BASE_URL + "/profile/api/add_ecs_home_friend.php";	
	
	// 添加好友列表信息
	public final static String ADD_FRIENDSLIST_URL =BASE_URL + "/profile/api/get_ecs_common_member.php";
	
	// 好友请求
	public final static String FRIENDS_REQUEST_LIST_URL =BASE_URL + "/profile/api/get_ecs_home_friend_request.php";
	
	// 我的好友列表
	public final static String MY_FRIENDS_LIST_URL= BASE_URL + "/profile/api/get_ecs_home_friend.php";	
	
	// 获取个人权限设置 
	public final static String GET_ECS_PRIVACY_SETTINGS= BASE_URL + "/profile/api/get_ecs_privacy_settings.php?user_id=";	
	
	// 编辑用户资料
	public final static String EDIT_USER_URL = BASE_URL + "/profile/api/edit_ecs_userall.php";
	
	// 举报照片
	public final static String JUBAOPHOTO_URL = BASE_URL + "/profile/api/api.php?c=do_report&m=report_img";	

	// 获取照片列表
	public final static String GET_PHOTOLIST_URL = BASE_URL + "/profile/api/get_ecs_home_pic.php";	

	// 获取广告列表
	public final static String GET_ADVERTISEMENT_URL = BASE_URL + "/profile/api/get_ecs_ad.php";	

	// 获取书的种类
	public final static String GET_BOOK_TYPE_URL = BASE_URL + "/profile/api/get_ecs_article_cat.php";
	
	// 获取书籍列表
	public final static String BOOKSLIST_URL = BASE_URL + "/profile/api/get_ecs_article_1.php";
		
	// 获取娱乐列表
	public final static String GAMELIST_URL = BASE_URL + "/profile/api/get_ecs_article_amusement.php";
	
	// 根据书籍ID获取书籍信息
	public final static String BOOKSECTIONLIST_URL = BASE_URL + "/profile/api/api.php?c=do_read&m=get_article&";
	
	// 获取书的目录
	public final static String mulu = BASE_URL + "/profile/api/api.php?c=do_read&m=get_catalog&";
	
	// 获取商品分类
	public final static String GET_GOOD_TYPE_URL = BASE_URL + "/profile/api/get_ecs_category.php";
	
	// 根据商品分类获取商品列表
	public final static String GOODSLIST_URL = BASE_URL + "/r/shop_goodslist.php";

	// 获取商品详细信息
	public final static String GOODSINFO_URL = BASE_URL + "/profile/api/get_ecs_goods_Detailed_product.php";
	
	// 添加购物车
	public final static String GOUWU_URL = BASE_URL + "/profile/api/get_ecs_cartflow.php";
	
	// 获取地址
	public final static String GET_ADDRESS_URL = BASE_URL + "/profile/api/get_ecs_region.php";
	
	// 获取收货地址
	public final static String GET_SHOUHUOADDRESS_URL = BASE_URL + "/r/get_address.php";
	
	// 修改收货地址
	public final static String EDIT_SHOUHUOADDRESS_URL = BASE_URL + "/r/add_address.php";
	
	// 获取订单列表
	public final static String GET_ORDERLIST_URL = BASE_URL + "/profile/api/get_ecs_order_info.php";
	
	// 订单删除
	public final static String DEL_ORDER_URL = BASE_URL + "/profile/api/del_ecs_order_info.php";
	
	// 确定订单
	public final static String ENSUREORDER_URL = BASE_URL + "/r/api/pay.php";
	
	// 确定订单(签收)
	public final static String ENSURE_ORDER_URL = BASE_URL + "/profile/api/edit_ecs_order_info.php";

	// 获取支付方式
	public final static String PAYTYPE_URL = BASE_URL + "/r/api/paymentlist.php";
	
	// 提交订单
	public final static String PAY_URL = BASE_URL + "/r/api/pay.php";
	
	// 提交评价 签到获得积分
	public final static String PINGJIAGOODS_URL = BASE_URL + "/profile/api/add_ecs_comment.php";
	/**
	 * Sits under the same heading comment as PINGJIAGOODS_URL but has its own endpoint,
	 * get_ecs_mark. That endpoint also differs from SIGN_IN_URL's /r/check.php.
	 */
	public final static String GET_QIANDAO_URL = BASE_URL + "/profile/api/get_ecs_mark.php";
	
	// 我要投稿列表
	public final static String TOUGAOLIST_URL = BASE_URL + "/profile/api/get_ecs_article_write.php";
	
	// 赏
	public final static String DASHANG_URL = BASE_URL + "/profile/api/add_ecs_givetools.php";

	// 获取验证码
	public final static String GET_VERIFICATION_URL = BASE_URL + "/profile/api/get_verification_code.php";

	
	// 获取收藏书籍列表
	public final static String BOOK_COLLECTION_URL = BASE_URL + "/profile/api/get_ecs_collect_article.php";
	
	// 获取是否购买书籍列表  
	public final static String USER_IS_BUY_URL = BASE_URL + "/profile/api/get_ecs_order_goodsinfo.php";
		
	// 删除收藏书籍列表
	public final static String DEL_BOOK_COLLECTION_URL = BASE_URL + "/profile/api/del_ecs_collect_article.php";

	// 添加书籍收藏
	public final static String ADD_BOOK_COLLECTION_URL = BASE_URL + "/profile/api/add_ecs_collect_article.php";
	
	// 添加收藏商品
	public final static String ADD_COLLECTION_GOODS_URL = BASE_URL + "/profile/api/add_ecs_collect_goods.php";
	
	// 删除收藏商品
	public final static String DEL_COLLECTION_GOODS_URL = BASE_URL + "/profile/api/del_ecs_collect_goods.php";

	// 核对验证码编辑个人信息
	public final static String CHECK_VERIFICATION_URL = BASE_URL + "/profile/api/get_verification_code.php";
	
	// 检测更新
	public final static String GET_ECS_CHECK_FO = BASE_URL + "/profile/api/get_ecs_article_updates.php";
	
	// 读取vip信息
	public final static String GET_VIP_INFO = BASE_URL + "/r/api/special.php";
	
	// 读取订单信息
	public final static String ORDER_INFO_URL1 = BASE_URL + "/r/api/getmallorder_app.php";
	/**
	 * A second order-reading address next to ORDER_INFO_URL1. It differs only in the script suffix
	 * (_app versus _pj), and the caller chooses which one to use.
	 */
	public final static String ORDER_INFO_URL2 = BASE_URL + "/r/api/getmallorder_pj.php";

	// 获取积分商品列表
	public final static String INTEGRAL_GOODS_LIST_URL = BASE_URL + "/r/api/credit_goods.php";
	
	// 获取每日任务
	public final static String GET_MEMBER_DAILY_TASKS = BASE_URL + "/profile/api/get_member_daily_tasks.php?user_id=";
	
	// 兑换减积分操作
	public final static String REDUCE_INTEGRAL_URL = BASE_URL + "/r/handle_readpoint.php";
	
	// 扫描
	public final static String SAOMIAO_URL = BASE_URL + "/smjf.php";
	
	/**
	 * Same address as INTEGRAL_GOODS_LIST_URL, declared again under its own name with no heading
	 * comment.
	 */
	public final static String PRESENTCART_URL = BASE_URL + "/r/api/credit_goods.php";
	// 确认付款
	public final static String QUEREN_FUKUAN_URL = BASE_URL + "/profile/api/edit_ecs_order_infoaffirm_received.php";

}
