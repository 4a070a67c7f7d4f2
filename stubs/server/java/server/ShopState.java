package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Family A's shop and library data, shared by {@link ProfileApi}, {@link ShopApi} and {@link CommunityApi}
 * (goods reviews): the seeded catalogue (a-library.json, a-shop.json, a-site.json) and what users do
 * with it (carts, orders, addresses, favourites, unlocked chapters, bookmarks). Callers lock on this object.
 */
public class ShopState {
	final State state;
	final JSONObject shop;
	final JSONObject site;
	/** Library categories: the four tops (15 图书, 16 原创, 17 漫画, 18 杂志) and their sub-categories. */
	final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
	final Map<String, Book> books = new LinkedHashMap<String, Book>();
	final Map<String, Chapter> chapters = new HashMap<String, Chapter>();
	final Map<String, JSONObject> goods = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> pointsGoods = new LinkedHashMap<String, JSONObject>();
	final Map<String, JSONObject> regions = new LinkedHashMap<String, JSONObject>();

	/** Shipping addresses by address id; a user's current one is addressOf(uid). */
	final Map<String, Address> addresses = new LinkedHashMap<String, Address>();
	/** Chapters a user has paid points for: uid → article ids. */
	final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();
	final List<Favourite> favourites = new ArrayList<Favourite>();
	final List<CartRow> cart = new ArrayList<CartRow>();
	final List<CartRow> giftCart = new ArrayList<CartRow>();
	final Map<String, Checkout> checkouts = new HashMap<String, Checkout>();
	final List<Order> orders = new ArrayList<Order>();
	/** Bookmarks as uid + "/" + article id, in the order they were added. */
	final List<String> bookmarks = new ArrayList<String>();
	private final AtomicInteger lastId = new AtomicInteger(0);

	public ShopState(State state) throws IOException {
		this.state = state;
		JSONObject library = JSON.parseObject(State.readData("a-library.json"));
		shop = JSON.parseObject(State.readData("a-shop.json"));
		site = JSON.parseObject(State.readData("a-site.json"));
		for (Object o : library.getJSONArray("categories")) {
			JSONObject category = (JSONObject) o;
			categories.put(category.getString("cat_id"), category);
		}
		for (Object o : library.getJSONArray("books")) {
			JSONObject item = (JSONObject) o;
			Book book = new Book();
			book.id = item.getString("id");
			book.name = item.getString("name");
			book.author = item.getString("author");
			book.catId = item.getString("cat_id");
			book.pid = categories.get(book.catId).getString("parent_id");
			book.typename = categories.get(book.catId).getString("cat_name");
			book.publishTime = item.getString("publishTime");
			book.hot = item.getIntValue("hot");
			book.apple = item.getIntValue("apple");
			book.bear = item.getIntValue("bear");
			book.crown = item.getIntValue("crown");
			book.note = item.getString("note");
			book.image = item.getString("image");
			JSONArray list = item.getJSONArray("chapters");
			for (int i = 0; i < list.size(); i++) {
				JSONObject c = list.getJSONObject(i);
				Chapter chapter = new Chapter();
				chapter.articleId = c.getString("article_id");
				chapter.book = book;
				chapter.number = i + 1;
				chapter.title = c.getString("title");
				chapter.fee = c.getIntValue("fee");
				chapter.content = c.getString("content");
				book.chapters.add(chapter);
				chapters.put(chapter.articleId, chapter);
			}
			books.put(book.id, book);
		}
		for (Object o : shop.getJSONArray("goods")) {
			JSONObject item = (JSONObject) o;
			goods.put(item.getString("goods_id"), item);
		}
		for (Object o : shop.getJSONArray("pointsGoods")) {
			JSONObject item = (JSONObject) o;
			pointsGoods.put(item.getString("id"), item);
		}
		for (Object o : site.getJSONArray("regions")) {
			JSONObject item = (JSONObject) o;
			regions.put(item.getString("region_id"), item);
		}
	}

	String newId() {
		return String.valueOf(lastId.incrementAndGet());
	}

	User user(String id) {
		return id == null ? null : state.usersById.get(id);
	}

	/** Takes the points from the user's pay points; false (nothing taken) when they have too few. */
	boolean spendPoints(User user, int points) {
		int have = toInt(user.payPoints, 0);
		if (points < 0 || have < points) {
			return false;
		}
		user.payPoints = String.valueOf(have - points);
		return true;
	}

	void addPoints(User user, int points) {
		user.payPoints = String.valueOf(toInt(user.payPoints, 0) + points);
	}

	Address addressOf(String uid) {
		for (Address address : addresses.values()) {
			if (address.uid.equals(uid)) {
				return address;
			}
		}
		return null;
	}

	String regionName(String id) {
		JSONObject region = regions.get(id);
		return region == null ? "" : region.getString("region_name");
	}

	boolean isUnlocked(String uid, Chapter chapter) {
		Set<String> set = unlocked.get(uid);
		return chapter.fee <= 0 || (set != null && set.contains(chapter.articleId));
	}

	void unlock(String uid, Chapter chapter) {
		Set<String> set = unlocked.get(uid);
		if (set == null) {
			set = new HashSet<String>();
			unlocked.put(uid, set);
		}
		set.add(chapter.articleId);
	}

	Favourite favourite(String uid, String kind, String itemId) {
		for (Favourite favourite : favourites) {
			if (favourite.uid.equals(uid) && favourite.kind.equals(kind) && favourite.itemId.equals(itemId)) {
				return favourite;
			}
		}
		return null;
	}

	/** One book as the app's BookInfo (all strings). */
	Map<String, Object> bookRow(Book book) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", book.id);
		row.put("name", book.name);
		row.put("author", book.author);
		row.put("type", book.catId);
		row.put("pid", book.pid);
		row.put("typename", book.typename);
		row.put("image", book.image);
		row.put("img_small", book.image);
		row.put("img_middle", book.image);
		row.put("publishTime", book.publishTime);
		row.put("hot", String.valueOf(book.hot));
		row.put("apple", String.valueOf(book.apple));
		row.put("bear", String.valueOf(book.bear));
		row.put("crown", String.valueOf(book.crown));
		row.put("note", book.note);
		row.put("total_num", book.chapters.size());
		return row;
	}

	/** One chapter as the app's ReadSectionInfo; need_score "true" while this user has not unlocked it. */
	Map<String, Object> chapterRow(Chapter chapter, String uid, boolean withContent) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("article_id", chapter.articleId);
		row.put("cat_id", chapter.book.catId);
		row.put("title", chapter.title);
		row.put("content", withContent ? chapter.content : "");
		row.put("zhangjie", String.valueOf(chapter.number));
		row.put("fee", String.valueOf(chapter.fee));
		row.put("need_score", isUnlocked(uid, chapter) ? "false" : "true");
		return row;
	}

	static int toInt(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static double toMoney(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String money(double value) {
		return String.format("%.2f", value);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Values of a list parameter: "a,b" or the last of repeated keys (name[]=a&name[]=b). */
	static List<String> ids(Request request, String name) {
		List<String> ids = new ArrayList<String>();
		for (String id : request.param(name).split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	static class Book {
		String id, name, author, catId, pid, typename, publishTime, note, image;
		int hot, apple, bear, crown;
		final List<Chapter> chapters = new ArrayList<Chapter>();
	}

	static class Chapter {
		String articleId, title, content;
		Book book;
		int number, fee;
	}

	static class Address {
		String id, uid, province, city, district, address, consignee, mobile, zipcode;
	}

	static class Favourite {
		/** "article" or "goods". */
		String recId, uid, kind, itemId;
	}

	/** A row of the shopping cart (goods, price in yuan) or of the gift cart (points goods). */
	static class CartRow {
		String recId, uid, goodsId;
		int number;
	}

	/** Cart rows (or one buy-now good) on their way to becoming an order. */
	static class Checkout {
		String id, uid;
		final List<CartRow> rows = new ArrayList<CartRow>();
		/** True when the rows are cart rows that leave the cart with the order. */
		boolean fromCart;
	}

	static class Order {
		String id, sn, uid, addTime;
		/** "shop" (paid in money) or "exchange" (paid in points). */
		String kind;
		/** Shop: "0" unpaid. Exchange: "6" awaiting receipt, "5" received. */
		String status;
		String payName = "";
		double goodsAmount, shippingFee;
		int points;
		Address address;
		final List<OrderLine> lines = new ArrayList<OrderLine>();
	}

	static class OrderLine {
		String goodsId, name, thumb, marketPrice;
		double price;
		int points, number;
	}
}
