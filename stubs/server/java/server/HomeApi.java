package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Family B's library home (b-home.json): banners, the kinds of each category, the book channels,
 * sections and lists over MallApi's books (its magazines come from b-home.json too), the news feed
 * and the videos with their likes, views and news-category subscriptions. Comments on news and
 * videos go through MallApi's comment paths.
 */
public class HomeApi extends ProductApi {
	/** Where the home's pictures, pages and videos are served (any host reaches this server). */
	static final String HOST = "http://books.example:8080/";

	private final MallApi mall;
	private final JSONObject data;
	private final Map<String, JSONObject> news = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> videos = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> newsKinds = new LinkedHashMap<String, String>();
	/** userId + "/" + prodId of a liked news item or video. */
	private final Set<String> likes = new HashSet<String>();
	/** userId + "/" + news kind id. */
	private final Set<String> subscriptions = new HashSet<String>();
	/** Views by video id. */
	private final Map<String, Integer> clicks = new HashMap<String, Integer>();

	public HomeApi(State state, MallApi mall) throws IOException {
		super(state);
		this.mall = mall;
		data = JSON.parseObject(State.readData("b-home.json"));
		for (Object o : data.getJSONArray("newsKinds")) {
			JSONObject kind = (JSONObject) o;
			newsKinds.put(kind.getString("id"), kind.getString("name"));
		}
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray("news")) {
			items.add((JSONObject) o);
		}
		Collections.sort(items, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return b.getString("addTime").compareTo(a.getString("addTime"));
			}
		});
		for (JSONObject item : items) {
			news.put(item.getString("id"), item);
		}
		for (Object o : data.getJSONArray("videos")) {
			JSONObject video = (JSONObject) o;
			videos.put(video.getString("id"), video);
			clicks.put(video.getString("id"), video.getIntValue("clickCount"));
		}
		for (String likeList : new String[] {"newsLikes", "videoLikes"}) {
			JSONObject byProd = data.getJSONObject(likeList);
			for (String prodId : byProd.keySet()) {
				for (Object userId : byProd.getJSONArray(prodId)) {
					likes.add(userId + "/" + prodId);
				}
			}
		}
		mall.otherProducts.addAll(news.keySet());
		mall.otherProducts.addAll(videos.keySet());
	}

	public void register(Routes routes) {
		add(routes, "/mlwh-app/sysad/sysAdList.do", this::adList);
		add(routes, "/mlwh-app/library/libraryProdTypeList.do", this::kindList);
		add(routes, "/mlwh-app/library/productionList.do", this::sections);
		add(routes, "/mlwh-app/library/magazinList.do", r -> channel("2"));
		add(routes, "/mlwh-app/library/cartoonList.do", r -> channel("3"));
		add(routes, "/mlwh-app/library/originalList.do", r -> channel("4"));
		add(routes, "/mlwh-app/library/productionListByCatProd.do", this::byKind);
		add(routes, "/mlwh-app/library/productionListForMore.do", this::sectionMore);
		add(routes, "/mlwh-app/library/prodVipListByCat.do", this::vipList);
		add(routes, "/mlwh-app/library/prodListByPrice.do", this::byPrice);
		add(routes, "/mlwh-app/library/quwenList.do", this::newsList);
		add(routes, "/mlwh-app/library/quwenInfo.do", this::newsInfo);
		add(routes, "/mlwh-app/library/praiseToProduction.do", this::praise);
		add(routes, "/mlwh-app/userInfo/collectProd5.do", r -> subscribe(r, true));
		add(routes, "/mlwh-app/userInfo/deleteCollectProd5.do", r -> subscribe(r, false));
		add(routes, "/mlwh-app/library/videoList.do", this::videoList);
		add(routes, "/mlwh-app/library/videoInfo.do", this::videoInfo);
		add(routes, "/mlwh-app/share/fenxiang.do", this::sharePage);
	}

	private void add(Routes routes, String path, Endpoint endpoint) {
		routes.add(path, request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		});
	}

	// ---- helpers ----

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (Object o : array) {
			list.add(String.valueOf(o));
		}
		return list;
	}

	// ---- banners and kinds ----

	/** pid (where the banner shows), size: [{id, imgUrl, link}]. */
	Reply adList(Request request) {
		int size = Math.max(0, toInt(request.param("size"), 100));
		List<Object> rows = new ArrayList<Object>();
		for (Object o : data.getJSONArray("ads")) {
			JSONObject ad = (JSONObject) o;
			if (ad.getString("pid").equals(request.param("pid")) && rows.size() < size) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", ad.getString("id"));
				row.put("imgUrl", HOST + ad.getString("imgUrl"));
				row.put("link", HOST + ad.getString("link"));
				rows.add(row);
			}
		}
		return Reply.ok(rows);
	}

	private List<JSONObject> kinds(String catId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray("kinds")) {
			JSONObject kind = (JSONObject) o;
			if (kind.getString("catId").equals(catId)) {
				list.add(kind);
			}
		}
		return list;
	}

	/** id (category 1 books, 2 magazines, 3 comics, 4 originals): [{id, name, headImgUrl}]. */
	Reply kindList(Request request) {
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject kind : kinds(request.param("id"))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", kind.getString("id"));
			row.put("name", kind.getString("name"));
			row.put("headImgUrl", HOST + kind.getString("headImgUrl"));
			rows.add(row);
		}
		return Reply.ok(rows);
	}

	// ---- books ----

	private Map<String, Object> bookRow(JSONObject book) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", book.getString("id"));
		row.put("name", book.getString("name"));
		row.put("headImgUrl", MallApi.HOST + book.getString("headImgUrl"));
		row.put("isVip", data.getJSONArray("vipBooks").contains(book.getString("id")) ? "1" : "0");
		row.put("price", book.getString("price"));
		row.put("depict", book.getString("depict"));
		row.put("authorName", book.getString("authorName"));
		return row;
	}

	private List<Object> bookRows(List<String> ids) {
		List<Object> rows = new ArrayList<Object>();
		for (String id : ids) {
			JSONObject book = mall.books().get(id);
			if (book != null) {
				rows.add(bookRow(book));
			}
		}
		return rows;
	}

	/** The books of a category (and kind, when given), in the library's order. */
	private List<String> booksOf(String catId, String typeId) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject book : mall.books().values()) {
			if (book.getString("catId").equals(catId) && (typeId.isEmpty() || book.getString("prodTypeId").equals(typeId))) {
				ids.add(book.getString("id"));
			}
		}
		return ids;
	}

	private static Reply groups(List<Map<String, Object>> groups) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("list", groups);
		return Reply.ok(result);
	}

	private static Map<String, Object> group(String subject, List<Object> books) {
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		group.put("subject", subject);
		group.put("booklist", books);
		return group;
	}

	/** The book channel's sections: {list:[{subject, booklist}]}. */
	Reply sections(Request request) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Object o : data.getJSONArray("sections")) {
			JSONObject section = (JSONObject) o;
			list.add(group(section.getString("subject"), bookRows(strings(section.getJSONArray("books")))));
		}
		return groups(list);
	}

	/** A channel (magazines, comics, originals): one group per kind of the category, in kind order. */
	Reply channel(String catId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JSONObject kind : kinds(catId)) {
			list.add(group(kind.getString("name"), bookRows(booksOf(catId, kind.getString("id")))));
		}
		return groups(list);
	}

	/** curPage, prodCatId, prodTypeId: the books of a kind. */
	Reply byKind(Request request) {
		return feed(bookRows(booksOf(request.param("prodCatId"), request.param("prodTypeId"))), request);
	}

	/** curPage, type: every book of a section ("more"). */
	Reply sectionMore(Request request) {
		for (Object o : data.getJSONArray("sections")) {
			JSONObject section = (JSONObject) o;
			if (section.getString("type").equals(request.param("type"))) {
				return feed(bookRows(strings(section.getJSONArray("books"))), request);
			}
		}
		return Reply.fail("栏目不存在");
	}

	/** curPage, prodCatId: the VIP titles of a category. */
	Reply vipList(Request request) {
		List<String> ids = booksOf(request.param("prodCatId"), "");
		ids.retainAll(strings(data.getJSONArray("vipBooks")));
		return feed(bookRows(ids), request);
	}

	/** curPage: every book, the cheapest (free) first. */
	Reply byPrice(Request request) {
		List<JSONObject> books = new ArrayList<JSONObject>(mall.books().values());
		Collections.sort(books, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(toInt(a.getString("price"), 0), toInt(b.getString("price"), 0));
			}
		});
		List<String> ids = new ArrayList<String>();
		for (JSONObject book : books) {
			ids.add(book.getString("id"));
		}
		return feed(bookRows(ids), request);
	}

	// ---- news ----

	/** The news kinds, the news (newest first) and the subscriptions ("userId/kindId") that WodeApi lists. */
	Map<String, String> newsKinds() {
		return newsKinds;
	}

	Map<String, JSONObject> news() {
		return news;
	}

	Set<String> subscriptions() {
		return subscriptions;
	}

	private String image(JSONObject item, int i) {
		JSONArray images = item.getJSONArray("images");
		return i < images.size() ? HOST + images.getString(i) : "";
	}

	/** curPage (userId when logged in): the news, newest first. */
	Reply newsList(Request request) {
		List<Object> rows = new ArrayList<Object>();
		int sort = 0;
		for (JSONObject item : news.values()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", item.getString("id"));
			row.put("name", item.getString("name"));
			row.put("sort", String.valueOf(++sort));
			row.put("updateTime", item.getString("addTime"));
			row.put("addTime", item.getString("addTime"));
			row.put("headImgUrl", image(item, 0));
			row.put("headImgUrl1", image(item, 1));
			row.put("headImgUrl2", image(item, 2));
			row.put("commentCount", String.valueOf(mall.commentCount(item.getString("id"))));
			row.put("prodTypeName", newsKinds.get(item.getString("kindId")));
			rows.add(row);
		}
		return feed(rows, request);
	}

	/** id, userId: the article as this user sees it, with its first comments. */
	Reply newsInfo(Request request) {
		JSONObject item = news.get(request.param("id"));
		if (item == null) {
			return Reply.fail("资讯不存在");
		}
		User viewer = user(request);
		String id = item.getString("id");
		String kindId = item.getString("kindId");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", item.getString("name"));
		info.put("content", item.getString("content"));
		info.put("addTime", item.getString("addTime"));
		info.put("zanCount", String.valueOf(likeCount(likes, id)));
		info.put("isZan", liked(likes, viewer, id));
		info.put("commentCount", String.valueOf(mall.commentCount(id)));
		info.put("prodTypeName", newsKinds.get(kindId));
		info.put("prodTypeId", kindId);
		info.put("collectStatus", viewer != null && subscriptions.contains(viewer.id + "/" + kindId) ? "1" : "0");
		info.put("headImgUrl", image(item, 0));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodInfo", info);
		result.put("comment", mall.firstComments(id, viewer));
		return Reply.ok(result);
	}

	/** prodId (a news item or video), userId, mark "1" like / "0" unlike: data.praiseCount. */
	Reply praise(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		String prodId = request.param("prodId");
		if (!news.containsKey(prodId) && !videos.containsKey(prodId)) {
			return Reply.fail("作品不存在");
		}
		return praise(likes, user, prodId, request);
	}

	/** prodTypeId (a news kind), userId: subscribe (add) or unsubscribe. */
	Reply subscribe(Request request, boolean add) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!newsKinds.containsKey(request.param("prodTypeId"))) {
			return Reply.fail("分类不存在");
		}
		String key = user.id + "/" + request.param("prodTypeId");
		if (add ? !subscriptions.add(key) : !subscriptions.remove(key)) {
			return Reply.fail(add ? "您已订阅过该分类" : "您还没有订阅该分类");
		}
		return Reply.ok();
	}

	// ---- videos ----

	/** curPage, userId, prodTypeId (all kinds when empty): the videos, newest first. */
	Reply videoList(Request request) {
		User viewer = user(request);
		String kindId = request.param("prodTypeId");
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject video : videos.values()) {
			if (!kindId.isEmpty() && !kindId.equals(video.getString("kindId"))) {
				continue;
			}
			String id = video.getString("id");
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", id);
			row.put("name", video.getString("name"));
			row.put("zan", liked(likes, viewer, id));
			row.put("headImgUrl", HOST + video.getString("headImgUrl"));
			row.put("zanCount", String.valueOf(likeCount(likes, id)));
			row.put("addTime", video.getString("addTime"));
			row.put("clickCount", String.valueOf(clicks.get(id)));
			row.put("commentCount", String.valueOf(mall.commentCount(id)));
			rows.add(row);
		}
		return feed(rows, request);
	}

	/** id, userId: the video to play (headImgUrl1 is its file); counts a view. */
	Reply videoInfo(Request request) {
		JSONObject video = videos.get(request.param("id"));
		if (video == null) {
			return Reply.fail("视频不存在");
		}
		User viewer = user(request);
		String id = video.getString("id");
		clicks.put(id, clicks.get(id) + 1);
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", video.getString("name"));
		info.put("headImgUrl", HOST + video.getString("headImgUrl"));
		info.put("headImgUrl1", HOST + video.getString("video"));
		info.put("isZan", liked(likes, viewer, id));
		info.put("zanCount", String.valueOf(likeCount(likes, id)));
		info.put("commentCount", String.valueOf(mall.commentCount(id)));
		info.put("addTime", video.getString("addTime"));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodInfo", info);
		return Reply.ok(result);
	}

	// ---- shared links ----

	/** func (book, quwen, quwenlei, video, tiezi), id: the shared page, whose link opens the app at that item. */
	Reply sharePage(Request request) {
		String func = request.param("func");
		String id = request.param("id");
		if (!func.matches("book|quwen|quwenlei|video|tiezi") || !id.matches("\\d+")) {
			return Reply.notFound();
		}
		String html = "<html><head><meta charset=\"UTF-8\"></head><body><a href=\"meiliwenhua://goto/" + func + "/" + id
				+ "\">在美丽文化中打开</a></body></html>";
		return Reply.file("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
