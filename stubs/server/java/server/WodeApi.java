/*
 * Serves the "my account" endpoints from lists and maps held in memory, seeded once by the
 * constructor from b-wode.json and b-mall.json, with nothing written back to those files. Every
 * route registered through add runs under this object's lock, so handlers never interleave with
 * each other. Most reads and writes of the other APIs' collections (follows, orders, news, topics,
 * contests) also take that API object's lock. Messages, letters and addresses all draw their ids
 * from the one newId counter, so their ids never repeat across the three lists.
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Family B's "my account" screens (wode/, seeded from b-wode.json): my profile and avatar, another
 * user's profile (unless hidden), follows and fans (MallApi's follows), messages left between users,
 * system letters, the push and profile-visible switches, log out, password change, props bought with
 * pay points, shipping addresses, orders by state (MallApi's orders), the daily sign-in with its M豆
 * reward, the M豆 log and withdrawals, subscriptions (HomeApi's news kinds, MallApi's books), my
 * topics and replies (BoardApi's) and my contests (ContributeApi's).
 */
public class WodeApi {
	/** Where avatars, prop pictures and prop pages are served (any host reaches this server). */
	static final String HOST = "http://wode.example:8080/";
	static final int PAGE = 10;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static class Message {
		String id, userId, friendId, content, addTime, state;
	}

	static class Letter {
		String id, userId, title, content, userName, msgTime, readState;
	}

	static class Address {
		String id, userId, consignee, mobileno, zipCode, provinceId, cityId, countryId, address;
	}

	static class LogEntry {
		int id;
		String userId, type, addTime, meiCoin, renminbi, descInfo;
	}

	private final State state;
	private final Routes routes;
	private final MallApi mall;
	private final HomeApi home;
	private final BoardApi board;
	private final ContributeApi contribute;
	/** Region code → name, and → the code it belongs to ("" for a province). */
	private final Map<String, String> regionNames = new HashMap<String, String>();
	private final Map<String, String> regionParents = new HashMap<String, String>();
	private final Map<String, JSONObject> props = new LinkedHashMap<String, JSONObject>();
	private final int meiCoinRate;
	private final int[] signRewards;
	private final Map<String, TreeSet<LocalDate>> signIns = new HashMap<String, TreeSet<LocalDate>>();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Letter> letters = new ArrayList<Letter>();
	private final List<Address> addresses = new ArrayList<Address>();
	private final List<LogEntry> meiCoinLog = new ArrayList<LogEntry>();
	private int lastId;
	private int uploads;

	public WodeApi(State state, Routes routes, MallApi mall, HomeApi home, BoardApi board, ContributeApi contribute)
			throws IOException {
		this.state = state;
		this.routes = routes;
		this.mall = mall;
		this.home = home;
		this.board = board;
		this.contribute = contribute;
		JSONObject data = JSON.parseObject(State.readData("b-wode.json"));
		for (Object p : data.getJSONArray("regions")) {
			JSONObject province = (JSONObject) p;
			addRegion(province, "");
			for (Object c : province.getJSONArray("citys")) {
				JSONObject city = (JSONObject) c;
				addRegion(city, province.getString("id"));
				for (Object a : city.getJSONArray("areas")) {
					addRegion((JSONObject) a, city.getString("id"));
				}
			}
		}
		for (Object o : data.getJSONArray("props")) {
			JSONObject prop = (JSONObject) o;
			props.put(prop.getString("id"), prop);
		}
		meiCoinRate = data.getIntValue("meiCoinRate");
		JSONArray rewards = data.getJSONArray("signRewards");
		signRewards = new int[rewards.size()];
		for (int i = 0; i < signRewards.length; i++) {
			signRewards[i] = rewards.getIntValue(i);
		}
		for (Object o : data.getJSONArray("signIns")) {
			JSONObject item = (JSONObject) o;
			for (Object daysAgo : item.getJSONArray("daysAgo")) {
				days(item.getString("userId")).add(LocalDate.now().minusDays(((Number) daysAgo).longValue()));
			}
		}
		for (Object o : data.getJSONArray("meiCoinLog")) {
			JSONObject item = (JSONObject) o;
			log(item.getString("userId"), item.getString("type"), item.getString("addTime"), item.getString("meiCoin"),
					item.getString("renminbi"), item.getString("descInfo"));
		}
		for (Object o : data.getJSONArray("letters")) {
			JSONObject item = (JSONObject) o;
			Letter letter = new Letter();
			letter.id = newId();
			letter.userId = item.getString("userId");
			letter.title = item.getString("title");
			letter.content = item.getString("content");
			letter.userName = item.getString("userName");
			letter.msgTime = item.getString("msgTime");
			letter.readState = item.getString("readState");
			letters.add(letter);
		}
		for (Object o : data.getJSONArray("messages")) {
			JSONObject item = (JSONObject) o;
			Message message = new Message();
			message.id = newId();
			message.userId = item.getString("userId");
			message.friendId = item.getString("friendId");
			message.content = item.getString("content");
			message.addTime = item.getString("addTime");
			message.state = item.getString("state");
			messages.add(message);
		}
		for (Object o : data.getJSONArray("addresses")) {
			JSONObject item = (JSONObject) o;
			Address address = new Address();
			address.id = newId();
			address.userId = item.getString("userId");
			address.consignee = item.getString("consignee");
			address.mobileno = item.getString("mobileno");
			address.zipCode = item.getString("zipCode");
			address.provinceId = item.getString("provinceId");
			address.cityId = item.getString("cityId");
			address.countryId = item.getString("countryId");
			address.address = item.getString("address");
			addresses.add(address);
			mall.shipAddresses.add(address.userId + "/" + address.id);
		}
		// the seeded orders' lines are the mall's goods (b-mall.json)
		JSONObject mallData = JSON.parseObject(State.readData("b-mall.json"));
		Map<String, JSONObject> goods = new HashMap<String, JSONObject>();
		for (Object o : mallData.getJSONArray("goods")) {
			goods.put(((JSONObject) o).getString("id"), (JSONObject) o);
		}
		synchronized (mall) {
			for (Object o : data.getJSONArray("follows")) {
				JSONArray pair = (JSONArray) o;
				mall.follows().add(pair.getString(0) + "/" + pair.getString(1));
			}
			for (Object o : data.getJSONArray("orders")) {
				JSONObject item = (JSONObject) o;
				MallApi.Order order = new MallApi.Order();
				order.orderNo = item.getString("orderNo");
				order.userId = item.getString("userId");
				order.status = item.getString("status");
				order.addTime = item.getString("addTime");
				double total = mallData.getDoubleValue("deliverFee");
				for (Object l : item.getJSONArray("lines")) {
					JSONObject line = (JSONObject) l;
					JSONObject goodsItem = goods.get(line.getString("goodsId"));
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("goodsId", line.getString("goodsId"));
					row.put("goodsNum", line.getString("goodsNum"));
					row.put("goodsName", goodsItem.getString("goodsName"));
					row.put("price", goodsItem.getString("salePrice"));
					row.put("headImgUrl", MallApi.HOST + goodsItem.getString("headImgUrl"));
					order.lines.add(row);
					total += goodsItem.getDoubleValue("salePrice") * line.getIntValue("goodsNum");
				}
				order.payFee = String.format("%.2f", total);
				mall.orders().put(order.orderNo, order);
			}
		}
	}

	private void addRegion(JSONObject region, String parent) {
		regionNames.put(region.getString("id"), region.getString("name"));
		regionParents.put(region.getString("id"), parent);
	}

	public void register() {
		add("/mlwh-app/userInfo/updateUserInfo.do", this::updateUserInfo);
		add("/mlwh-app/userInfo/updateUserHead.do", this::updateUserHead);
		add("/mlwh-app/userBaseInfo/otherUserInfo.do", this::otherUserInfo);
		add("/mlwh-app/userInfo/getMyFriendList.do", r -> friendList(r, true));
		add("/mlwh-app/userInfo/getUserFriendList.do", r -> friendList(r, false));
		add("/mlwh-app/userInfo/getMyFandomList.do", r -> fanList(r, true));
		add("/mlwh-app/userInfo/getUserFandomList.do", r -> fanList(r, false));
		add("/mlwh-app/userInfo/sendUserMessage.do", this::sendUserMessage);
		add("/mlwh-app/userInfo/userMessageList.do", this::userMessageList);
		add("/mlwh-app/userInfo/userMessageData.do", this::userMessageData);
		add("/mlwh-app/userBaseInfo/userSysLetterList.do", this::letterList);
		add("/mlwh-app/userBaseInfo/userSysLetterInfo.do", this::letterInfo);
		add("/mlwh-app/userInfo/setIsPush.do", r -> setSwitch(r, "isPush"));
		add("/mlwh-app/userInfo/setIsUserDataView.do", r -> setSwitch(r, "isView"));
		add("/mlwh-app/login/loginExit.do", this::loginExit);
		add("/mlwh-app/userBaseInfo/changePwd.do", this::changePwd);
		add("/mlwh-app/userBaseInfo/loadTicket.do", this::loadTicket);
		add("/mlwh-app/redeem/redeemItemInfo.do", this::propInfo);
		add("/mlwh-app/redeem/redeemCartPayForItem.do", this::payForProp);
		add("/html/prop.html", this::propPage);
		add("/mlwh-app/userAddress/getUserShipAddressList.do", this::addressList);
		add("/mlwh-app/userAddress/addUserAddress.do", r -> saveAddress(r, false));
		add("/mlwh-app/userAddress/updateUserAddress.do", r -> saveAddress(r, true));
		add("/mlwh-app/order/loadOrderInfoList.do", this::orderList);
		add("/mlwh-app/order/cancelOrder.do", r -> changeOrder(r, "0", "6", "只有待付款的订单可以取消"));
		add("/mlwh-app/order/confirmAceipt.do", r -> changeOrder(r, "3", "5", "该订单还没有发货"));
		add("/mlwh-app/userInfo/getSignPageData.do", this::signPage);
		add("/mlwh-app/userInfo/signUp.do", this::signUp);
		add("/mlwh-app/userInfo/meiCoinLogList.do", this::meiCoinLogList);
		add("/mlwh-app/userInfo/getWithdrawData.do", this::withdrawData);
		add("/mlwh-app/userInfo/setWithdrawData.do", this::withdraw);
		add("/mlwh-app/userInfo/collectionList.do", this::collectionList);
		add("/mlwh-app/userInfo/quwenList.do", this::quwenList);
		add("/mlwh-app/userInfo/getMyBbsTopicList.do", this::topicList);
		add("/mlwh-app/userInfo/getUserBbsTopicList.do", this::topicList);
		add("/mlwh-app/userInfo/getMyBbsReplyList.do", this::replyList);
		add("/mlwh-app/userInfo/getUserBbsReplyList.do", this::replyList);
		add("/mlwh-app/write/mySentenceCatList.do", this::mySentenceCatList);
	}

	private void add(String path, Endpoint endpoint) {
		routes.add(path, request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		});
	}

	// ---- helpers ----

	private String newId() {
		return String.valueOf(++lastId);
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static int toInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private User user(Request request) {
		return state.usersById.get(request.param("userId"));
	}

	private static <T> List<T> page(List<T> rows, Request request) {
		int number = Math.max(1, toInt(request.param("curPage"), 1));
		List<T> part = new ArrayList<T>();
		for (int i = (number - 1) * PAGE; i < rows.size() && i < number * PAGE; i++) {
			part.add(rows.get(i));
		}
		return part;
	}

	private static Reply list(List<?> rows) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list", rows);
		return Reply.ok(result);
	}

	/** True when code is a region directly under parent ("" for a province). */
	private boolean isRegion(String code, String parent) {
		return parent.equals(regionParents.get(code));
	}

	private String regionName(String code) {
		String name = regionNames.get(code);
		return name == null ? "" : name;
	}

	private void log(String userId, String type, String addTime, String meiCoin, String renminbi, String descInfo) {
		LogEntry entry = new LogEntry();
		entry.id = meiCoinLog.size() + 1;
		entry.userId = userId;
		entry.type = type;
		entry.addTime = addTime;
		entry.meiCoin = meiCoin;
		entry.renminbi = renminbi;
		entry.descInfo = descInfo;
		meiCoinLog.add(entry);
	}

	// ---- my profile ----

	/**
	 * userId, [provinceCode, cityCode, areaCode ("0": none)], [address, sex, nickname, birthday, mobileNo,
	 * qqNo, email]: the fields sent are checked, then stored.
	 */
	Reply updateUserInfo(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Map<String, String> p = request.params;
		boolean region = p.containsKey("provinceCode") || p.containsKey("cityCode") || p.containsKey("areaCode");
		String province = p.containsKey("provinceCode") ? p.get("provinceCode") : user.provinceCode;
		String city = p.containsKey("cityCode") ? p.get("cityCode") : user.cityCode;
		String area = p.containsKey("areaCode") ? p.get("areaCode") : user.areaCode;
		if ("0".equals(area)) {
			area = "";
		}
		if (region && (!isRegion(province, "") || !isRegion(city, province) || !area.isEmpty() && !isRegion(area, city))) {
			return Reply.fail("地区选择不正确");
		}
		String sex = p.get("sex");
		if (sex != null && !"1".equals(sex) && !"2".equals(sex) && !"-1".equals(sex)) {
			return Reply.fail("性别不正确");
		}
		if (p.containsKey("nickname") && p.get("nickname").trim().isEmpty()) {
			return Reply.fail("昵称不能为空");
		}
		if (p.containsKey("birthday")) {
			try {
				if (LocalDate.parse(p.get("birthday")).isAfter(LocalDate.now())) {
					return Reply.fail("生日不能晚于今天");
				}
			} catch (DateTimeParseException e) {
				return Reply.fail("生日格式不正确");
			}
		}
		String mobileNo = p.get("mobileNo");
		if (mobileNo != null) {
			if (!mobileNo.matches("1\\d{10}")) {
				return Reply.fail("手机号格式不正确");
			}
			User other = state.usersByPhone.get(mobileNo);
			if (other != null && other != user) {
				return Reply.fail("该手机号已被使用");
			}
		}
		if (p.containsKey("qqNo") && !p.get("qqNo").matches("\\d{5,12}")) {
			return Reply.fail("QQ号格式不正确");
		}
		if (p.containsKey("email") && !p.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Reply.fail("邮箱格式不正确");
		}
		if (region) {
			user.provinceCode = province;
			user.provinceName = regionName(province);
			user.cityCode = city;
			user.cityName = regionName(city);
			user.areaCode = area;
			user.areaName = regionName(area);
		}
		if (p.containsKey("address")) {
			user.address = p.get("address");
		}
		if (sex != null) {
			user.sex = sex;
		}
		if (p.containsKey("nickname")) {
			user.nickname = p.get("nickname").trim();
		}
		if (p.containsKey("birthday")) {
			user.birthday = p.get("birthday");
		}
		if (mobileNo != null && !mobileNo.equals(user.mobileNo)) {
			state.usersByPhone.remove(user.mobileNo);
			user.mobileNo = mobileNo;
			state.usersByPhone.put(mobileNo, user);
		}
		if (p.containsKey("qqNo")) {
			user.qqNo = p.get("qqNo");
		}
		if (p.containsKey("email")) {
			user.email = p.get("email");
		}
		return Reply.ok();
	}

	/** Multipart userId + file "head": stores and serves the picture; data = its URL, the user's new avatar. */
	Reply updateUserHead(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Request.Upload head = request.files.get("head");
		if (head == null || head.data.length == 0) {
			return Reply.fail("请选择头像图片");
		}
		String path = "upload/head/" + user.id + "-" + (++uploads) + ".jpg";
		byte[] bytes = head.data;
		routes.add("/" + path, r -> Reply.file("image/jpeg", bytes));
		user.headImgUrl = HOST + path;
		return Reply.ok(user.headImgUrl);
	}

	/** userId = the other user: the profile they show, unless they hid it. */
	Reply otherUserInfo(Request request) {
		User other = user(request);
		if (other == null) {
			return Reply.fail("用户不存在");
		}
		if ("0".equals(other.isView)) {
			return Reply.fail("该用户设置了资料不公开");
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", other.id);
		row.put("nickname", other.nickname);
		row.put("headImgUrl", other.headImgUrl);
		row.put("sex", other.sex);
		row.put("birthday", other.birthday);
		row.put("mobileNo", other.mobileNo);
		row.put("email", other.email);
		row.put("qqNo", other.qqNo);
		row.put("provinceName", other.provinceName);
		row.put("cityName", other.cityName);
		row.put("areaName", other.areaName);
		row.put("address", other.address);
		row.put("meiCoin", other.meiCoin);
		row.put("vipType", other.vipType);
		row.put("rankScore", other.rankScore);
		return Reply.ok(row);
	}

	// ---- follows, fans and messages ----

	private boolean follows(String userId, String friendId) {
		synchronized (mall) {
			return mall.follows().contains(userId + "/" + friendId);
		}
	}

	/** The users that userId follows (followers false) or that follow userId (followers true), by id. */
	private List<User> related(String userId, boolean followers) {
		List<User> users = new ArrayList<User>();
		synchronized (mall) {
			for (String follow : mall.follows()) {
				String[] ids = follow.split("/");
				User other = state.usersById.get(ids[followers ? 0 : 1]);
				if (ids[followers ? 1 : 0].equals(userId) && other != null) {
					users.add(other);
				}
			}
		}
		users.sort(Comparator.comparingInt((User u) -> toInt(u.id, 0)));
		return users;
	}

	/** userId (the viewer), curPage, friendId (whose follows; the viewer's own for getMyFriendList). */
	Reply friendList(Request request, boolean mine) {
		User viewer = user(request);
		if (viewer == null) {
			return Reply.fail("请先登录");
		}
		User owner = mine ? viewer : state.usersById.get(request.param("friendId"));
		if (owner == null) {
			return Reply.fail("用户不存在");
		}
		List<Object> rows = new ArrayList<Object>();
		for (User friend : page(related(owner.id, false), request)) {
			int unread = 0;
			for (Message message : messages) {
				if (message.userId.equals(friend.id) && message.friendId.equals(viewer.id) && "0".equals(message.state)) {
					unread++;
				}
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("friendId", friend.id);
			row.put("friendName", friend.nickname);
			row.put("friendImgUrl", friend.headImgUrl);
			row.put("isFriend", follows(viewer.id, friend.id) ? 1 : 0);
			row.put("isFriend2", follows(friend.id, viewer.id) ? 1 : 0);
			row.put("newChtCount", unread);
			rows.add(row);
		}
		return list(rows);
	}

	/** userId (the viewer), curPage, friendId (whose fans; the viewer's own for getMyFandomList); data {fandom, guanzhu, list}. */
	Reply fanList(Request request, boolean mine) {
		User viewer = user(request);
		if (viewer == null) {
			return Reply.fail("请先登录");
		}
		User owner = mine ? viewer : state.usersById.get(request.param("friendId"));
		if (owner == null) {
			return Reply.fail("用户不存在");
		}
		List<User> fans = related(owner.id, true);
		List<Object> rows = new ArrayList<Object>();
		for (User fan : page(fans, request)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("userId", fan.id);
			row.put("userName", fan.nickname);
			row.put("headImgUrl", fan.headImgUrl);
			row.put("isFriend", follows(viewer.id, fan.id) ? 1 : 0);
			row.put("isFriend2", follows(fan.id, viewer.id) ? 1 : 0);
			rows.add(row);
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("fandom", fans.size());
		result.put("guanzhu", related(owner.id, false).size());
		result.put("list", rows);
		return Reply.ok(result);
	}

	/** friendId, userId (the sender), content: left unread for friendId; only to a user the sender follows. */
	Reply sendUserMessage(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		User friend = state.usersById.get(request.param("friendId"));
		if (friend == null) {
			return Reply.fail("用户不存在");
		}
		if (friend == user) {
			return Reply.fail("不能给自己留言");
		}
		String content = request.param("content").trim();
		if (content.isEmpty()) {
			return Reply.fail("请输入内容！");
		}
		if (!follows(user.id, friend.id)) {
			return Reply.fail("关注后方可留言");
		}
		Message message = new Message();
		message.id = newId();
		message.userId = user.id;
		message.friendId = friend.id;
		message.content = content;
		message.addTime = now();
		message.state = "0";
		messages.add(message);
		return Reply.ok();
	}

	/** userId, curPage: the messages left for the user, newest first. */
	Reply userMessageList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Message message : messages) {
			if (message.friendId.equals(user.id)) {
				User sender = state.usersById.get(message.userId);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", message.id);
				row.put("userId", message.userId);
				row.put("userName", sender == null ? "" : sender.nickname);
				row.put("friendId", message.friendId);
				row.put("content", message.content);
				row.put("addTime", message.addTime);
				row.put("state", message.state);
				rows.add(0, row);
			}
		}
		return list(page(rows, request));
	}

	/** id: the message's text, which is now read; no id (the page opened without a message) gives none. */
	Reply userMessageData(Request request) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		String id = request.param("id");
		if (id.isEmpty() || "null".equals(id)) {
			result.put("content", "");
			return Reply.ok(result);
		}
		for (Message message : messages) {
			if (message.id.equals(id)) {
				message.state = "1";
				result.put("content", message.content);
				result.put("addTime", message.addTime);
				return Reply.ok(result);
			}
		}
		return Reply.fail("留言不存在");
	}

	/** True when userId follows friendId, for the tests. */
	public boolean isFollowing(String userId, String friendId) {
		return follows(userId, friendId);
	}

	/** The user's messages as "from>to state content", oldest first, for the tests. */
	public synchronized List<String> messagesOf(String userId) {
		List<String> list = new ArrayList<String>();
		for (Message message : messages) {
			if (message.friendId.equals(userId) || message.userId.equals(userId)) {
				list.add(message.userId + ">" + message.friendId + " " + message.state + " " + message.content);
			}
		}
		return list;
	}

	// ---- system letters ----

	private List<Letter> lettersOf(String userId) {
		List<Letter> list = new ArrayList<Letter>();
		for (Letter letter : letters) {
			if (letter.userId.equals(userId)) {
				list.add(letter);
			}
		}
		list.sort(Comparator.comparing((Letter l) -> l.msgTime).reversed());
		return list;
	}

	/** userId: data = the user's letters, newest first. */
	Reply letterList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Letter letter : lettersOf(user.id)) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", letter.id);
			row.put("title", letter.title);
			row.put("userName", letter.userName);
			row.put("msgTime", letter.msgTime);
			row.put("readState", letter.readState);
			rows.add(row);
		}
		return Reply.ok(rows);
	}

	/** id, userId: one of the user's letters, which is now read. */
	Reply letterInfo(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		for (Letter letter : lettersOf(user.id)) {
			if (letter.id.equals(request.param("id"))) {
				letter.readState = "1";
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", letter.id);
				row.put("title", letter.title);
				row.put("content", letter.content);
				row.put("userName", letter.userName);
				row.put("msgTime", letter.msgTime);
				row.put("readState", letter.readState);
				return Reply.ok(row);
			}
		}
		return Reply.fail("消息不存在");
	}

	/** The user's letters as "title readState", newest first, for the tests. */
	public synchronized List<String> lettersFor(String userId) {
		List<String> list = new ArrayList<String>();
		for (Letter letter : lettersOf(userId)) {
			list.add(letter.title + " " + letter.readState);
		}
		return list;
	}

	// ---- settings ----

	/** userId, isPush / isView "1" or "0". */
	Reply setSwitch(Request request, String name) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		String value = request.param(name);
		if (!"1".equals(value) && !"0".equals(value)) {
			return Reply.fail("参数错误");
		}
		if ("isPush".equals(name)) {
			user.isPush = value;
		} else {
			user.isView = value;
		}
		return Reply.ok();
	}

	/** userId: the session ends; pushes no longer go to the app's client id. */
	Reply loginExit(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("用户不存在");
		}
		state.clientIds.remove(user.id);
		return Reply.ok();
	}

	/** userId, oldPwd, pwd (6–12 letters or digits). */
	Reply changePwd(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!user.pwd.equals(request.param("oldPwd"))) {
			return Reply.fail("原密码错误");
		}
		if (!request.param("pwd").matches("[A-Za-z0-9]{6,12}")) {
			return Reply.fail("请设置6-12位密码，字母或数字！");
		}
		user.pwd = request.param("pwd");
		return Reply.ok();
	}

	// ---- props ----

	/** userId: data {goldTicketCount, silverTicketCount, normalTicketCount}. */
	Reply loadTicket(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("goldTicketCount", user.goldTicketCount);
		result.put("silverTicketCount", user.silverTicketCount);
		result.put("normalTicketCount", user.normalTicketCount);
		return Reply.ok(result);
	}

	/** id "1" gold / "2" silver / "3" normal ticket: data as data.jiFenDaoJuDto reads it. */
	Reply propInfo(Request request) {
		JSONObject prop = props.get(request.param("id"));
		if (prop == null) {
			return Reply.fail("道具不存在");
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", prop.getString("id"));
		row.put("name", prop.getString("name"));
		row.put("needScore", prop.getString("needScore"));
		row.put("depict", prop.getString("detail"));
		row.put("detail", prop.getString("detail"));
		row.put("imgUrl", HOST + prop.getString("imgUrl"));
		row.put("htmlPath", HOST + "html/prop.html?id=" + prop.getString("id"));
		return Reply.ok(row);
	}

	/** The prop's detail page (htmlPath), opened in the app's web view. */
	Reply propPage(Request request) {
		JSONObject prop = props.get(request.param("id"));
		if (prop == null) {
			return Reply.notFound();
		}
		String html = "<html><head><meta charset=\"UTF-8\"></head><body><h3>" + prop.getString("name") + "</h3><p>"
				+ prop.getString("detail") + "</p><p>" + prop.getString("needScore") + "积分</p></body></html>";
		return Reply.file("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** id (prop), userId, num: spends the pay points and adds the tickets; refused when the points are short. */
	Reply payForProp(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		JSONObject prop = props.get(request.param("id"));
		if (prop == null) {
			return Reply.fail("道具不存在");
		}
		int num = toInt(request.param("num"), 0);
		if (num < 1) {
			return Reply.fail("数量错误");
		}
		int cost = prop.getIntValue("needScore") * num;
		int points = toInt(user.payPoints, 0);
		if (points < cost) {
			return Reply.fail("积分不足，需要" + cost + "积分，当前" + points + "积分");
		}
		user.payPoints = String.valueOf(points - cost);
		switch (prop.getString("ticket")) {
		case "gold":
			user.goldTicketCount = String.valueOf(toInt(user.goldTicketCount, 0) + num);
			break;
		case "silver":
			user.silverTicketCount = String.valueOf(toInt(user.silverTicketCount, 0) + num);
			break;
		default:
			user.normalTicketCount = String.valueOf(toInt(user.normalTicketCount, 0) + num);
			break;
		}
		return Reply.ok();
	}

	// ---- shipping addresses ----

	private Map<String, Object> addressRow(Address address) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", address.id);
		row.put("consignee", address.consignee);
		row.put("mobileno", address.mobileno);
		row.put("zipCode", address.zipCode);
		row.put("address", address.address);
		row.put("provinceId", address.provinceId);
		row.put("provinceName", regionName(address.provinceId));
		row.put("cityId", address.cityId);
		row.put("cityName", regionName(address.cityId));
		row.put("countryId", address.countryId);
		row.put("countryName", regionName(address.countryId));
		return row;
	}

	/** userId: data = the user's addresses, the first being the default. */
	Reply addressList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Address address : addresses) {
			if (address.userId.equals(user.id)) {
				rows.add(addressRow(address));
			}
		}
		return Reply.ok(rows);
	}

	/**
	 * userId, [id (update)], [provinceId], [cityId], countryId ("0": none), mobileno, zipCode, address,
	 * consignee. An update that sends no province or city keeps the old region, district included.
	 */
	Reply saveAddress(Request request, boolean update) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Address address = null;
		if (update) {
			for (Address a : addresses) {
				if (a.id.equals(request.param("id")) && a.userId.equals(user.id)) {
					address = a;
				}
			}
			if (address == null) {
				return Reply.fail("收货地址不存在");
			}
		}
		boolean newRegion = !update || request.params.containsKey("provinceId") || request.params.containsKey("cityId");
		String province = request.params.containsKey("provinceId") || !update ? request.param("provinceId") : address.provinceId;
		String city = request.params.containsKey("cityId") || !update ? request.param("cityId") : address.cityId;
		String country = request.param("countryId");
		if ("0".equals(country) || country.isEmpty()) {
			country = newRegion ? "" : address.countryId;
		}
		if (request.param("consignee").trim().isEmpty()) {
			return Reply.fail("请填写收货人");
		}
		if (!request.param("mobileno").matches("1\\d{10}")) {
			return Reply.fail("手机号码格式不正确");
		}
		if (!request.param("zipCode").matches("\\d{6}")) {
			return Reply.fail("邮政编码格式不正确");
		}
		if (request.param("address").trim().isEmpty()) {
			return Reply.fail("请填写详细地址");
		}
		if (!isRegion(province, "")) {
			return Reply.fail("请选择省份");
		}
		if (!isRegion(city, province)) {
			return Reply.fail("请选择城市");
		}
		if (!country.isEmpty() && !isRegion(country, city)) {
			return Reply.fail("请选择地区");
		}
		if (address == null) {
			address = new Address();
			address.id = newId();
			address.userId = user.id;
			addresses.add(address);
			synchronized (mall) {
				mall.shipAddresses.add(user.id + "/" + address.id);
			}
		}
		address.consignee = request.param("consignee").trim();
		address.mobileno = request.param("mobileno");
		address.zipCode = request.param("zipCode");
		address.address = request.param("address").trim();
		address.provinceId = province;
		address.cityId = city;
		address.countryId = country;
		return Reply.ok();
	}

	/** The user's addresses as "consignee mobileno region+address", for the tests. */
	public synchronized List<String> addressesOf(String userId) {
		List<String> list = new ArrayList<String>();
		for (Address a : addresses) {
			if (a.userId.equals(userId)) {
				list.add(a.consignee + " " + a.mobileno + " " + regionName(a.provinceId) + regionName(a.cityId)
						+ regionName(a.countryId) + a.address);
			}
		}
		return list;
	}

	// ---- orders (MallApi's) ----

	/** MallApi's "0" (unpaid) is state 2 on the order screens; the others are the same number. */
	private static int orderState(MallApi.Order order) {
		return "0".equals(order.status) ? 2 : toInt(order.status, 0);
	}

	/** userId, orderState (2 unpaid, 1 to ship, 3 to receive, 4 all), curPage: the user's orders, newest first. */
	Reply orderList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		int wanted = toInt(request.param("orderState"), 0);
		if (wanted < 1 || wanted > 4) {
			return Reply.fail("参数错误");
		}
		List<MallApi.Order> list = new ArrayList<MallApi.Order>();
		synchronized (mall) {
			for (MallApi.Order order : mall.orders().values()) {
				if (order.userId.equals(user.id) && (wanted == 4 || orderState(order) == wanted)) {
					list.add(order);
				}
			}
			list.sort(Comparator.comparing((MallApi.Order o) -> o.addTime).thenComparing(o -> o.orderNo).reversed());
			List<Object> rows = new ArrayList<Object>();
			for (MallApi.Order order : page(list, request)) {
				List<Object> goodsList = new ArrayList<Object>();
				for (Map<String, Object> line : order.lines) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("goodsName", line.get("goodsName"));
					row.put("goodsNum", line.get("goodsNum"));
					goodsList.add(row);
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("orderNo", order.orderNo);
				row.put("orderState", orderState(order));
				row.put("payFee", order.payFee);
				row.put("addTime", order.addTime);
				row.put("goodsList", goodsList);
				rows.add(row);
			}
			return list(rows);
		}
	}

	/** userId, orderNo: moves the user's order from one state to the next (cancel, confirm receipt). */
	Reply changeOrder(Request request, String from, String to, String refusal) {
		User user = user(request);
		synchronized (mall) {
			MallApi.Order order = mall.orders().get(request.param("orderNo"));
			if (user == null || order == null || !order.userId.equals(user.id)) {
				return Reply.fail("订单不存在");
			}
			if (!from.equals(order.status)) {
				return Reply.fail(refusal);
			}
			order.status = to;
			return Reply.ok();
		}
	}

	// ---- daily sign-in ----

	private TreeSet<LocalDate> days(String userId) {
		TreeSet<LocalDate> days = signIns.get(userId);
		if (days == null) {
			days = new TreeSet<LocalDate>();
			signIns.put(userId, days);
		}
		return days;
	}

	/** The signed days in a row that end on this day (0 when it is not signed). */
	private static int streak(TreeSet<LocalDate> days, LocalDate end) {
		int count = 0;
		while (days.contains(end.minusDays(count))) {
			count++;
		}
		return count;
	}

	/** The M豆 for the nth day in a row (the last reward from the seventh day on). */
	private int reward(int n) {
		return signRewards[Math.min(n, signRewards.length) - 1];
	}

	/** userId: data {days in a row, meiCoin, year, month, day (today), signValue (the next sign-in's M豆), signList}. */
	Reply signPage(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		LocalDate today = LocalDate.now();
		TreeSet<LocalDate> days = days(user.id);
		boolean signed = days.contains(today);
		int inRow = signed ? streak(days, today) : streak(days, today.minusDays(1));
		List<Object> signList = new ArrayList<Object>();
		for (LocalDate day : days) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("signDate", day.toString());
			signList.add(row);
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("days", String.valueOf(inRow));
		result.put("meiCoin", user.meiCoin);
		result.put("year", today.getYear());
		result.put("month", today.getMonthValue());
		result.put("day", today.getDayOfMonth());
		result.put("signValue", String.valueOf(reward(inRow + 1)));
		result.put("signList", signList);
		return Reply.ok(result);
	}

	/** userId: signs today once, adding the day's M豆; data {meidou (the new total), signValue (tomorrow's M豆)}. */
	Reply signUp(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		LocalDate today = LocalDate.now();
		TreeSet<LocalDate> days = days(user.id);
		if (days.contains(today)) {
			return Reply.fail("今天已经签到过了");
		}
		days.add(today);
		int inRow = streak(days, today);
		int coin = reward(inRow);
		user.meiCoin = String.valueOf(toInt(user.meiCoin, 0) + coin);
		log(user.id, "10", now(), String.valueOf(coin), "0", "签到奖励");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("meidou", user.meiCoin);
		result.put("signValue", String.valueOf(reward(inRow + 1)));
		return Reply.ok(result);
	}

	// ---- M豆: log and withdrawal ----

	/**
	 * userId, type ("" all, "20" recharges), curPage: data {meiCoin (the balance), year, month, day (today),
	 * list newest first, each row with its month's sums of M豆 and 元}.
	 */
	Reply meiCoinLogList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		String type = request.param("type");
		List<LogEntry> entries = new ArrayList<LogEntry>();
		for (LogEntry entry : meiCoinLog) {
			if (entry.userId.equals(user.id) && (type.isEmpty() || type.equals(entry.type))) {
				entries.add(entry);
			}
		}
		entries.sort(Comparator.comparing((LogEntry e) -> e.addTime).thenComparingInt(e -> e.id).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (LogEntry entry : page(entries, request)) {
			int sumMeiCoin = 0;
			int sumRenminbi = 0;
			for (LogEntry other : entries) {
				if (other.addTime.substring(0, 7).equals(entry.addTime.substring(0, 7))) {
					sumMeiCoin += toInt(other.meiCoin, 0);
					sumRenminbi += toInt(other.renminbi, 0);
				}
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", entry.id);
			row.put("addTime", entry.addTime);
			row.put("meiCoin", entry.meiCoin);
			row.put("sumMeiCoin", String.valueOf(sumMeiCoin));
			row.put("sumRenminbi", String.valueOf(sumRenminbi));
			row.put("descInfo", entry.descInfo);
			rows.add(row);
		}
		LocalDate today = LocalDate.now();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("meiCoin", user.meiCoin);
		result.put("year", today.getYear());
		result.put("month", today.getMonthValue());
		result.put("day", today.getDayOfMonth());
		result.put("list", rows);
		return Reply.ok(result);
	}

	/** userId: data {meiCoin, meiCoinRate (M豆 per 元)}. */
	Reply withdrawData(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("meiCoin", String.valueOf(toInt(user.meiCoin, 0)));
		result.put("meiCoinRate", String.valueOf(meiCoinRate));
		return Reply.ok(result);
	}

	/** userId, payaccount, payusername, renminbi (whole 元): takes the M豆 and queues the payout; refused over the balance. */
	Reply withdraw(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (request.param("payaccount").trim().isEmpty()) {
			return Reply.fail("请输入支付宝账号。");
		}
		if (request.param("payusername").trim().isEmpty()) {
			return Reply.fail("请输入支付宝姓名。");
		}
		int renminbi = toInt(request.param("renminbi"), 0);
		if (renminbi < 1) {
			return Reply.fail("请输入提现金额。");
		}
		int balance = toInt(user.meiCoin, 0);
		int cost = renminbi * meiCoinRate;
		if (cost > balance) {
			return Reply.fail("魅豆不足，最多可提现" + balance / meiCoinRate + "元");
		}
		user.meiCoin = String.valueOf(balance - cost);
		log(user.id, "30", now(), String.valueOf(-cost), String.valueOf(renminbi),
				"提现到支付宝" + request.param("payaccount").trim() + "（处理中）");
		return Reply.ok();
	}

	// ---- subscriptions ----

	/** userId: data {list1 the news kinds subscribed to (HomeApi), list2 the books subscribed to (MallApi)}. */
	Reply collectionList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> list1 = new ArrayList<Object>();
		synchronized (home) {
			List<String> kinds = new ArrayList<String>();
			for (String key : home.subscriptions()) {
				if (key.startsWith(user.id + "/")) {
					kinds.add(key.substring(user.id.length() + 1));
				}
			}
			kinds.sort(Comparator.comparingInt(k -> toInt(k, 0)));
			for (String kindId : kinds) {
				JSONObject newest = null;
				for (JSONObject item : home.news().values()) {
					if (newest == null && kindId.equals(item.getString("kindId"))) {
						newest = item;
					}
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", toInt(kindId, 0));
				row.put("prodId", toInt(kindId, 0));
				row.put("prodName", home.newsKinds().get(kindId));
				row.put("addTime", newest == null ? "" : newest.getString("addTime"));
				row.put("depict", newest == null ? "" : newest.getString("name"));
				row.put("headImgUrl", newest == null ? "" : newsImage(newest, 0));
				list1.add(row);
			}
		}
		List<Object> list2 = new ArrayList<Object>();
		synchronized (mall) {
			List<String> bookIds = new ArrayList<String>();
			for (String key : mall.collects()) {
				if (key.startsWith(user.id + "/")) {
					bookIds.add(key.substring(user.id.length() + 1));
				}
			}
			bookIds.sort(Comparator.comparingInt(k -> toInt(k, 0)));
			for (String bookId : bookIds) {
				JSONObject book = mall.books().get(bookId);
				JSONArray chapters = book.getJSONArray("chapters");
				JSONObject last = new JSONObject();
				for (String key : chapters.getJSONObject(chapters.size() - 1).keySet()) {
					if (!"text".equals(key)) {
						last.put(key, chapters.getJSONObject(chapters.size() - 1).getString(key));
					}
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", toInt(bookId, 0));
				row.put("prodId", toInt(bookId, 0));
				row.put("prodName", book.getString("name"));
				row.put("addTime", last.getString("addTime"));
				row.put("depict", book.getString("depict"));
				row.put("headImgUrl", MallApi.HOST + book.getString("headImgUrl"));
				row.put("isView", mall.hasRead(user.id, bookId) ? 1 : 0);
				row.put("lastChapter", last);
				list2.add(row);
			}
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list1", list1);
		result.put("list2", list2);
		return Reply.ok(result);
	}

	private static String newsImage(JSONObject item, int i) {
		JSONArray images = item.getJSONArray("images");
		return i < images.size() ? HomeApi.HOST + images.getString(i) : "";
	}

	/** prodTypeId (a news kind), curPage: data {prodTypeId, prodTypeImg, prodTypeName, list of its news, newest first}. */
	Reply quwenList(Request request) {
		String kindId = request.param("prodTypeId");
		synchronized (home) {
			String kindName = home.newsKinds().get(kindId);
			if (kindName == null) {
				return Reply.fail("分类不存在");
			}
			List<Object> rows = new ArrayList<Object>();
			String image = "";
			for (JSONObject item : home.news().values()) {
				if (!kindId.equals(item.getString("kindId"))) {
					continue;
				}
				if (rows.isEmpty()) {
					image = newsImage(item, 0);
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", item.getString("id"));
				row.put("name", item.getString("name"));
				row.put("addTime", item.getString("addTime"));
				row.put("headImgUrl", newsImage(item, 0));
				row.put("headImgUrl1", newsImage(item, 1));
				row.put("headImgUrl2", newsImage(item, 2));
				row.put("commentCount", String.valueOf(mall.commentCount(item.getString("id"))));
				row.put("prodTypeName", kindName);
				rows.add(row);
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("prodTypeId", kindId);
			result.put("prodTypeImg", image);
			result.put("prodTypeName", kindName);
			result.put("list", page(rows, request));
			return Reply.ok(result);
		}
	}

	// ---- topics, replies and contests ----

	/** userId (whose topics), curPage: the user's topics (BoardApi's), newest first. */
	Reply topicList(Request request) {
		User owner = user(request);
		if (owner == null) {
			return Reply.fail("用户不存在");
		}
		synchronized (board) {
			List<BoardApi.Topic> list = new ArrayList<BoardApi.Topic>();
			for (BoardApi.Topic topic : board.topics().values()) {
				if (topic.pubuserId.equals(owner.id)) {
					list.add(topic);
				}
			}
			list.sort(Comparator.comparing((BoardApi.Topic t) -> t.pubTime).thenComparingInt(t -> t.id).reversed());
			List<Object> rows = new ArrayList<Object>();
			for (BoardApi.Topic topic : page(list, request)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", topic.id);
				row.put("title", topic.title);
				row.put("homeContent", topic.content.length() > 60 ? topic.content.substring(0, 60) + "…" : topic.content);
				row.put("pubTime", topic.pubTime);
				row.put("pubuserHead", owner.headImgUrl);
				row.put("pubuserName", owner.nickname);
				row.put("replyCount", countPosts(topic.replies, null));
				row.put("esseState", topic.esseState);
				row.put("sectionId", topic.sectionId);
				row.put("clickCount", String.valueOf(topic.clickCount));
				row.put("zanCount", String.valueOf(topic.likes.size()));
				rows.add(row);
			}
			return list(rows);
		}
	}

	/** The replies in this tree; those by userId only, unless it is null. */
	private static int countPosts(List<BoardApi.Post> posts, String userId) {
		int count = 0;
		for (BoardApi.Post post : posts) {
			count += (userId == null || post.pubuserId.equals(userId) ? 1 : 0) + countPosts(post.replies, userId);
		}
		return count;
	}

	private static void postsBy(String userId, BoardApi.Topic topic, List<BoardApi.Post> posts, List<Object[]> found) {
		for (BoardApi.Post post : posts) {
			if (post.pubuserId.equals(userId)) {
				found.add(new Object[] {post, topic});
			}
			postsBy(userId, topic, post.replies, found);
		}
	}

	/** userId (whose replies), curPage: the user's replies on the board, newest first, each with its topic. */
	Reply replyList(Request request) {
		User owner = user(request);
		if (owner == null) {
			return Reply.fail("用户不存在");
		}
		synchronized (board) {
			List<Object[]> found = new ArrayList<Object[]>();
			for (BoardApi.Topic topic : board.topics().values()) {
				postsBy(owner.id, topic, topic.replies, found);
			}
			found.sort(Comparator.comparing((Object[] f) -> ((BoardApi.Post) f[0]).pubTime)
					.thenComparingInt(f -> ((BoardApi.Post) f[0]).id).reversed());
			List<Object> rows = new ArrayList<Object>();
			for (Object[] f : page(found, request)) {
				BoardApi.Post post = (BoardApi.Post) f[0];
				BoardApi.Topic topic = (BoardApi.Topic) f[1];
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", post.id);
				row.put("topicId", topic.id);
				row.put("pubTime", post.pubTime);
				row.put("content", post.content);
				row.put("headImgUrl", owner.headImgUrl);
				row.put("pubuserName", owner.nickname);
				row.put("topicTitle", topic.title);
				row.put("topicContent", topic.content);
				rows.add(row);
			}
			return list(rows);
		}
	}

	/** curPage, userId, state "1" open / "2" closed: the contests the user entered (ContributeApi's). */
	Reply mySentenceCatList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		String wanted = request.param("state");
		synchronized (contribute) {
			List<Object> rows = new ArrayList<Object>();
			for (ContributeApi.Contest contest : contribute.contests().values()) {
				ContributeApi.Entry own = null;
				int submitted = 0;
				for (ContributeApi.Entry entry : contribute.entries().values()) {
					if (entry.catId.equals(contest.id)) {
						submitted += "1".equals(entry.state) ? 1 : 0;
						own = entry.userId.equals(user.id) ? entry : own;
					}
				}
				if (own == null || !contest.state.equals(wanted)) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", contest.id);
				row.put("name", contest.name);
				row.put("content", contest.content);
				row.put("state", contest.state);
				row.put("img", contest.img);
				row.put("tag", contest.tag);
				row.put("sentenceCount", String.valueOf(submitted));
				row.put("userParticle", "1".equals(own.state) ? "1" : "0");
				rows.add(row);
			}
			return list(page(rows, request));
		}
	}
}
