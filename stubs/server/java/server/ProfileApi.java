package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Family A's account and profile (/profile/api/…, /r/…): update check, home ads, login with the
 * first-login bonus, registration and password reset by SMS code, the profile and its edits,
 * avatar upload, privacy switches, daily tasks, VIP state and QR-code points.
 */
public class ProfileApi {
	static final String SIGN_SECRET = "SIGN_SECRET";
	static final String DEFAULT_AVATAR = "data/avatar/default.png";
	static final List<String> PRIVACY_KEYS = Arrays.asList("message_push", "stranger", "my_home",
			"basic_information", "School_information", "hobbies_interests", "qq", "mobile_phone");
	static final List<String> TASKS = Arrays.asList("login", "signin", "forum", "dynamicrelease",
			"responseofdynamic", "share", "addfriends");

	private final State state;
	private final ShopState shop;
	private Routes routes;
	private final SecureRandom random = new SecureRandom();
	/** Privacy switches by user id (message_push lives in User.isPush). */
	private final Map<String, Map<String, String>> privacy = new HashMap<String, Map<String, String>>();
	/** Users who already had the first-login bonus. */
	private final Set<String> bonusGiven = new HashSet<String>();
	/** Scanned codes as user id + "/" + code. */
	private final Set<String> scanned = new HashSet<String>();
	/** Phones whose SMS code was checked and not yet used by a registration or password change. */
	private final Set<String> verifiedPhones = new HashSet<String>();
	/** Form hashes handed out by the registration parameters, each good for one registration. */
	private final Set<String> formHashes = new HashSet<String>();
	private int uploads;

	public ProfileApi(State state, ShopState shop) {
		this.state = state;
		this.shop = shop;
	}

	public void register(Routes routes) {
		this.routes = routes;
		routes.add("/profile/api/get_ecs_article_updates.php", this::updates);
		routes.add("/profile/api/get_ecs_ad.php", this::ads);
		routes.add("/profile/api/get_ecs_users.php", this::profile);
		routes.add("/r/api/special.php", this::vip);
		routes.add("/smjf.php", this::scan);
		routes.add("/profile/api/get_ecs_login_give_score.php", this::firstLoginBonus);
		routes.add("/profile/api/get_verification_code.php", this::verificationCode);
		routes.add("/profile/api/del_ecs_userall.php", this::logout);
		routes.add("/profile/api/get_ecs_users_parameters.php", this::registerParameters);
		routes.add("/profile/api/add_ecs_usersregister.php", this::registerUser);
		routes.add("/profile/api/edit_ecs_userspassword.php", this::changePassword);
		routes.add("/profile/api/get_ecs_privacy_settings.php", this::getPrivacy);
		routes.add("/profile/api/add_ecs_privacy_settings.php", this::setPrivacy);
		routes.add("/profile/api/edit_ecs_userall.php", this::editProfile);
		routes.add("/r/ajax/upthead.php", this::uploadAvatar);
		routes.add("/profile/api/get_member_daily_tasks.php", this::dailyTasks);
		// api.php also serves the reader (ShopApi) and the community: switch on c, hand the rest on
		Endpoint other = routes.find("/profile/api/api.php");
		routes.add("/profile/api/api.php", request -> {
			if ("do_login".equals(request.param("c"))) {
				return login(request);
			}
			return other == null ? Reply.notFound() : other.handle(request);
		});
	}

	Reply updates(Request request) {
		if (!"1".equals(request.param("type"))) {
			return result("fail", "没有该类型的更新");
		}
		JSONObject update = shop.site.getJSONObject("update");
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("revision", update.getString("revision"));
		row.put("file_url", update.getString("file_url"));
		row.put("description", update.getString("description"));
		Map<String, Object> reply = result("success");
		reply.put("data", list(row));
		return Reply.json(reply);
	}

	// Ads (positions 7 home, 8 library, 9 shop)
	Reply ads(Request request) {
		JSONArray ads = shop.site.getJSONObject("ads").getJSONArray(request.param("position_id"));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("message", "");
		if (ads == null || ads.isEmpty()) {
			reply.put("totalPage", "");
			reply.put("data", "");
		} else {
			reply.put("totalPage", ads.size());
			reply.put("data", ads);
		}
		return Reply.json(reply);
	}

	Reply profile(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			return result("fail", "用户不存在");
		}
		Map<String, Object> reply = result("success");
		reply.put("data", list(userRow(user)));
		return Reply.json(reply);
	}

	// Plain text "yes" while the VIP membership runs
	Reply vip(Request request) {
		User user = state.usersById.get(request.param("uid"));
		boolean vip = user != null && !"0".equals(user.vipType) && !user.vipType.isEmpty()
				&& user.vipValidDate.compareTo(ShopState.today()) >= 0;
		return new Reply(200, "text/plain; charset=UTF-8", (vip ? "yes" : "no").getBytes(StandardCharsets.UTF_8));
	}

	// 30 points once per code and user
	synchronized Reply scan(Request request) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		User user = byLoginName(request.param("name"));
		String code = request.param("code").trim();
		if (user == null) {
			reply.put("status", "1");
		} else if (!shop.site.getJSONArray("scanCodes").contains(code)) {
			reply.put("status", "0");
		} else if (!scanned.add(user.id + "/" + code)) {
			reply.put("status", "2");
		} else {
			synchronized (shop) {
				shop.addPoints(user, 30);
			}
			reply.put("status", "3");
		}
		return Reply.json(reply);
	}

	synchronized Reply login(Request request) {
		if (!"login".equals(request.param("m"))) {
			return status(0, "参数错误");
		}
		String name = request.param("username").trim();
		User user = byLoginName(name);
		if (name.isEmpty() || request.param("password").isEmpty()) {
			return status(0, "请输入用户名和密码");
		}
		if (user == null || !user.pwd.equals(request.param("password"))) {
			return status(0, "用户名或密码错误");
		}
		user.lastLogin = String.valueOf(System.currentTimeMillis() / 1000);
		state.taskDone(user.id, "login");
		Map<String, Object> row = userRow(user);
		row.put("last_login", user.lastLogin);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("msg", "登录成功");
		reply.put("data", list(row));
		return Reply.json(reply);
	}

	// 300 points on the first login, checked against the login's time and the signature
	synchronized Reply firstLoginBonus(Request request) {
		User user = state.usersById.get(request.param("uid"));
		String time = request.param("time");
		if (user == null || !time.equals(user.lastLogin)
				|| !md5(user.id + time + SIGN_SECRET).equalsIgnoreCase(request.param("sign"))) {
			return status(-1, "签名错误");
		}
		if (!bonusGiven.add(user.id)) {
			return status(0, "已领取过首次登录奖励");
		}
		synchronized (shop) {
			shop.addPoints(user, 300);
		}
		return status(1, "首次登录加300积分");
	}

	// act=sendpyzm sends a code to the phone, act=checkyzm checks it
	synchronized Reply verificationCode(Request request) {
		String phone = request.param("loginName").trim();
		if ("sendpyzm".equals(request.param("act"))) {
			if (!phone.matches("^1[3-9]\\d{9}$")) {
				return result("fail", "手机号码不正确");
			}
			state.sendSmsCode(phone, "a");
			return result("success", "验证码已发送");
		}
		if ("checkyzm".equals(request.param("act"))) {
			if (!state.useSmsCode(phone, "a", request.param("checkNumber").trim())) {
				return result("fail", "验证码错误");
			}
			verifiedPhones.add(phone);
			return result("success", "验证成功");
		}
		return result("fail", "参数错误");
	}

	// The app holds no server session, so logging out always succeeds
	Reply logout(Request request) {
		return result("success", "已退出");
	}

	synchronized Reply registerParameters(Request request) {
		String hash = new BigInteger(64, random).toString(16);
		formHashes.add(hash);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("regsubmit", "yes");
		reply.put("formhash", hash);
		reply.put("referer", "");
		reply.put("email", "");
		reply.put("activationauth", "");
		reply.put("hash", "");
		reply.put("handlekey", "register");
		reply.put("formard", "");
		return Reply.json(reply);
	}

	synchronized Reply registerUser(Request request) {
		String phone = request.param("username").trim();
		String password = request.param("password");
		if (!phone.matches("^1[3-9]\\d{9}$")) {
			return result("fail", "手机号码不正确");
		}
		if (state.usersByPhone.containsKey(phone) || byLoginName(phone) != null) {
			return result("fail", "该手机号已注册");
		}
		if (password.length() < 6) {
			return result("fail", "密码至少6位");
		}
		if (!password.equals(request.param("password2"))) {
			return result("fail", "两次密码输入不一致");
		}
		if (!formHashes.contains(request.param("formhash"))) {
			return result("fail", "注册参数已失效，请重试");
		}
		if (!verifiedPhones.contains(phone)) {
			return result("fail", "请先验证手机号");
		}
		formHashes.remove(request.param("formhash"));
		verifiedPhones.remove(phone);
		User user = new User();
		user.id = state.newUserId();
		user.userName = phone;
		user.mobileNo = phone;
		user.nickname = "用户" + phone.substring(phone.length() - 4);
		user.pwd = password;
		state.addUser(user);
		Map<String, Object> reply = result("success");
		reply.put("message", "注册成功");
		reply.put("user_id", user.id);
		return Reply.json(reply);
	}

	// After the phone's SMS code was checked
	synchronized Reply changePassword(Request request) {
		String phone = request.param("phone").trim();
		String password = request.param("new_password");
		User user = state.usersByPhone.get(phone);
		if (user == null) {
			return result("fail", "该手机号未注册");
		}
		if (!verifiedPhones.contains(phone)) {
			return result("fail", "请先验证手机号");
		}
		if (password.length() < 6) {
			return result("fail", "密码至少6位");
		}
		verifiedPhones.remove(phone);
		user.pwd = password;
		return result("success", "修改成功");
	}

	// Each switch "0" (on) or "1" (off)
	synchronized Reply getPrivacy(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			Map<String, Object> reply = result("fail");
			reply.put("message", "用户不存在");
			reply.put("data", "");
			return Reply.json(reply);
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>(privacyOf(user.id));
		row.put("message_push", "1".equals(user.isPush) ? "0" : "1");
		Map<String, Object> reply = result("success");
		reply.put("data", list(row));
		return Reply.json(reply);
	}

	synchronized Reply setPrivacy(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			return result("fail", "用户不存在");
		}
		for (String key : PRIVACY_KEYS) {
			String value = request.param(key);
			if (!"0".equals(value) && !"1".equals(value)) {
				return result("fail", "参数错误");
			}
		}
		Map<String, String> settings = privacyOf(user.id);
		for (String key : PRIVACY_KEYS) {
			settings.put(key, request.param(key));
		}
		user.isPush = "0".equals(request.param("message_push")) ? "1" : "0";
		return result("success", "设置成功");
	}

	// Type 1 basic info, type 2 school, type 3 contact (qq, email)
	synchronized Reply editProfile(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			return result("fail", "用户不存在");
		}
		String type = request.param("type");
		if ("1".equals(type)) {
			String nickname = request.param("nickname").trim();
			String birthday = request.param("birthday").trim();
			String sex = request.param("sex");
			String relationship = request.param("relationship");
			if (nickname.isEmpty()) {
				return result("fail", "昵称不能为空");
			}
			if (!birthday.isEmpty() && !isDate(birthday)) {
				return result("fail", "生日格式不正确");
			}
			if (!"1".equals(sex) && !"2".equals(sex)) {
				return result("fail", "性别不正确");
			}
			if (!Arrays.asList("恋爱", "单身", "保密").contains(relationship)) {
				return result("fail", "情感状态不正确");
			}
			user.nickname = nickname;
			user.birthday = birthday;
			user.sex = sex;
			user.relationship = relationship;
			user.bloodtype = request.param("bloodtype").trim();
			user.hometown = request.param("homeadder").trim();
			user.signature = request.param("signature").trim();
			return result("success", "修改成功");
		}
		if ("2".equals(type)) {
			user.school = request.param("seniormiddle").trim();
			return result("success", "修改成功");
		}
		if ("3".equals(type)) {
			String email = request.param("email").trim();
			if (!email.isEmpty() && !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) {
				return result("fail", "邮箱格式不正确");
			}
			if (request.params.containsKey("qq")) {
				user.qqNo = request.param("qq").trim();
			}
			if (request.params.containsKey("email")) {
				user.email = email;
			}
			return result("success", "修改成功");
		}
		return result("fail", "参数错误");
	}

	// Status 2 and msg = the new avatar's path
	synchronized Reply uploadAvatar(Request request) {
		User user = state.usersById.get(request.param("uid"));
		Request.Upload file = request.files.get("file");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (user == null || file == null || file.data.length == 0) {
			reply.put("status", 1);
			reply.put("msg", "上传失败");
			return Reply.json(reply);
		}
		String path = "data/avatar/" + user.id + "_" + (++uploads) + ".jpg";
		final byte[] data = file.data;
		final String type = file.contentType.startsWith("image/") ? file.contentType : "image/jpeg";
		routes.add("/" + path, r -> Reply.file(type, data));
		user.headImgUrl = path;
		reply.put("status", 2);
		reply.put("msg", path);
		return Reply.json(reply);
	}

	// 1 = done today, 0 = not yet
	synchronized Reply dailyTasks(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			return result("fail", "用户不存在");
		}
		Map<String, String> done = state.tasks.get(user.id);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String task : TASKS) {
			data.put(task, done != null && ShopState.today().equals(done.get(task)) ? 1 : 0);
		}
		Map<String, Object> reply = result("success");
		reply.put("data", data);
		return Reply.json(reply);
	}

	/** The user row of the profile and login answers; every value a string, never null. */
	Map<String, Object> userRow(User user) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("user_id", user.id);
		row.put("email", user.email);
		row.put("user_name", user.userName);
		row.put("password", md5(user.pwd + salt(user)));
		row.put("sex", "1".equals(user.sex) || "2".equals(user.sex) ? user.sex : "0");
		row.put("birthday", user.birthday);
		row.put("user_money", user.userMoney);
		row.put("frozen_money", "0.00");
		row.put("pay_points", user.payPoints);
		row.put("rank_points", user.rankPoints);
		row.put("experience_points", user.experiencePoints);
		ShopState.Address address;
		synchronized (shop) {
			address = shop.addressOf(user.id);
		}
		row.put("address_id", address == null ? "0" : address.id);
		row.put("salt", salt(user));
		row.put("nickname", user.nickname);
		row.put("qq", user.qqNo);
		row.put("signature", user.signature);
		row.put("mobile_phone", user.mobileNo);
		row.put("bloodtype", user.bloodtype);
		row.put("seniormiddle", user.school);
		row.put("homeadder", user.hometown);
		row.put("imgurl", user.headImgUrl.isEmpty() ? DEFAULT_AVATAR : user.headImgUrl);
		row.put("relationship", user.relationship);
		return row;
	}

	/** A user by phone or user name. */
	User byLoginName(String name) {
		User user = state.usersByPhone.get(name);
		if (user != null) {
			return user;
		}
		for (User each : state.usersById.values()) {
			if (each.userName.equals(name)) {
				return each;
			}
		}
		return null;
	}

	private Map<String, String> privacyOf(String userId) {
		Map<String, String> settings = privacy.get(userId);
		if (settings == null) {
			settings = new LinkedHashMap<String, String>();
			for (String key : PRIVACY_KEYS) {
				settings.put(key, "0");
			}
			privacy.put(userId, settings);
		}
		return settings;
	}

	private static String salt(User user) {
		return md5("salt" + user.id).substring(0, 6);
	}

	private static boolean isDate(String text) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			format.parse(text);
			return text.matches("\\d{4}-\\d{2}-\\d{2}");
		} catch (ParseException e) {
			return false;
		}
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Object> list(Object item) {
		List<Object> list = new ArrayList<Object>();
		list.add(item);
		return list;
	}

	/** {"result": value} */
	static Map<String, Object> result(String value) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", value);
		return reply;
	}

	/** {"result": value, "message": message} as a reply. */
	static Reply result(String value, String message) {
		Map<String, Object> reply = result(value);
		reply.put("message", message);
		return Reply.json(reply);
	}

	/** {"status": status, "msg": message} */
	static Reply status(int status, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", status);
		reply.put("msg", message);
		return Reply.json(reply);
	}
}
