package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Family B's mall and library (b-mall.json): the mall home, goods, search, the goods cart and orders
 * (money is a billing service whose stand-in answers unpaid), books with chapters (EPUBs built here
 * from the chapter text) and comics, comments, replies, likes, ratings, subscriptions, paid
 * chapters and tips (meiCoin really moves), the M豆 balance and a user's public page (follows, what
 * they read and wrote).
 */
public class MallApi extends ProductApi {
	/** Where the mall's pictures, detail pages and EPUBs are served (any host reaches this server). */
	static final String HOST = "http://shop.example:8080/";

	private final JSONObject data;
	private final Map<String, JSONObject> goods = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> books = new LinkedHashMap<String, JSONObject>();
	/** Chapters by id; each keeps its book id under "bookId". */
	private final Map<String, JSONObject> chapters = new LinkedHashMap<String, JSONObject>();
	/** The M豆 and 积分 shops, whose gifts the confirm-order screen shows. */
	private final StartApi giftShops;
	private final Map<String, byte[]> epubs = new HashMap<String, byte[]>();

	private final List<CartLine> cart = new ArrayList<CartLine>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final Comments comments = new Comments();
	/** bookId → (userId → mark 1–10). */
	private final Map<String, Map<String, Integer>> marks = new HashMap<String, Map<String, Integer>>();
	/** userId + "/" + bookId. */
	private final Set<String> collects = new HashSet<String>();
	/** userId + "/" + chapterId of paid chapters. */
	private final Set<String> unlocked = new HashSet<String>();
	private final List<Tip> tips = new ArrayList<Tip>();
	/** userId + "/" + friendId: userId follows friendId. */
	private final Set<String> follows = new HashSet<String>();
	private final List<Reading> readings = new ArrayList<Reading>();
	private int lastId = 1000;
	/** The kinds that name the books: the mall's and the library home's (b-home.json). */
	private final JSONArray kinds = new JSONArray();
	/** Products outside the library that take comments too (HomeApi's news and videos). */
	final Set<String> otherProducts = new HashSet<String>();
	/** userId + "/" + addressId of the shipping addresses WodeApi keeps: an order may ship to any of them. */
	final Set<String> shipAddresses = new HashSet<String>();

	public MallApi(State state, StartApi giftShops) throws IOException {
		super(state);
		this.giftShops = giftShops;
		data = JSON.parseObject(State.readData("b-mall.json"));
		// The library home's magazines (b-home.json) are library books too.
		JSONObject home = JSON.parseObject(State.readData("b-home.json"));
		data.getJSONArray("books").addAll(home.getJSONArray("magazines"));
		kinds.addAll(data.getJSONArray("prodTypes"));
		kinds.addAll(home.getJSONArray("kinds"));
		for (Object o : data.getJSONArray("goods")) {
			JSONObject item = (JSONObject) o;
			goods.put(item.getString("id"), item);
		}
		for (Object o : data.getJSONArray("books")) {
			JSONObject book = (JSONObject) o;
			books.put(book.getString("id"), book);
			for (Object c : book.getJSONArray("chapters")) {
				JSONObject chapter = (JSONObject) c;
				chapter.put("bookId", book.getString("id"));
				chapters.put(chapter.getString("id"), chapter);
				if (chapter.containsKey("text") && "0".equals(chapter.getString("state"))) {
					epubs.put(chapter.getString("id"), epub(book, chapter));
				}
			}
		}
		comments.seed(data.getJSONArray("comments"));
	}

	public void register(Routes routes) {
		add(routes, "/mlwh-app/api/shopHome.do", this::shopHome);
		add(routes, "/mlwh-app/shop/shopGoodsList.do", this::shopGoodsList);
		add(routes, "/mlwh-app/api/shopInfo.do", this::shopInfo);
		add(routes, "/mall/goods.html", this::goodsPage);
		add(routes, "/mlwh-app/api/search.do", this::search);
		add(routes, "/mlwh-app/cart/addShopCart.do", this::addShopCart);
		add(routes, "/mlwh-app/api/shopCartHome.do", this::shopCartHome);
		add(routes, "/mlwh-app/cart/removeShopCart.do", this::removeShopCart);
		add(routes, "/mlwh-app/api/confirmOrder.do", this::confirmOrder);
		add(routes, "/mlwh-app/order/submitOrder.do", this::submitOrder);
		add(routes, "/mlwh-app/order/payOrder.do", this::payOrder);
		add(routes, "/mlwh-app/library/libraryProductionList.do", this::libraryProductionList);
		add(routes, "/mlwh-app/library/productInfo.do", this::productInfo);
		add(routes, "/mlwh-app/library/commentList.do", comments::list);
		add(routes, "/mlwh-app/library/prodComment.do", this::prodComment);
		add(routes, "/mlwh-app/library/praiseToComment.do", comments::praise);
		add(routes, "/mlwh-app/library/collectProd.do", r -> collect(r, true));
		add(routes, "/mlwh-app/library/deleteCollectProd.do", r -> collect(r, false));
		add(routes, "/mlwh-app/library/prodMark.do", this::prodMark);
		add(routes, "/mlwh-app/library/newLibraryChapterList.do", this::chapterList);
		add(routes, "/mlwh-app/library/newPayRead.do", this::payRead);
		add(routes, "/mlwh-app/library/sendDashang.do", this::sendDashang);
		add(routes, "/mall/epub/", this::epubFile);
		add(routes, "/mlwh-app/userBaseInfo/loadMeiCoin.do", this::loadMeiCoin);
		add(routes, "/mlwh-app/meiCoin/recharge.do", this::recharge);
		add(routes, "/mlwh-app/userInfo/getFriendData.do", this::friendData);
		add(routes, "/mlwh-app/userInfo/setUserFriend.do", this::setFriend);
		add(routes, "/mlwh-app/userInfo/getMyReadingList.do", this::readingList);
		add(routes, "/mlwh-app/userInfo/getUserReadingList.do", this::readingList);
		add(routes, "/mlwh-app/userInfo/myCommentListForProd.do", this::userComments);
		add(routes, "/mlwh-app/userInfo/userCommentListForProd.do", this::userComments);
	}

	private void add(Routes routes, String path, Endpoint endpoint) {
		Endpoint locked = request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		};
		if (path.endsWith("/")) {
			for (String id : epubs.keySet()) {
				routes.add(path + id + ".epub", locked);
			}
		} else {
			routes.add(path, locked);
		}
	}

	// ---- records ----

	static class CartLine {
		String id, userId, goodsId;
		int num;
	}

	static class Order {
		String orderNo, userId, addressId, payFee, addTime;
		/** "0" unpaid. */
		String status = "0";
		final List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
	}

	static class Tip {
		String prodId;
		int coin;
	}

	static class Reading {
		String userId, bookId, time;
	}

	// ---- helpers ----

	private String newId() {
		return String.valueOf(++lastId);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static double toMoney(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String money(double value) {
		return String.format("%.2f", value);
	}

	private static List<String> list(String text) {
		List<String> items = new ArrayList<String>();
		for (String item : text.split(",", -1)) {
			items.add(item.trim());
		}
		return items;
	}

	/** Rows from..from+size of the list, and the page count, as a page of data.list / data.pageCount. */
	private static Map<String, Object> page(List<Object> rows, Request request) {
		int size = Math.max(1, toInt(request.param("pageSize"), PAGE));
		int number = Math.max(1, toInt(request.param("pageNumber"), 1));
		List<Object> part = new ArrayList<Object>();
		for (int i = (number - 1) * size; i < rows.size() && i < number * size; i++) {
			part.add(rows.get(i));
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put("list", part);
		page.put("pageCount", (rows.size() + size - 1) / size);
		return page;
	}

	// ---- mall ----

	private Map<String, Object> goodsRow(JSONObject item) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", item.getString("id"));
		row.put("goodsName", item.getString("goodsName"));
		row.put("authorName", item.getString("authorName"));
		row.put("origPrice", item.getString("origPrice"));
		row.put("salePrice", item.getString("salePrice"));
		row.put("headImgUrl", HOST + item.getString("headImgUrl"));
		return row;
	}

	/** size (ads), pageSize: data.ads.list and the first page of goods. */
	Reply shopHome(Request request) {
		int size = Math.max(0, toInt(request.param("size"), 100));
		List<Object> ads = new ArrayList<Object>();
		for (Object o : data.getJSONArray("ads")) {
			if (ads.size() < size) {
				JSONObject ad = (JSONObject) o;
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("imgUrl", HOST + ad.getString("imgUrl"));
				row.put("type", ad.getString("type"));
				row.put("link", ad.getString("link"));
				ads.add(row);
			}
		}
		Map<String, Object> adPart = new LinkedHashMap<String, Object>();
		adPart.put("list", ads);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("ads", adPart);
		result.put("goods", page(findGoods("", ""), request));
		return Reply.ok(result);
	}

	private List<Object> findGoods(String typeId, String name) {
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject item : goods.values()) {
			if (!typeId.isEmpty() && !typeId.equals(item.getString("goodsTypeId"))) {
				continue;
			}
			if (!name.isEmpty() && !item.getString("goodsName").contains(name) && !item.getString("authorName").contains(name)) {
				continue;
			}
			rows.add(goodsRow(item));
		}
		return rows;
	}

	/** pageNumber, pageSize, goodsTypeId and name (in the goods name or author): data.list, data.pageCount. goodsCatId is always "". */
	Reply shopGoodsList(Request request) {
		return Reply.ok(page(findGoods(request.param("goodsTypeId"), request.param("name").trim()), request));
	}

	/** id: data.goodsInfo and data.comment.list, the newest comments on the goods' e-book. */
	Reply shopInfo(Request request) {
		JSONObject item = goods.get(request.param("id"));
		if (item == null) {
			return Reply.fail("商品不存在");
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("goodsName", item.getString("goodsName"));
		info.put("salePrice", item.getString("salePrice"));
		info.put("origPrice", item.getString("origPrice"));
		info.put("discount", item.getString("discount"));
		info.put("headImgUrl", HOST + item.getString("headImgUrl"));
		info.put("htmlPath", HOST + "mall/goods.html?id=" + item.getString("id"));
		info.put("prodId", item.getString("prodId"));
		List<Object> rows = new ArrayList<Object>();
		for (Comment comment : comments.children(item.getString("prodId"), "0")) {
			User author = state.usersById.get(comment.userId);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("userName", author == null ? "" : author.nickname);
			row.put("content", comment.content);
			row.put("addTime", comment.addTime);
			row.put("vipType", author == null ? "0" : author.vipType);
			row.put("headImgUrl", author == null ? "" : author.headImgUrl);
			rows.add(row);
		}
		Map<String, Object> comment = new LinkedHashMap<String, Object>();
		comment.put("list", rows);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("goodsInfo", info);
		result.put("comment", comment);
		return Reply.ok(result);
	}

	/** The goods' detail page (htmlPath). */
	Reply goodsPage(Request request) {
		JSONObject item = goods.get(request.param("id"));
		if (item == null) {
			return Reply.notFound();
		}
		String html = "<html><head><meta charset=\"UTF-8\"></head><body><h3>" + escape(item.getString("goodsName"))
				+ "</h3><p>" + escape(item.getString("authorName")) + "</p><p>" + escape(item.getString("depict"))
				+ "</p><p>¥" + item.getString("salePrice") + "</p></body></html>";
		return Reply.file("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** data.prodTypelist (book kinds) and data.goodsTypelist (goods kinds). */
	Reply search(Request request) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodTypelist", data.getJSONArray("prodTypes"));
		result.put("goodsTypelist", data.getJSONArray("goodsTypes"));
		return Reply.ok(result);
	}

	/** goodsId, userId, goodsNum: the same goods adds up in one cart line. */
	Reply addShopCart(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		JSONObject item = goods.get(request.param("goodsId"));
		if (item == null) {
			return Reply.fail("商品不存在");
		}
		int num = toInt(request.param("goodsNum"), 0);
		if (num < 1) {
			return Reply.fail("数量错误");
		}
		for (CartLine line : cart) {
			if (line.userId.equals(user.id) && line.goodsId.equals(item.getString("id"))) {
				line.num += num;
				return Reply.ok();
			}
		}
		CartLine line = new CartLine();
		line.id = newId();
		line.userId = user.id;
		line.goodsId = item.getString("id");
		line.num = num;
		cart.add(line);
		return Reply.ok();
	}

	/** The user's cart lines, for the tests and the cart screen. */
	public synchronized List<String> cartOf(String userId) {
		List<String> lines = new ArrayList<String>();
		for (CartLine line : cart) {
			if (line.userId.equals(userId)) {
				lines.add(line.goodsId + "x" + line.num);
			}
		}
		return lines;
	}

	/** userId: data.shopCartList. */
	Reply shopCartHome(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> rows = new ArrayList<Object>();
		for (CartLine line : cart) {
			if (line.userId.equals(user.id)) {
				JSONObject item = goods.get(line.goodsId);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", line.id);
				row.put("goodsId", line.goodsId);
				row.put("goodsName", item.getString("goodsName"));
				row.put("depict", item.getString("depict"));
				row.put("goodsNum", String.valueOf(line.num));
				row.put("price", item.getString("origPrice"));
				row.put("discountPrice", item.getString("salePrice"));
				row.put("headImgUrl", HOST + item.getString("headImgUrl"));
				rows.add(row);
			}
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("shopCartList", rows);
		return Reply.ok(result);
	}

	/** userId, goodsId (comma list): removes those goods from the user's cart. */
	Reply removeShopCart(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<String> ids = list(request.param("goodsId"));
		int removed = 0;
		for (Iterator<CartLine> it = cart.iterator(); it.hasNext();) {
			CartLine line = it.next();
			if (line.userId.equals(user.id) && ids.contains(line.goodsId)) {
				it.remove();
				removed++;
			}
		}
		return removed == 0 ? Reply.fail("购物车中没有这些商品") : Reply.ok();
	}

	/** The user's shipping address, from the profile's address; {} when the user has none. */
	private static Map<String, Object> address(User user) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		if (user.address == null || user.address.trim().isEmpty()) {
			return row;
		}
		row.put("id", user.id);
		row.put("consignee", user.nickname);
		row.put("mobileno", user.mobileNo);
		row.put("zipCode", "");
		row.put("provinceName", user.provinceName);
		row.put("cityName", user.cityName);
		row.put("countryName", user.areaName);
		row.put("address", user.address);
		return row;
	}

	/**
	 * The lines of an order as asked: type "1" goods (cartId, when given, must be the user's cart
	 * lines), "2"/"3" gifts priced in points / M豆. Returns an error message, or null with rows filled.
	 */
	private String orderLines(User user, Request request, List<Map<String, Object>> rows, List<CartLine> cartLines) {
		String type = request.param("type");
		List<String> cartIds = list(request.param("cartId"));
		List<String> goodsIds = list(request.param("goodsId"));
		List<String> nums = list(request.param("goodsNum"));
		if (request.param("goodsId").trim().isEmpty()) {
			return "请选择您要购买的商品!";
		}
		for (int i = 0; i < goodsIds.size(); i++) {
			int num = i < nums.size() ? toInt(nums.get(i), 0) : 0;
			if (num < 1) {
				return "数量错误";
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("goodsId", goodsIds.get(i));
			row.put("goodsNum", String.valueOf(num));
			if ("1".equals(type)) {
				JSONObject item = goods.get(goodsIds.get(i));
				if (item == null) {
					return "商品不存在";
				}
				String cartId = i < cartIds.size() ? cartIds.get(i) : "";
				if (!cartId.isEmpty()) {
					CartLine found = null;
					for (CartLine line : cart) {
						if (line.id.equals(cartId) && line.userId.equals(user.id) && line.goodsId.equals(goodsIds.get(i))) {
							found = line;
						}
					}
					if (found == null) {
						return "购物车中没有该商品";
					}
					cartLines.add(found);
				}
				row.put("goodsName", item.getString("goodsName"));
				row.put("price", item.getString("salePrice"));
				row.put("headImgUrl", HOST + item.getString("headImgUrl"));
			} else if ("2".equals(type) || "3".equals(type)) {
				JSONObject gift = giftShops.gift(goodsIds.get(i));
				if (gift == null) {
					return "礼品不存在";
				}
				row.put("goodsName", gift.getString("name"));
				row.put("price", gift.getString("2".equals(type) ? "needScore" : "needMeiCoin"));
				row.put("headImgUrl", StartApi.HOST + gift.getString("imgUrl"));
			} else {
				return "订单类型错误";
			}
			rows.add(row);
		}
		return null;
	}

	/** userId, type, cartId, goodsId, goodsNum: the order to confirm. */
	Reply confirmOrder(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String error = orderLines(user, request, rows, new ArrayList<CartLine>());
		if (error != null) {
			return Reply.fail(error);
		}
		boolean goodsOrder = "1".equals(request.param("type"));
		int count = 0;
		double total = 0;
		for (Map<String, Object> row : rows) {
			int num = toInt((String) row.get("goodsNum"), 0);
			count += num;
			total += toMoney((String) row.get("price")) * num;
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("cartList", rows);
		result.put("paymentConfig", goodsOrder ? data.getJSONObject("payment") : new LinkedHashMap<String, Object>());
		result.put("deliverFee", goodsOrder ? data.getString("deliverFee") : "0");
		result.put("userShipAddress", address(user));
		result.put("goodsNum", String.valueOf(count));
		result.put("totalFee", goodsOrder ? money(total + toMoney(data.getString("deliverFee"))) : String.valueOf((int) total));
		return Reply.ok(result);
	}

	/** Type 1 order: creates it unpaid and takes its lines out of the cart; data {orderNo, peyFee}. */
	Reply submitOrder(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!"1".equals(request.param("type"))) {
			return Reply.fail("订单类型错误");
		}
		String shipTo = request.param("addressId");
		if (!shipTo.equals(address(user).get("id")) && !shipAddresses.contains(user.id + "/" + shipTo)) {
			return Reply.fail("请先添加收货地址");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		List<CartLine> cartLines = new ArrayList<CartLine>();
		String error = orderLines(user, request, rows, cartLines);
		if (error != null) {
			return Reply.fail(error);
		}
		double total = toMoney(data.getString("deliverFee"));
		for (Map<String, Object> row : rows) {
			total += toMoney((String) row.get("price")) * toInt((String) row.get("goodsNum"), 0);
		}
		Order order = new Order();
		order.orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + newId();
		order.userId = user.id;
		order.addressId = request.param("addressId");
		order.payFee = money(total);
		order.addTime = now();
		order.lines.addAll(rows);
		orders.put(order.orderNo, order);
		cart.removeAll(cartLines);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("orderNo", order.orderNo);
		result.put("peyFee", order.payFee);
		return Reply.ok(result);
	}

	/** The user's orders as "orderNo status payFee", for the tests. */
	public synchronized List<String> ordersOf(String userId) {
		List<String> list = new ArrayList<String>();
		for (Order order : orders.values()) {
			if (order.userId.equals(userId)) {
				list.add(order.orderNo + " " + order.status + " " + order.payFee);
			}
		}
		return list;
	}

	/** The address each of the user's orders ships to, for the tests. */
	public synchronized List<String> orderAddressesOf(String userId) {
		List<String> list = new ArrayList<String>();
		for (Order order : orders.values()) {
			if (order.userId.equals(userId)) {
				list.add(order.addressId);
			}
		}
		return list;
	}

	/** Real money goes through the billing service; its stand-in answers unpaid and the order stays unpaid. */
	Reply payOrder(Request request) {
		User user = user(request);
		Order order = orders.get(request.param("orderNo"));
		if (user == null || order == null || !order.userId.equals(user.id)) {
			return Reply.fail("订单不存在");
		}
		return Reply.fail("支付未完成：支付服务暂不可用，订单" + order.orderNo + "待付款");
	}

	// ---- library ----

	private List<JSONObject> chaptersOf(JSONObject book) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : book.getJSONArray("chapters")) {
			list.add((JSONObject) o);
		}
		return list;
	}

	private String kindName(String typeId) {
		for (Object o : kinds) {
			JSONObject kind = (JSONObject) o;
			if (kind.getString("id").equals(typeId)) {
				return kind.getString("name");
			}
		}
		return "";
	}

	private boolean isFee(JSONObject chapter) {
		return toInt(chapter.getString("needScore"), 0) > 0;
	}

	/** "1" while the chapter costs M豆 that this user (null: a guest) has not paid. */
	private String feeState(JSONObject chapter, User user) {
		return isFee(chapter) && (user == null || !unlocked.contains(user.id + "/" + chapter.getString("id"))) ? "1" : "0";
	}

	private String epubUrl(JSONObject chapter) {
		return epubs.containsKey(chapter.getString("id")) ? HOST + "mall/epub/" + chapter.getString("id") + ".epub" : "";
	}

	private Map<String, Object> chapterRow(JSONObject chapter, User user, boolean full) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", chapter.getString("id"));
		row.put("name", chapter.getString("name"));
		row.put("sort", chapter.getString("sort"));
		row.put("state", chapter.getString("state"));
		row.put("feeState", feeState(chapter, user));
		row.put("needScore", chapter.getString("needScore"));
		row.put("contentEpubFile", epubUrl(chapter));
		if (full) {
			row.put("addTime", chapter.getString("addTime"));
			row.put("updateTime", chapter.getString("addTime"));
			row.put("depict", chapter.getString("depict"));
			List<Object> images = new ArrayList<Object>();
			for (int i = 1; i <= chapter.getIntValue("pages"); i++) {
				Map<String, Object> image = new LinkedHashMap<String, Object>();
				image.put("id", chapter.getString("id") + "-" + i);
				image.put("filePath", HOST + "mall/comic/" + chapter.getString("id") + "/" + i + ".png");
				image.put("chineseSort", String.valueOf(i));
				images.add(image);
			}
			row.put("contentImage", images);
		}
		return row;
	}

	/** The newest uploaded chapter, or null. */
	private JSONObject lastChapter(JSONObject book) {
		JSONObject last = null;
		for (JSONObject chapter : chaptersOf(book)) {
			if ("0".equals(chapter.getString("state"))) {
				last = chapter;
			}
		}
		return last;
	}

	/** The average mark, "0" when nobody rated, one decimal when not whole. */
	private String avgMark(String bookId) {
		Map<String, Integer> byUser = marks.get(bookId);
		if (byUser == null || byUser.isEmpty()) {
			return "0";
		}
		int sum = 0;
		for (int mark : byUser.values()) {
			sum += mark;
		}
		double avg = Math.round(sum * 10.0 / byUser.size()) / 10.0;
		return avg == Math.floor(avg) ? String.valueOf((int) avg) : String.valueOf(avg);
	}

	/** prodCatId, prodTypeId, name (in the book name or author), pageSize, pageNumber. */
	Reply libraryProductionList(Request request) {
		String catId = request.param("prodCatId");
		String typeId = request.param("prodTypeId");
		String name = request.param("name").trim();
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject book : books.values()) {
			if ((!catId.isEmpty() && !catId.equals(book.getString("catId")))
					|| (!typeId.isEmpty() && !typeId.equals(book.getString("prodTypeId")))
					|| (!name.isEmpty() && !book.getString("name").contains(name) && !book.getString("authorName").contains(name))) {
				continue;
			}
			JSONObject last = lastChapter(book);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", book.getString("id"));
			row.put("name", book.getString("name"));
			row.put("depict", book.getString("depict"));
			row.put("chapterAddTime", last == null ? "" : last.getString("addTime"));
			row.put("authorName", book.getString("authorName"));
			row.put("headImgUrl", HOST + book.getString("headImgUrl"));
			rows.add(row);
		}
		return Reply.ok(page(rows, request));
	}

	/** id, userId ("0" for a guest): the book as this user sees it. */
	Reply productInfo(Request request) {
		JSONObject book = books.get(request.param("id"));
		if (book == null) {
			return Reply.fail("作品不存在");
		}
		User user = user(request);
		String id = book.getString("id");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		for (String key : new String[] {"addTime", "authorId", "authorName", "content", "depict", "endState", "name",
				"price", "wordNumRange", "size", "catId", "goodsId"}) {
			info.put(key, book.getString(key));
		}
		info.put("headImgUrl", HOST + book.getString("headImgUrl"));
		info.put("prodTypeName", kindName(book.getString("prodTypeId")));
		info.put("commentCount", String.valueOf(comments.children(id, "0").size()));
		info.put("collectStatus", user != null && collects.contains(user.id + "/" + id) ? "1" : "0");
		info.put("avgMark", avgMark(id));
		JSONObject item = goods.get(book.getString("goodsId"));
		info.put("goodsPrice", item == null ? "" : item.getString("salePrice"));
		Integer mark = user == null || !marks.containsKey(id) ? null : marks.get(id).get(user.id);
		info.put("userMark", mark == null ? "0" : String.valueOf(mark));
		List<Object> chapterRows = new ArrayList<Object>();
		for (JSONObject chapter : chaptersOf(book)) {
			chapterRows.add(chapterRow(chapter, user, true));
		}
		JSONObject last = lastChapter(book);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("prodInfo", info);
		result.put("comment", comments.rows(id, "0", user, 1));
		result.put("chapterList", chapterRows);
		result.put("lastChapter", last == null ? new LinkedHashMap<String, Object>() : chapterRow(last, user, true));
		return Reply.ok(result);
	}

	/** prodId, userId, pid ("0" or the comment replied to), content. */
	Reply prodComment(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!books.containsKey(request.param("prodId")) && !otherProducts.contains(request.param("prodId"))) {
			return Reply.fail("作品不存在");
		}
		String content = request.param("content").trim();
		if (content.isEmpty()) {
			return Reply.fail("评论内容不能为空");
		}
		String pid = comments.pid(request);
		if (!comments.canReply(request.param("prodId"), pid)) {
			return Reply.fail("评论不存在");
		}
		comments.add(newId(), request.param("prodId"), user.id, pid, content, now());
		return Reply.ok();
	}

	/** prodId, userId: subscribe (add) or unsubscribe. */
	Reply collect(Request request, boolean add) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!books.containsKey(request.param("prodId"))) {
			return Reply.fail("作品不存在");
		}
		String key = user.id + "/" + request.param("prodId");
		if (add ? !collects.add(key) : !collects.remove(key)) {
			return Reply.fail(add ? "您已订阅过该作品" : "您还没有订阅该作品");
		}
		return Reply.ok();
	}

	/** prodId, userId, mark 1–10: the user's mark (a new mark replaces the old one). */
	Reply prodMark(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!books.containsKey(request.param("prodId"))) {
			return Reply.fail("作品不存在");
		}
		int mark = toInt(request.param("mark"), 0);
		if (mark < 1 || mark > 10) {
			return Reply.fail("评分须在1到10之间");
		}
		Map<String, Integer> byUser = marks.get(request.param("prodId"));
		if (byUser == null) {
			byUser = new LinkedHashMap<String, Integer>();
			marks.put(request.param("prodId"), byUser);
		}
		byUser.put(user.id, mark);
		return Reply.ok();
	}

	/** The follows ("userId/friendId"), orders and subscribed books ("userId/bookId") that WodeApi lists and changes. */
	Set<String> follows() {
		return follows;
	}

	Map<String, Order> orders() {
		return orders;
	}

	Set<String> collects() {
		return collects;
	}

	/** True when the user has opened the book's chapters (WodeApi's subscriptions). */
	synchronized boolean hasRead(String userId, String bookId) {
		for (Reading reading : readings) {
			if (reading.userId.equals(userId) && reading.bookId.equals(bookId)) {
				return true;
			}
		}
		return false;
	}

	/** The library's books by id (HomeApi lists them on the library home). */
	Map<String, JSONObject> books() {
		return books;
	}

	/** A product's comments and replies (HomeApi's news and videos). */
	synchronized int commentCount(String prodId) {
		return comments.count(prodId);
	}

	/** A product's first page of comments as the viewer sees them (HomeApi's news). */
	synchronized List<Object> firstComments(String prodId, User viewer) {
		return comments.rows(prodId, "0", viewer, 1);
	}

	/** The book's average mark, for the tests. */
	public synchronized String avgMarkOf(String bookId) {
		return avgMark(bookId);
	}

	/** id (book), userId: data = the chapters with this user's fee state. Notes the reading. */
	Reply chapterList(Request request) {
		JSONObject book = books.get(request.param("id"));
		if (book == null) {
			return Reply.fail("作品不存在");
		}
		User user = user(request);
		if (user != null) {
			for (Iterator<Reading> it = readings.iterator(); it.hasNext();) {
				Reading r = it.next();
				if (r.userId.equals(user.id) && r.bookId.equals(book.getString("id"))) {
					it.remove();
				}
			}
			Reading reading = new Reading();
			reading.userId = user.id;
			reading.bookId = book.getString("id");
			reading.time = now();
			readings.add(0, reading);
		}
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject chapter : chaptersOf(book)) {
			rows.add(chapterRow(chapter, user, false));
		}
		return Reply.ok(rows);
	}

	/** id (chapter), userId: spends the chapter's M豆 once; refused when the balance is short. */
	Reply payRead(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		JSONObject chapter = chapters.get(request.param("id"));
		if (chapter == null) {
			return Reply.fail("章节不存在");
		}
		if (!"0".equals(chapter.getString("state"))) {
			return Reply.fail("抱歉书籍暂未上传,请等待");
		}
		if ("0".equals(feeState(chapter, user))) {
			return Reply.ok();
		}
		int cost = toInt(chapter.getString("needScore"), 0);
		int balance = toInt(user.meiCoin, 0);
		if (balance < cost) {
			return Reply.fail("您的魅豆不足，需要" + cost + "魅豆，当前" + balance + "魅豆");
		}
		user.meiCoin = String.valueOf(balance - cost);
		unlocked.add(user.id + "/" + chapter.getString("id"));
		return Reply.ok();
	}

	/** GET mall/epub/<chapter>.epub: the chapter's EPUB. */
	Reply epubFile(Request request) {
		String name = request.path.substring(request.path.lastIndexOf('/') + 1);
		byte[] bytes = epubs.get(name.substring(0, name.length() - ".epub".length()));
		return bytes == null ? Reply.notFound() : Reply.file("application/epub+zip", bytes);
	}

	/** prodId, prodCatId, userId, coin: moves coin M豆 from the user to the work; data "1" = not enough (nothing charged). */
	Reply sendDashang(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (!books.containsKey(request.param("prodId"))) {
			return Reply.fail("作品不存在");
		}
		int coin = toInt(request.param("coin"), 0);
		if (coin < 1) {
			return Reply.fail("打赏金额不正确");
		}
		int balance = toInt(user.meiCoin, 0);
		if (balance < coin) {
			return Reply.ok("1");
		}
		user.meiCoin = String.valueOf(balance - coin);
		Tip tip = new Tip();
		tip.prodId = request.param("prodId");
		tip.coin = coin;
		tips.add(tip);
		return Reply.ok("0");
	}

	/** The M豆 tipped to a work, for the tests. */
	public synchronized int tipsOf(String prodId) {
		int sum = 0;
		for (Tip tip : tips) {
			if (tip.prodId.equals(prodId)) {
				sum += tip.coin;
			}
		}
		return sum;
	}

	/** userId: data {meiCoin, list of recharge packages}. */
	Reply loadMeiCoin(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("meiCoin", user.meiCoin);
		result.put("list", data.getJSONArray("meiCoinPackages"));
		return Reply.ok(result);
	}

	/** Buying M豆 is real money: the billing stand-in answers unpaid and the balance stays. */
	Reply recharge(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("请先登录");
		}
		for (Object o : data.getJSONArray("meiCoinPackages")) {
			JSONObject pack = (JSONObject) o;
			if (pack.getString("id").equals(request.param("id"))) {
				return Reply.fail("充值未完成：支付服务暂不可用");
			}
		}
		return Reply.fail("充值套餐不存在");
	}

	// ---- a user's page ----

	private int countFollows(String id, boolean followers) {
		int count = 0;
		for (String follow : follows) {
			String[] ids = follow.split("/");
			if (ids[followers ? 1 : 0].equals(id)) {
				count++;
			}
		}
		return count;
	}

	/** userId (viewer or "0"), friendId: the friend's header; isFriend: the viewer follows the friend, isFriend2: the friend follows the viewer. */
	Reply friendData(Request request) {
		User friend = state.usersById.get(request.param("friendId"));
		if (friend == null) {
			return Reply.fail("用户不存在");
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("nickname", friend.nickname);
		result.put("headImgUrl", friend.headImgUrl);
		result.put("fandom", countFollows(friend.id, true));
		result.put("guanzhu", countFollows(friend.id, false));
		result.put("vipType", toInt(friend.vipType, 0));
		result.put("isFriend", follows.contains(request.param("userId") + "/" + friend.id) ? 1 : 0);
		result.put("isFriend2", follows.contains(friend.id + "/" + request.param("userId")) ? 1 : 0);
		return Reply.ok(result);
	}

	/** userId, friendId, type "1" follow / "0" stop following. */
	Reply setFriend(Request request) {
		User user = user(request);
		User friend = state.usersById.get(request.param("friendId"));
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (friend == null) {
			return Reply.fail("用户不存在");
		}
		if (user.id.equals(friend.id)) {
			return Reply.fail("不能关注自己");
		}
		String key = user.id + "/" + friend.id;
		boolean follow = "1".equals(request.param("type"));
		if (follow ? !follows.add(key) : !follows.remove(key)) {
			return Reply.fail(follow ? "已关注该用户" : "还没有关注该用户");
		}
		return Reply.ok();
	}

	/** userId, curPage: the books the user opened, newest first. */
	Reply readingList(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("用户不存在");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Reading reading : readings) {
			if (reading.userId.equals(user.id)) {
				JSONObject book = books.get(reading.bookId);
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("id", reading.bookId);
				row.put("prodCatId", book.getString("catId"));
				row.put("name", book.getString("name"));
				row.put("depict", book.getString("depict"));
				row.put("viewAddTime", reading.time);
				rows.add(row);
			}
		}
		return feed(rows, request);
	}

	/** userId, curPage: the user's comments and replies on works, newest first. */
	Reply userComments(Request request) {
		User user = user(request);
		if (user == null) {
			return Reply.fail("用户不存在");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Comment comment : comments.byId.values()) {
			JSONObject book = books.get(comment.prodId);
			if (comment.userId.equals(user.id) && book != null) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("prodId", comment.prodId);
				row.put("catId", book.getString("catId"));
				row.put("bookName", book.getString("name"));
				row.put("content", comment.content);
				row.put("addTime", comment.addTime);
				rows.add(0, row);
			}
		}
		return feed(rows, request);
	}

	// ---- EPUB ----

	/** A small EPUB 2 of one chapter: mimetype (stored first), container.xml, the OPF, the NCX and one XHTML. */
	static byte[] epub(JSONObject book, JSONObject chapter) throws IOException {
		String title = escape(book.getString("name"));
		String chapterTitle = escape(chapter.getString("name"));
		String uid = "meiliwenhua-" + book.getString("id") + "-" + chapter.getString("id");
		StringBuilder body = new StringBuilder();
		JSONArray paragraphs = chapter.getJSONArray("text");
		for (int i = 0; i < paragraphs.size(); i++) {
			body.append("<p>").append(escape(paragraphs.getString(i))).append("</p>\n");
		}
		String container = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n";
		String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">\n"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
				+ "<dc:creator>" + escape(book.getString("authorName")) + "</dc:creator><dc:language>zh</dc:language>"
				+ "<dc:identifier id=\"uid\">" + uid + "</dc:identifier></metadata>\n"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"chapter\" href=\"chapter.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>\n"
				+ "<spine toc=\"ncx\"><itemref idref=\"chapter\"/></spine>\n</package>\n";
		String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
				+ "<head><meta name=\"dtb:uid\" content=\"" + uid + "\"/></head><docTitle><text>" + title + "</text></docTitle>\n"
				+ "<navMap><navPoint id=\"chapter\" playOrder=\"1\"><navLabel><text>" + chapterTitle
				+ "</text></navLabel><content src=\"chapter.xhtml\"/></navPoint></navMap>\n</ncx>\n";
		String xhtml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapterTitle + "</title></head>\n"
				+ "<body><h2>" + chapterTitle + "</h2>\n" + body + "</body></html>\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		ZipEntry first = new ZipEntry("mimetype");
		first.setMethod(ZipEntry.STORED);
		first.setSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		first.setCrc(crc.getValue());
		zip.putNextEntry(first);
		zip.write(mimetype);
		zip.closeEntry();
		String[][] entries = {{"META-INF/container.xml", container}, {"OEBPS/content.opf", opf}, {"OEBPS/toc.ncx", ncx},
				{"OEBPS/chapter.xhtml", xhtml}};
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
