package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Family A's community (/profile/api/…): the feed of posts and shares of a user and their friends,
 * likes, comments, uploaded images, albums and photos, friend requests, member search, reports and
 * reviews of bought goods (kept with the goods' comments, which the goods page shows). Scalars are
 * sent as strings, empty lists as "data":"" where the app checks for that.
 */
public class CommunityApi {
	/** Host put into the full URLs of uploaded post images; requests reach this server through the proxy. */
	static final String HOST = "http://www.shequ-service.example";

	private final State state;
	private final ShopState shop;
	private final Routes routes;
	private final AtomicInteger lastId = new AtomicInteger(100);
	/** Feed entries, newest last; a post's own entry is also the post (icon ecs_home_dynamic). */
	private final List<Map<String, Object>> feed = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> albums = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> photos = new CopyOnWriteArrayList<Map<String, Object>>();
	/** Pending friend requests as "from/to". */
	private final Set<String> requests = Collections.synchronizedSet(new HashSet<String>());
	/** Friendships as "a/b" with a < b. */
	private final Set<String> friends = Collections.synchronizedSet(new HashSet<String>());
	public final List<Map<String, Object>> reports = new CopyOnWriteArrayList<Map<String, Object>>();

	public CommunityApi(State state, ShopState shop, Routes routes) {
		this.state = state;
		this.shop = shop;
		this.routes = routes;
		User li = state.usersById.get("1");
		User mi = state.usersById.get("2");
		if (li != null && mi != null) {
			makeFriends(li.id, mi.id);
			Map<String, Object> album = newAlbum(mi, "旅行");
			Map<String, Object> photo = newPhoto(mi, album, "images/photo1.png");
			photo.put("dateline", "1700000000");
			Map<String, Object> post = newPost(mi, "今天读完了一本好书#001#", HOST + "/profile/images/photo1.png##", "1");
			post.put("dateline", "1700000000");
		}
	}

	public void register() {
		routes.add("/profile/api/get_ecs_home_feed.php", this::feed);
		routes.add("/profile/api/add_ecs_home_zan.php", this::zan);
		routes.add("/profile/api/add_ecs_home_comment.php", this::comment);
		routes.add("/profile/api/add_ecs_home_feed.php", this::share);
		routes.add("/profile/api/add_swfuploadpicweb.php", this::upload);
		routes.add("/profile/api/add_ecs_home_dynamic.php", this::publish);
		routes.add("/profile/api/get_ecs_home_album.php", this::albums);
		routes.add("/profile/api/add_ecs_home_album.php", this::addAlbum);
		routes.add("/profile/api/get_ecs_home_pic.php", this::photos);
		routes.add("/profile/api/get_ecs_home_friend_request.php", this::friendRequests);
		routes.add("/profile/api/get_ecs_home_friend.php", this::friendList);
		routes.add("/profile/api/get_ecs_common_member.php", this::members);
		routes.add("/profile/api/add_ecs_home_friend.php", this::addFriend);
		routes.add("/profile/api/add_ecs_comment.php", this::review);
		// api.php also serves the login (ProfileApi): switch on c, hand the rest on
		Endpoint other = routes.find("/profile/api/api.php");
		routes.add("/profile/api/api.php", request -> {
			if ("do_img".equals(request.param("c"))) {
				return deletePhoto(request);
			}
			if ("do_report".equals(request.param("c"))) {
				return report(request);
			}
			return other == null ? Reply.notFound() : other.handle(request);
		});
	}

	// ---- feed, posts, shares ----

	Reply feed(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null) {
			return result("fail");
		}
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> entry : feed) {
			String owner = (String) entry.get("user_id");
			if (owner.equals(user.id) || areFriends(owner, user.id)) {
				mine.add(0, entry);
			}
		}
		return page(mine, request, "10");
	}

	Reply publish(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		if (user == null || (request.param("message").trim().isEmpty() && request.param("morepicweb").isEmpty())) {
			return result("fail");
		}
		newPost(user, request.param("message"), request.param("morepicweb"), request.param("picnum"));
		state.taskDone(user.id, "dynamicrelease");
		return result("success");
	}

	Reply share(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		Map<String, Object> original = find(request.param("icon"), request.param("idtype"), request.param("id"));
		if (user == null || original == null) {
			return result("fail");
		}
		Map<String, Object> entry = entry(user);
		entry.put("catid", request.param("catid"));
		entry.put("icon", request.param("icon"));
		entry.put("idtype", request.param("idtype"));
		entry.put("id", request.param("id"));
		entry.put("yicon", request.param("icon"));
		entry.put("yidtype", request.param("idtype"));
		entry.put("yid", request.param("id"));
		entry.put("fuser_id", request.param("fuser_id"));
		entry.put("fusername", request.param("fusername"));
		User from = state.usersById.get(request.param("fuser_id"));
		entry.put("fnickname", from == null ? "" : from.nickname);
		entry.put("depict", request.param("depict"));
		entry.put("body_data", value(original, "body_data", ""));
		entry.put("morepic", "picid".equals(request.param("idtype"))
				? HOST + "/profile/" + original.get("filepath") + "##" : value(original, "morepic", ""));
		entry.put("picnum", "picid".equals(request.param("idtype")) ? "1" : value(original, "picnum", "0"));
		feed.add(entry);
		state.taskDone(user.id, "share");
		return result("success");
	}

	Reply zan(Request request) {
		Map<String, Object> item = find(request.param("icon"), request.param("field"), request.param("infoid"));
		if (item == null) {
			return result("fail");
		}
		int count = Integer.parseInt((String) item.get("zannum"));
		count = "1".equals(request.param("type")) ? count + 1 : Math.max(0, count - 1);
		item.put("zannum", String.valueOf(count));
		return result("success");
	}

	Reply comment(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		Map<String, Object> item = find(request.param("icon"), request.param("idtype"), request.param("id"));
		if (user == null || item == null || request.param("message").trim().isEmpty()) {
			return result("fail");
		}
		Map<String, Object> comment = new LinkedHashMap<String, Object>();
		comment.put("nickname", user.nickname);
		comment.put("message", request.param("message"));
		comment.put("dateline", now());
		comment.put("imgurl", user.headImgUrl);
		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) item.get("pinglun");
		list.add(comment);
		item.put("pinglunnum", String.valueOf(list.size()));
		state.taskDone(user.id, "responseofdynamic");
		return result("success");
	}

	/** Likes and comments address an item by icon/field: a feed entry by feedid, a post by its id, a photo by picid. */
	private Map<String, Object> find(String icon, String field, String id) {
		if ("picid".equals(field) || "ecs_home_pic".equals(icon)) {
			return byKey(photos, "picid", id);
		}
		if ("feedid".equals(field) || "ecs_home_feed".equals(icon)) {
			return byKey(feed, "feedid", id);
		}
		for (Map<String, Object> entry : feed) {
			if ("ecs_home_dynamic".equals(entry.get("icon")) && id.equals(entry.get("id")) && "".equals(entry.get("fuser_id"))) {
				return entry;
			}
		}
		return null;
	}

	private Map<String, Object> newPost(User user, String message, String morepic, String picnum) {
		Map<String, Object> entry = entry(user);
		String id = entry.get("feedid").toString();
		entry.put("catid", "1");
		entry.put("icon", "ecs_home_dynamic");
		entry.put("idtype", "albumid");
		entry.put("id", id);
		entry.put("yicon", "ecs_home_dynamic");
		entry.put("yidtype", "albumid");
		entry.put("yid", id);
		entry.put("body_data", message);
		entry.put("morepic", morepic);
		entry.put("picnum", picnum.isEmpty() ? "0" : picnum);
		feed.add(entry);
		return entry;
	}

	private Map<String, Object> entry(User user) {
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("feedid", String.valueOf(lastId.incrementAndGet()));
		entry.put("user_id", user.id);
		entry.put("username", user.userName);
		entry.put("user_name", user.userName);
		entry.put("nickname", user.nickname);
		entry.put("imgurl", user.headImgUrl);
		entry.put("schoolname", user.school);
		entry.put("dateline", now());
		entry.put("zannum", "0");
		entry.put("pinglunnum", "0");
		entry.put("pinglun", new CopyOnWriteArrayList<Object>());
		entry.put("fuser_id", "");
		entry.put("fusername", "");
		entry.put("fnickname", "");
		entry.put("depict", "");
		return entry;
	}

	// ---- uploads, albums, photos ----

	Reply upload(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		Request.Upload file = request.files.get("userfile");
		if (file == null && !request.files.isEmpty()) {
			file = request.files.values().iterator().next();
		}
		if (user == null || file == null || file.data.length == 0) {
			return result("fail");
		}
		String path = "attachment/" + lastId.incrementAndGet() + ".jpg";
		byte[] data = file.data;
		String type = file.contentType == null || file.contentType.isEmpty() ? "image/jpeg" : file.contentType;
		routes.add("/profile/" + path, r -> Reply.file(type, data));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if ("0".equals(request.param("catid"))) {
			Map<String, Object> album = byKey(albums, "albumid", request.param("albumid"));
			if (album == null || !user.id.equals(album.get("user_id"))) {
				return result("fail");
			}
			newPhoto(user, album, path);
		}
		reply.put("result", "success");
		reply.put("morepic", HOST + "/profile/" + path + "##");
		return Reply.json(reply);
	}

	Reply albums(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> album : albums) {
			if (request.param("user_id").equals(album.get("user_id"))) {
				list.add(album);
			}
		}
		return page(list, null, "");
	}

	Reply addAlbum(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		String name = request.param("albumname").trim();
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (user == null || name.isEmpty()) {
			reply.put("result", "fail");
			reply.put("message", "相册名称不能为空");
			return Reply.json(reply);
		}
		for (Map<String, Object> album : albums) {
			if (user.id.equals(album.get("user_id")) && name.equals(album.get("albumname"))) {
				reply.put("result", "fail");
				reply.put("message", "相册已存在");
				return Reply.json(reply);
			}
		}
		Map<String, Object> album = newAlbum(user, name);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("albumid", album.get("albumid"));
		data.put("albumname", name);
		reply.put("result", "success");
		reply.put("data", data);
		return Reply.json(reply);
	}

	Reply photos(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> photo : photos) {
			if (request.param("albumid").equals(photo.get("albumid")) && request.param("user_id").equals(photo.get("user_id"))) {
				list.add(photo);
			}
		}
		return page(list, request, "10000");
	}

	Reply deletePhoto(Request request) {
		Map<String, Object> photo = byKey(photos, "picid", request.param("picid"));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (photo == null || !request.param("user_id").equals(photo.get("user_id"))) {
			reply.put("status", "0");
			return Reply.json(reply);
		}
		photos.remove(photo);
		Map<String, Object> album = byKey(albums, "albumid", (String) photo.get("albumid"));
		if (album != null) {
			int left = 0;
			String cover = "";
			for (Map<String, Object> p : photos) {
				if (album.get("albumid").equals(p.get("albumid"))) {
					left++;
					cover = "profile/" + p.get("filepath");
				}
			}
			album.put("picnum", String.valueOf(left));
			album.put("pic", cover);
		}
		reply.put("status", "1");
		return Reply.json(reply);
	}

	Reply report(Request request) {
		if (byKey(photos, "picid", request.param("picid")) == null || state.usersById.get(request.param("user_id")) == null) {
			return result("fail");
		}
		reports.add(new LinkedHashMap<String, Object>(request.params));
		return result("success");
	}

	private Map<String, Object> newAlbum(User user, String name) {
		Map<String, Object> album = new LinkedHashMap<String, Object>();
		album.put("albumid", String.valueOf(lastId.incrementAndGet()));
		album.put("albumname", name);
		album.put("pic", "");
		album.put("picnum", "0");
		album.put("user_id", user.id);
		albums.add(album);
		return album;
	}

	private Map<String, Object> newPhoto(User user, Map<String, Object> album, String path) {
		Map<String, Object> photo = entry(user);
		photo.remove("feedid");
		photo.put("picid", String.valueOf(lastId.incrementAndGet()));
		photo.put("albumid", album.get("albumid"));
		photo.put("filepath", path);
		photos.add(photo);
		album.put("picnum", String.valueOf(Integer.parseInt((String) album.get("picnum")) + 1));
		album.put("pic", "profile/" + path);
		return photo;
	}

	// ---- friends ----

	Reply friendRequests(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String pair : new ArrayList<String>(requests)) {
			String[] ids = pair.split("/");
			if (ids[1].equals(request.param("user_id")) && state.usersById.containsKey(ids[0])) {
				list.add(member(state.usersById.get(ids[0]), ids[1]));
			}
		}
		return page(list, request, "10");
	}

	Reply friendList(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (User other : state.usersById.values()) {
			if (areFriends(other.id, request.param("user_id"))) {
				list.add(member(other, request.param("user_id")));
			}
		}
		return page(list, request, "10");
	}

	Reply members(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (User other : state.usersById.values()) {
			if (other.id.equals(request.param("user_id")) || !matches(other, request)) {
				continue;
			}
			list.add(member(other, request.param("user_id")));
		}
		return page(list, request, "10");
	}

	private boolean matches(User user, Request request) {
		String name = blank(request.param("searchusername"));
		String school = blank(request.param("searchshool"));
		if (!name.isEmpty() && !user.nickname.contains(name) && !user.userName.contains(name)) {
			return false;
		}
		if (!school.isEmpty() && !user.school.contains(school)) {
			return false;
		}
		String sex = blank(request.param("searchsex"));
		if ("1".equals(sex) != "1".equals(user.sex) && !sex.isEmpty()) {
			return false;
		}
		String band = blank(request.param("searchyear"));
		int age = age(user.birthday);
		// the form always sends a band (12-16, 17-22, 23+); a member who gave no birthday is in every band
		if (!band.isEmpty() && age >= 0) {
			int wanted = age < 17 ? 1 : age < 23 ? 2 : 3;
			return band.equals(String.valueOf(wanted));
		}
		return true;
	}

	Reply addFriend(Request request) {
		String me = request.param("user_id");
		String other = request.param("fuser_id");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		if (!state.usersById.containsKey(me) || !state.usersById.containsKey(other)) {
			reply.put("result", "fail");
			return Reply.json(reply);
		}
		String mutual;
		if (me.equals(other)) {
			mutual = "-2";
		} else if (areFriends(me, other)) {
			mutual = "-3";
		} else if (requests.remove(other + "/" + me)) {
			makeFriends(me, other);
			state.taskDone(me, "addfriends");
			mutual = "2";
		} else if (requests.contains(me + "/" + other)) {
			mutual = "-1";
		} else {
			requests.add(me + "/" + other);
			state.taskDone(me, "addfriends");
			mutual = "1";
		}
		reply.put("result", "success");
		reply.put("is_mutual", mutual);
		return Reply.json(reply);
	}

	private Map<String, Object> member(User user, String viewer) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("user_id", user.id);
		m.put("fuser_id", user.id);
		m.put("fusername", user.userName);
		m.put("nickname", user.nickname);
		m.put("imgurl", user.headImgUrl);
		int age = age(user.birthday);
		m.put("age", age < 0 ? "" : String.valueOf(age));
		m.put("rank_name", rankName(user.rankPoints));
		m.put("birthday", user.birthday);
		m.put("homeadder", user.hometown);
		m.put("seniormiddle", user.school);
		m.put("qq", user.qqNo);
		m.put("mobile_phone", areFriends(user.id, viewer) ? user.mobileNo : "");
		return m;
	}

	private void makeFriends(String a, String b) {
		friends.add(a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a);
	}

	private boolean areFriends(String a, String b) {
		return friends.contains(a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a);
	}

	// ---- reviews of bought goods ----

	Reply review(Request request) {
		User user = state.usersById.get(request.param("user_id"));
		JSONObject goods = shop.goods.get(request.param("id"));
		if (user == null || goods == null || request.param("message").trim().isEmpty()) {
			return result("fail");
		}
		Map<String, Object> review = new LinkedHashMap<String, Object>();
		review.put("user_name", user.nickname);
		review.put("content", request.param("message"));
		review.put("add_time", ShopState.now());
		synchronized (shop) {
			goods.getJSONArray("comments").add(review);
		}
		return result("success");
	}

	// ---- helpers ----

	/** A page of a list: result/error, totalPage = the row count, data = the rows or "". */
	private static Reply page(List<Map<String, Object>> rows, Request request, String defaultSize) {
		int size = parse(request == null ? "" : request.param("pageSize"), parse(defaultSize, rows.size()));
		int page = Math.max(1, parse(request == null ? "" : request.param("currentPage"), 1));
		int from = Math.min(rows.size(), (page - 1) * Math.max(size, 1));
		List<Map<String, Object>> slice = new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + Math.max(size, 1))));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", "success");
		reply.put("error", "0");
		reply.put("totalPage", String.valueOf(rows.size()));
		reply.put("data", slice.isEmpty() ? "" : slice);
		return Reply.json(reply);
	}

	private static Reply result(String result) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", result);
		return Reply.json(reply);
	}

	private static Map<String, Object> byKey(List<Map<String, Object>> list, String key, String value) {
		for (Map<String, Object> item : list) {
			if (value.equals(item.get(key))) {
				return item;
			}
		}
		return null;
	}

	private static String value(Map<String, Object> map, String key, String otherwise) {
		Object v = map.get(key);
		return v == null ? otherwise : v.toString();
	}

	private static int parse(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Unset form fields arrive as "" or, from string concatenation, "null". */
	private static String blank(String text) {
		return "null".equals(text) ? "" : text.trim();
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** Age in whole years from yyyy-MM-dd, or -1. */
	static int age(String birthday) {
		if (birthday == null || birthday.length() < 4) {
			return -1;
		}
		try {
			return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String rankName(String points) {
		int p = parse(points, 0);
		return "LV" + (p < 30 ? 1 : p < 80 ? 2 : p < 200 ? 3 : p < 400 ? 4 : p < 800 ? 5 : p < 1600 ? 6 : 7);
	}
}
