package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Family A's shop and library (/r/…, /profile/api/…): goods lists and details, the cart, checkout and
 * orders (money is a billing service: orders stay unpaid), the points mall with its gift cart and
 * exchanges, shipping addresses and regions, favourites, library books and chapters (paid chapters
 * unlock for points), bookmarks, tips, games and the user's submissions.
 */
public class ShopApi {
	private final ShopState shop;

	public ShopApi(ShopState shop) {
		this.shop = shop;
	}

	public void register(Routes routes) {
		add(routes, "/profile/api/get_ecs_article_1.php", this::books);
		add(routes, "/profile/api/get_ecs_article_cat.php", this::bookCategories);
		add(routes, "/r/handle_readpoint.php", this::unlockChapter);
		add(routes, "/profile/api/get_ecs_home_bookmarks.php", this::bookmarks);
		add(routes, "/profile/api/add_ecs_home_bookmarks.php", this::addBookmark);
		add(routes, "/profile/api/add_ecs_givetools.php", this::tip);
		add(routes, "/profile/api/get_ecs_collect_article.php", this::favourites);
		add(routes, "/profile/api/add_ecs_collect_article.php", r -> addFavourite(r, "article", r.param("article_id")));
		add(routes, "/profile/api/add_ecs_collect_goods.php", r -> addFavourite(r, "goods", r.param("goods_id")));
		add(routes, "/profile/api/del_ecs_collect_article.php", r -> removeFavourites(r, "article"));
		add(routes, "/profile/api/del_ecs_collect_goods.php", r -> removeFavourites(r, "goods"));
		add(routes, "/r/shop_goodslist.php", this::goodsList);
		add(routes, "/profile/api/get_ecs_goods_Detailed_product.php", this::goodsDetail);
		add(routes, "/r/api/pay.php", this::pay);
		add(routes, "/profile/api/get_ecs_cartflow.php", this::cartFlow);
		add(routes, "/r/api/paymentlist.php", this::payments);
		add(routes, "/r/api/getmallorder_app.php", this::shopOrders);
		add(routes, "/r/api/getmallorder_pj.php", this::ordersToReview);
		add(routes, "/r/api/credit_goods.php", this::pointsMall);
		add(routes, "/r/add_address.php", this::saveAddress);
		add(routes, "/profile/api/get_ecs_region.php", this::regions);
		add(routes, "/profile/api/get_ecs_order_info.php", this::exchangeOrders);
		add(routes, "/profile/api/get_ecs_article_write.php", this::submissions);
		add(routes, "/profile/api/get_ecs_article_amusement.php", this::games);
		// api.php also serves the login (ProfileApi) and the community: switch on c, hand the rest on
		Endpoint other = routes.find("/profile/api/api.php");
		routes.add("/profile/api/api.php", request -> {
			if ("do_read".equals(request.param("c"))) {
				synchronized (shop) {
					return read(request);
				}
			}
			return other == null ? Reply.notFound() : other.handle(request);
		});
	}

	private void add(Routes routes, String path, Endpoint endpoint) {
		routes.add(path, request -> {
			synchronized (shop) {
				return endpoint.handle(request);
			}
		});
	}

	// ---- library ----

	/** Books by top category (parent_id), sub-category (cat_id) and/or keyword; totalPage = the count. */
	Reply books(Request request) {
		String parent = request.param("parent_id");
		String category = request.param("cat_id");
		String keyword = request.param("keyword").isEmpty() ? request.param("keywords") : request.param("keyword");
		keyword = keyword.trim();
		List<Object> rows = new ArrayList<Object>();
		for (ShopState.Book book : shop.books.values()) {
			if ((parent.isEmpty() || parent.equals(book.pid)) && (category.isEmpty() || category.equals(book.catId))
					&& (keyword.isEmpty() || book.name.contains(keyword) || book.author.contains(keyword)
							|| book.note.contains(keyword))) {
				rows.add(shop.bookRow(book));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", "0");
		reply.put("totalPage", rows.size());
		reply.put("data", page(rows, request, "currentPage", 10));
		return Reply.json(reply);
	}

	Reply bookCategories(Request request) {
		String parent = request.param("parent_id");
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject category : shop.categories.values()) {
			boolean top = "0".equals(category.getString("parent_id"));
			if (parent.isEmpty() ? !top : parent.equals(category.getString("parent_id"))) {
				rows.add(category);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", "0");
		reply.put("totalPage", rows.size());
		reply.put("data", rows);
		return Reply.json(reply);
	}

	/** api.php?c=do_read: m=get_article (chapters front_id..back_id with text), m=get_catalog (all, no text). */
	Reply read(Request request) {
		ShopState.Book book = shop.books.get(request.param("book_id"));
		if (book == null) {
			return ProfileApi.status(0, "书籍不存在");
		}
		String uid = request.param("uid");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if ("get_article".equals(request.param("m"))) {
			int front = ShopState.toInt(request.param("front_id"), 1);
			int back = ShopState.toInt(request.param("back_id"), front);
			List<Object> rows = new ArrayList<Object>();
			for (ShopState.Chapter chapter : book.chapters) {
				if (chapter.number >= front && chapter.number <= back) {
					rows.add(shop.chapterRow(chapter, uid, true));
				}
			}
			data.put("total_num", book.chapters.size());
			data.put("result", rows);
		} else if ("get_catalog".equals(request.param("m"))) {
			List<Object> rows = new ArrayList<Object>();
			for (ShopState.Chapter chapter : book.chapters) {
				rows.add(shop.chapterRow(chapter, uid, false));
			}
			data.put("key", book.chapters.size());
			data.put("data", rows);
		} else {
			return ProfileApi.status(0, "参数错误");
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("msg", "");
		reply.put("data", data);
		return Reply.json(reply);
	}

	/** Pays a chapter's fee in points: error 3 paid now, 4 paid before, 2 too few points, 1 refused. */
	Reply unlockChapter(Request request) {
		User user = shop.user(request.param("uid"));
		ShopState.Chapter chapter = shop.chapters.get(request.param("aid"));
		if (user == null) {
			return readPoint(1, "请先登录");
		}
		if (chapter == null) {
			return readPoint(1, "章节不存在");
		}
		if (shop.isUnlocked(user.id, chapter)) {
			return readPoint(4, "您已购买过本章，可直接阅读");
		}
		if (!shop.spendPoints(user, chapter.fee)) {
			return readPoint(2, "积分不足，本章需要" + chapter.fee + "积分");
		}
		shop.unlock(user.id, chapter);
		return readPoint(3, "已扣除" + chapter.fee + "积分，请继续阅读");
	}

	private static Reply readPoint(int error, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", error);
		reply.put("msg", message);
		return Reply.json(reply);
	}

	/** The user's bookmarks in one book (articleid = book id). */
	Reply bookmarks(Request request) {
		String uid = request.param("user_id");
		String bookId = request.param("articleid");
		List<Object> rows = new ArrayList<Object>();
		for (String mark : shop.bookmarks) {
			ShopState.Chapter chapter = shop.chapters.get(mark.substring(mark.indexOf('/') + 1));
			if (mark.startsWith(uid + "/") && chapter.book.id.equals(bookId)) {
				rows.add(shop.chapterRow(chapter, uid, true));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("message", "");
		reply.put("data", rows.isEmpty() ? "" : rows);
		return Reply.json(reply);
	}

	/** articleid = book id, zjid = the chapter's article id or its number in the book. */
	Reply addBookmark(Request request) {
		User user = shop.user(request.param("user_id"));
		ShopState.Book book = shop.books.get(request.param("articleid").trim());
		if (user == null || book == null) {
			return ProfileApi.result("fail", "书籍不存在");
		}
		String zjid = request.param("zjid").trim();
		ShopState.Chapter chapter = shop.chapters.get(zjid);
		if (chapter == null || chapter.book != book) {
			int number = ShopState.toInt(zjid, 0);
			chapter = number >= 1 && number <= book.chapters.size() ? book.chapters.get(number - 1) : null;
		}
		if (chapter == null) {
			return ProfileApi.result("fail", "章节不存在");
		}
		String mark = user.id + "/" + chapter.articleId;
		if (shop.bookmarks.contains(mark)) {
			return ProfileApi.result("fail", "己有此书签");
		}
		shop.bookmarks.add(mark);
		return ProfileApi.result("success", "添加书签成功");
	}

	/** Tips a book with the user's tickets: tool1 gold (crown), tool2 silver (apple), tool3 power/normal (bear). */
	Reply tip(Request request) {
		User user = shop.user(request.param("user_id"));
		ShopState.Book book = shop.books.get(request.param("article_id"));
		int gold = ShopState.toInt(request.param("tool1"), -1);
		int silver = ShopState.toInt(request.param("tool2"), -1);
		int power = ShopState.toInt(request.param("tool3"), -1);
		if (user == null) {
			return ProfileApi.result("fail", "请先登录");
		}
		if (book == null) {
			return ProfileApi.result("fail", "作品不存在");
		}
		if (gold < 0 || silver < 0 || power < 0 || gold + silver + power == 0) {
			return ProfileApi.result("fail", "请选择打赏道具");
		}
		int haveGold = ShopState.toInt(user.goldTicketCount, 0);
		int haveSilver = ShopState.toInt(user.silverTicketCount, 0);
		int havePower = ShopState.toInt(user.normalTicketCount, 0);
		if (gold > haveGold || silver > haveSilver || power > havePower) {
			return ProfileApi.result("fail", "道具不足，可到积分商城兑换");
		}
		user.goldTicketCount = String.valueOf(haveGold - gold);
		user.silverTicketCount = String.valueOf(haveSilver - silver);
		user.normalTicketCount = String.valueOf(havePower - power);
		book.crown += gold;
		book.apple += silver;
		book.bear += power;
		return ProfileApi.result("success", "打赏成功");
	}

	// ---- favourites ----

	/** type 0: books of one top category (parent_id); type 1: goods. Rows are BookInfo with rec_id. */
	Reply favourites(Request request) {
		String uid = request.param("user_id");
		boolean goods = "1".equals(request.param("type"));
		String parent = request.param("parent_id");
		List<Object> rows = new ArrayList<Object>();
		for (int i = shop.favourites.size() - 1; i >= 0; i--) {
			ShopState.Favourite favourite = shop.favourites.get(i);
			if (!favourite.uid.equals(uid) || !favourite.kind.equals(goods ? "goods" : "article")) {
				continue;
			}
			Map<String, Object> row;
			if (goods) {
				row = goodsAsBook(shop.goods.get(favourite.itemId));
			} else {
				ShopState.Book book = shop.books.get(favourite.itemId);
				if (!parent.isEmpty() && !parent.equals(book.pid)) {
					continue;
				}
				row = shop.bookRow(book);
			}
			row.put("rec_id", favourite.recId);
			rows.add(row);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", "0");
		reply.put("totalPage", rows.size());
		reply.put("data", page(rows, request, "currentPage", 10));
		return Reply.json(reply);
	}

	private Map<String, Object> goodsAsBook(JSONObject goods) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", goods.getString("goods_id"));
		row.put("name", goods.getString("goods_name"));
		row.put("author", goods.getString("auther"));
		row.put("type", goods.getString("cat_id"));
		row.put("pid", "");
		row.put("typename", "商品");
		row.put("image", goods.getString("goods_thumb"));
		row.put("img_small", goods.getString("goods_thumb"));
		row.put("img_middle", goods.getString("goods_thumb"));
		row.put("publishTime", goods.getString("add_time").substring(0, 10));
		row.put("hot", goods.getString("sales"));
		row.put("apple", "0");
		row.put("bear", "0");
		row.put("crown", "0");
		row.put("note", goods.getString("goods_desc"));
		return row;
	}

	Reply addFavourite(Request request, String kind, String itemId) {
		User user = shop.user(request.param("user_id"));
		boolean exists = "goods".equals(kind) ? shop.goods.containsKey(itemId) : shop.books.containsKey(itemId);
		if (user == null) {
			return ProfileApi.result("fail", "请先登录");
		}
		if (!exists) {
			return ProfileApi.result("fail", "goods".equals(kind) ? "商品不存在" : "作品不存在");
		}
		if (shop.favourite(user.id, kind, itemId) != null) {
			return ProfileApi.result("fail", "已经收藏过了");
		}
		ShopState.Favourite favourite = new ShopState.Favourite();
		favourite.recId = shop.newId();
		favourite.uid = user.id;
		favourite.kind = kind;
		favourite.itemId = itemId;
		shop.favourites.add(favourite);
		return ProfileApi.result("success", "收藏成功");
	}

	/** rec_id[] (or, for goods, goods_id[]) of the user's favourites. */
	Reply removeFavourites(Request request, String kind) {
		String uid = request.param("user_id");
		List<String> recIds = ShopState.ids(request, "rec_id[]");
		List<String> goodsIds = ShopState.ids(request, "goods_id[]");
		int removed = 0;
		for (Iterator<ShopState.Favourite> it = shop.favourites.iterator(); it.hasNext();) {
			ShopState.Favourite favourite = it.next();
			if (favourite.uid.equals(uid) && favourite.kind.equals(kind)
					&& (recIds.contains(favourite.recId) || ("goods".equals(kind) && goodsIds.contains(favourite.itemId)))) {
				it.remove();
				removed++;
			}
		}
		if (removed == 0) {
			return ProfileApi.result("fail", "没有找到要删除的收藏");
		}
		return ProfileApi.result("success", "删除成功");
	}

	// ---- shop ----

	/** catid 9 图书 / 5 套装 / "" all; type 1 popular, 2 newest, 3 cheapest; total = the page count. */
	Reply goodsList(Request request) {
		String category = request.param("catid");
		String keyword = request.param("keywords").trim();
		String uid = request.param("uid");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject goods : shop.goods.values()) {
			if ((category.isEmpty() || category.equals(goods.getString("cat_id")))
					&& (keyword.isEmpty() || goods.getString("goods_name").contains(keyword))) {
				found.add(goods);
			}
		}
		final String order = request.param("type");
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				if ("1".equals(order)) {
					return b.getIntValue("sales") - a.getIntValue("sales");
				}
				if ("3".equals(order)) {
					return Double.compare(ShopState.toMoney(a.getString("shop_price")), ShopState.toMoney(b.getString("shop_price")));
				}
				return b.getString("add_time").compareTo(a.getString("add_time"));
			}
		});
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject goods : found) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", goods.getString("goods_id"));
			row.put("img", goods.getString("goods_thumb"));
			row.put("name", goods.getString("goods_name"));
			row.put("price", "￥" + goods.getString("shop_price"));
			row.put("zan", shop.favourite(uid, "goods", goods.getString("goods_id")) != null ? "1" : "3");
			row.put("sess_id", uid);
			rows.add(row);
		}
		int size = Math.max(1, ShopState.toInt(request.param("pageSize"), 10));
		Object data = page(rows, request, "page", 10);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("total", (rows.size() + size - 1) / size);
		reply.put("data", data instanceof List && ((List<?>) data).isEmpty() ? "" : data);
		return Reply.json(reply);
	}

	Reply goodsDetail(Request request) {
		JSONObject goods = shop.goods.get(request.param("id"));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (goods == null) {
			reply.put("message", "商品不存在");
			reply.put("data", data);
			return Reply.json(reply);
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		double price = ShopState.toMoney(goods.getString("shop_price"));
		double market = ShopState.toMoney(goods.getString("market_price"));
		row.put("goods_id", goods.getString("goods_id"));
		row.put("cat_id", goods.getString("cat_id"));
		row.put("goods_name", goods.getString("goods_name"));
		row.put("shop_price", "￥" + goods.getString("shop_price"));
		row.put("market_price", "￥" + goods.getString("market_price"));
		row.put("integral", goods.getString("integral"));
		row.put("zk", String.format("%.1f", market > 0 ? price * 10 / market : 10));
		row.put("auther", goods.getString("auther"));
		row.put("publisher", goods.getString("publisher"));
		row.put("goods_thumb", goods.getString("goods_thumb"));
		row.put("goods_desc", goods.getString("goods_desc"));
		JSONArray comments = goods.getJSONArray("comments");
		data.put("goods", row);
		data.put("goods_comment", comments.isEmpty() ? "" : comments);
		data.put("vipzk", shop.shop.getString("vipzk"));
		reply.put("message", "");
		reply.put("data", data);
		return Reply.json(reply);
	}

	/**
	 * The cart and orders, by act: addtocart (uid, goods_id, number; step_one=true buys just this good
	 * now), checkout (uid; rids = cart rows to check out), done (uid, checkout_id, pay_id: the order,
	 * unpaid), pay (uid, id: the billing service leaves it unpaid), delorder and confirm (uid, id;
	 * status 2 = done).
	 */
	Reply pay(Request request) {
		String act = request.param("act");
		User user = shop.user(request.param("uid"));
		if (user == null) {
			return payReply(0, "请先登录");
		}
		if ("addtocart".equals(act)) {
			JSONObject goods = shop.goods.get(request.param("goods_id"));
			int number = ShopState.toInt(request.param("number"), 0);
			if (goods == null) {
				return payReply(0, "商品不存在");
			}
			if (number < 1) {
				return payReply(0, "请选择购买数量");
			}
			ShopState.CartRow row = new ShopState.CartRow();
			row.recId = shop.newId();
			row.uid = user.id;
			row.goodsId = goods.getString("goods_id");
			row.number = number;
			if ("true".equals(request.param("step_one"))) {
				ShopState.Checkout checkout = new ShopState.Checkout();
				checkout.rows.add(row);
				return checkout(user, checkout);
			}
			for (ShopState.CartRow existing : shop.cart) {
				if (existing.uid.equals(user.id) && existing.goodsId.equals(row.goodsId)) {
					existing.number += number;
					return payReply(1, "已加入购物车");
				}
			}
			shop.cart.add(row);
			return payReply(1, "已加入购物车");
		}
		if ("checkout".equals(act)) {
			if (!request.params.containsKey("rids")) {
				List<Object> rows = new ArrayList<Object>();
				for (ShopState.CartRow row : shop.cart) {
					if (row.uid.equals(user.id)) {
						rows.add(cartRow(row));
					}
				}
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("status", 1);
				reply.put("data", rows);
				return Reply.json(reply);
			}
			List<String> rids = ShopState.ids(request, "rids");
			ShopState.Checkout checkout = new ShopState.Checkout();
			checkout.fromCart = true;
			for (ShopState.CartRow row : shop.cart) {
				if (row.uid.equals(user.id) && rids.contains(row.recId)) {
					checkout.rows.add(row);
				}
			}
			if (checkout.rows.isEmpty()) {
				return payReply(0, "请选择商品");
			}
			return checkout(user, checkout);
		}
		if ("done".equals(act)) {
			return placeOrder(user, request);
		}
		ShopState.Order order = null;
		for (ShopState.Order each : shop.orders) {
			if (each.uid.equals(user.id) && each.id.equals(request.param("id"))) {
				order = each;
			}
		}
		if ("pay".equals(act)) {
			if (order == null || !"shop".equals(order.kind)) {
				return payReply(0, "订单不存在");
			}
			return payReply(0, "支付服务暂不可用，订单未付款");
		}
		if ("delorder".equals(act)) {
			if (order == null) {
				return payReply(0, "订单不存在");
			}
			if (!"shop".equals(order.kind) || !"0".equals(order.status)) {
				return payReply(0, "该订单不能删除");
			}
			shop.orders.remove(order);
			return payReply(2, "删除成功");
		}
		if ("confirm".equals(act)) {
			if (order == null) {
				return payReply(0, "订单不存在");
			}
			if ("shop".equals(order.kind)) {
				return payReply(0, "订单尚未付款，不能确认收货");
			}
			if (!"6".equals(order.status)) {
				return payReply(0, "订单已收货");
			}
			order.status = "5";
			return payReply(2, "确认收货成功");
		}
		return payReply(0, "参数错误");
	}

	/** status 1 and the order summary the confirm-order screen reads; the checkout is kept for act=done. */
	private Reply checkout(User user, ShopState.Checkout checkout) {
		checkout.id = shop.newId();
		checkout.uid = user.id;
		shop.checkouts.put(checkout.id, checkout);
		List<Object> rows = new ArrayList<Object>();
		double amount = 0;
		int units = 0;
		for (ShopState.CartRow row : checkout.rows) {
			Map<String, Object> item = cartRow(row);
			double price = ShopState.toMoney(shop.goods.get(row.goodsId).getString("shop_price"));
			item.put("subtotal", ShopState.money(price * row.number));
			rows.add(item);
			amount += price * row.number;
			units += row.number;
		}
		double shipping = ShopState.toMoney(shop.shop.getString("shippingFee"));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("checkout_id", checkout.id);
		data.put("goods", rows);
		data.put("goods_num", String.valueOf(units));
		data.put("goods_amount", ShopState.money(amount));
		data.put("shipping_fee", ShopState.money(shipping));
		data.put("order_amount", ShopState.money(amount + shipping));
		ShopState.Address address = shop.addressOf(user.id);
		data.put("address", address == null ? "" : addressRow(address));
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("data", data);
		return Reply.json(reply);
	}

	private Reply placeOrder(User user, Request request) {
		ShopState.Checkout checkout = shop.checkouts.get(request.param("checkout_id"));
		if (checkout == null || !checkout.uid.equals(user.id)) {
			return payReply(0, "订单信息已失效，请重新结算");
		}
		ShopState.Address address = shop.addressOf(user.id);
		if (address == null) {
			return payReply(0, "请填写收货地址");
		}
		JSONObject payment = null;
		for (Object o : shop.shop.getJSONArray("payments")) {
			JSONObject each = (JSONObject) o;
			if (request.param("pay_id").isEmpty() || each.getString("pay_id").equals(request.param("pay_id"))) {
				payment = each;
				break;
			}
		}
		if (payment == null) {
			return payReply(0, "请选择支付方式");
		}
		if (checkout.fromCart) {
			for (ShopState.CartRow row : checkout.rows) {
				if (!shop.cart.contains(row)) {
					return payReply(0, "购物车已变化，请重新结算");
				}
			}
			shop.cart.removeAll(checkout.rows);
		}
		shop.checkouts.remove(checkout.id);
		ShopState.Order order = newOrder(user, "shop", "0", address);
		order.payName = payment.getString("payname");
		order.shippingFee = ShopState.toMoney(shop.shop.getString("shippingFee"));
		for (ShopState.CartRow row : checkout.rows) {
			JSONObject goods = shop.goods.get(row.goodsId);
			ShopState.OrderLine line = new ShopState.OrderLine();
			line.goodsId = row.goodsId;
			line.name = goods.getString("goods_name");
			line.thumb = goods.getString("goods_thumb");
			line.marketPrice = goods.getString("market_price");
			line.price = ShopState.toMoney(goods.getString("shop_price"));
			line.points = goods.getIntValue("integral");
			line.number = row.number;
			order.lines.add(line);
			order.goodsAmount += line.price * line.number;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("order_id", order.id);
		data.put("order_sn", order.sn);
		data.put("order_amount", ShopState.money(order.goodsAmount + order.shippingFee));
		data.put("pay_name", order.payName);
		data.put("pay_status", "0");
		data.put("message", "订单已提交，请尽快付款");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("data", data);
		return Reply.json(reply);
	}

	private ShopState.Order newOrder(User user, String kind, String status, ShopState.Address address) {
		ShopState.Order order = new ShopState.Order();
		order.id = shop.newId();
		order.sn = ShopState.today().replace("-", "") + String.format("%06d", Integer.parseInt(order.id));
		order.uid = user.id;
		order.kind = kind;
		order.status = status;
		order.addTime = ShopState.now();
		order.address = address == null ? null : copy(address);
		shop.orders.add(order);
		return order;
	}

	private static ShopState.Address copy(ShopState.Address address) {
		ShopState.Address copy = new ShopState.Address();
		copy.id = address.id;
		copy.uid = address.uid;
		copy.province = address.province;
		copy.city = address.city;
		copy.district = address.district;
		copy.address = address.address;
		copy.consignee = address.consignee;
		copy.mobile = address.mobile;
		copy.zipcode = address.zipcode;
		return copy;
	}

	private Map<String, Object> cartRow(ShopState.CartRow row) {
		JSONObject goods = shop.goods.get(row.goodsId);
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("rec_id", row.recId);
		item.put("goods_id", row.goodsId);
		item.put("goods_name", goods.getString("goods_name"));
		item.put("goods_price", "￥" + goods.getString("shop_price") + "元");
		item.put("market_price", "￥" + goods.getString("market_price") + "元");
		item.put("goods_number", String.valueOf(row.number));
		item.put("thumb_url", goods.getString("goods_thumb"));
		return item;
	}

	private Map<String, Object> addressRow(ShopState.Address address) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("address_id", address.id);
		row.put("consignee", address.consignee);
		row.put("province", shop.regionName(address.province));
		row.put("city", shop.regionName(address.city));
		row.put("district", shop.regionName(address.district));
		row.put("address", address.address);
		row.put("mobile", address.mobile);
		row.put("zipcode", address.zipcode);
		return row;
	}

	private static Reply payReply(int status, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", status);
		reply.put("data", message);
		return Reply.json(reply);
	}

	/** step=drop_goods&user_id=&rec_id[]=… removes the user's cart rows. */
	Reply cartFlow(Request request) {
		if (!"drop_goods".equals(request.param("step"))) {
			return ProfileApi.result("fail", "参数错误");
		}
		String uid = request.param("user_id");
		List<String> recIds = ShopState.ids(request, "rec_id[]");
		int removed = 0;
		for (Iterator<ShopState.CartRow> it = shop.cart.iterator(); it.hasNext();) {
			ShopState.CartRow row = it.next();
			if (row.uid.equals(uid) && recIds.contains(row.recId)) {
				it.remove();
				removed++;
			}
		}
		if (removed == 0) {
			return ProfileApi.result("fail", "删除失败");
		}
		return ProfileApi.result("success", "删除成功");
	}

	Reply payments(Request request) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("data", shop.shop.getJSONArray("payments"));
		return Reply.json(reply);
	}

	/**
	 * The user's shop and exchange orders (OrderInfoTemp rows), newest first; total = the count. handle
	 * holds what the state allows: 5 pay and 2 delete an unpaid shop order, 9 confirms receipt.
	 */
	Reply shopOrders(Request request) {
		String uid = request.param("uid");
		List<Object> rows = new ArrayList<Object>();
		for (int i = shop.orders.size() - 1; i >= 0; i--) {
			ShopState.Order order = shop.orders.get(i);
			if (!order.uid.equals(uid)) {
				continue;
			}
			boolean real = "shop".equals(order.kind);
			ShopState.Address address = order.address == null ? new ShopState.Address() : order.address;
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			int units = 0;
			List<Object> lines = new ArrayList<Object>();
			for (ShopState.OrderLine line : order.lines) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("market_price", line.marketPrice);
				item.put("goods_price", ShopState.money(line.price));
				item.put("imgurl", line.thumb);
				item.put("goodsname", line.name);
				item.put("numbers", String.valueOf(line.number));
				item.put("good_integral", String.valueOf(line.points));
				lines.add(item);
				units += line.number;
			}
			row.put("ordersn", order.sn);
			row.put("order_id", order.id);
			row.put("payfee", ShopState.money(order.shippingFee));
			row.put("order_status", order.status);
			row.put("addtime", order.addTime);
			row.put("finish_time", "");
			row.put("count", String.valueOf(units));
			row.put("total", ShopState.money(order.goodsAmount + order.shippingFee));
			row.put("handle", real && "0".equals(order.status) ? "5,2" : !real && "6".equals(order.status) ? "9" : "");
			row.put("beizhu", order.payName);
			row.put("address", text(address.address));
			row.put("provice", shop.regionName(address.province));
			row.put("city", shop.regionName(address.city));
			row.put("consignee", text(address.consignee));
			row.put("mobile", text(address.mobile));
			row.put("integral", order.points);
			row.put("isreal", real ? 1 : 0);
			row.put("virsn", "");
			row.put("goodsinfo", lines);
			rows.add(row);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("total", rows.size());
		reply.put("data", rows.isEmpty() ? "" : page(rows, request, "page", 10));
		return Reply.json(reply);
	}

	/** Received shop orders waiting for a review (OrderInfoTemp1 rows). Shop orders stay unpaid, so none arrive here. */
	Reply ordersToReview(Request request) {
		String uid = request.param("uid");
		List<Object> rows = new ArrayList<Object>();
		for (ShopState.Order order : shop.orders) {
			if (!order.uid.equals(uid) || !"shop".equals(order.kind) || !"5".equals(order.status)) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			List<Object> lines = new ArrayList<Object>();
			for (ShopState.OrderLine line : order.lines) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("goods_id", line.goodsId);
				item.put("goods_name", line.name);
				item.put("img", line.thumb);
				item.put("market_price", line.marketPrice);
				item.put("goods_price", ShopState.money(line.price));
				item.put("num", String.valueOf(line.number));
				item.put("pay_fee", ShopState.money(order.shippingFee));
				item.put("total_fee", ShopState.money(order.goodsAmount + order.shippingFee));
				lines.add(item);
			}
			row.put("order_id", order.id);
			row.put("provice", shop.regionName(order.address.province));
			row.put("city", shop.regionName(order.address.city));
			row.put("xaddress", order.address.address);
			row.put("consignee", order.address.consignee);
			row.put("mobile", order.address.mobile);
			row.put("ftime", order.addTime);
			row.put("info", lines);
			rows.add(row);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("total", rows.size());
		reply.put("data", rows.isEmpty() ? "" : rows);
		return Reply.json(reply);
	}

	// ---- points mall ----

	/**
	 * By act: list (default; page, pageSize), addtocart (user_id, id, goods_num; one_step=true exchanges
	 * at once), getcart (uid), dropgoods (rec_ids), done (uid, recids: exchanges those gift-cart rows).
	 * Exchanges spend pay points; 道具 goods become tickets at once, other goods ship to the user's address.
	 */
	Reply pointsMall(Request request) {
		String act = request.param("act");
		if ("addtocart".equals(act)) {
			User user = shop.user(request.param("user_id"));
			JSONObject goods = shop.pointsGoods.get(request.param("id"));
			int number = ShopState.toInt(request.param("goods_num"), 0);
			if (user == null) {
				return payReply(0, "请先登录");
			}
			if (goods == null) {
				return payReply(0, "礼品不存在");
			}
			if (number < 1) {
				return payReply(0, "请选择兑换数量");
			}
			ShopState.CartRow row = new ShopState.CartRow();
			row.recId = shop.newId();
			row.uid = user.id;
			row.goodsId = goods.getString("id");
			row.number = number;
			if ("true".equals(request.param("one_step"))) {
				List<ShopState.CartRow> rows = new ArrayList<ShopState.CartRow>();
				rows.add(row);
				String refused = exchange(user, rows);
				return refused != null ? payReply(0, refused) : payReply(1, "兑换成功，消耗" + points(rows) + "积分");
			}
			for (ShopState.CartRow existing : shop.giftCart) {
				if (existing.uid.equals(user.id) && existing.goodsId.equals(row.goodsId)) {
					existing.number += number;
					return payReply(1, "已加入礼品车");
				}
			}
			shop.giftCart.add(row);
			return payReply(1, "已加入礼品车");
		}
		if ("getcart".equals(act)) {
			List<Object> rows = new ArrayList<Object>();
			for (ShopState.CartRow row : shop.giftCart) {
				if (row.uid.equals(request.param("uid"))) {
					JSONObject goods = shop.pointsGoods.get(row.goodsId);
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("rec_id", row.recId);
					item.put("goods_id", row.goodsId);
					item.put("goods_name", goods.getString("name"));
					item.put("thumb_url", goods.getString("img"));
					item.put("integral", goods.getIntValue("intergral"));
					item.put("market_price", "￥" + goods.getString("market_price"));
					item.put("goods_number", String.valueOf(row.number));
					rows.add(item);
				}
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("status", 1);
			reply.put("data", rows);
			return Reply.json(reply);
		}
		if ("dropgoods".equals(act)) {
			List<String> recIds = ShopState.ids(request, "rec_ids");
			int removed = 0;
			for (Iterator<ShopState.CartRow> it = shop.giftCart.iterator(); it.hasNext();) {
				if (recIds.contains(it.next().recId)) {
					it.remove();
					removed++;
				}
			}
			return removed == 0 ? payReply(0, "删除失败") : payReply(1, "删除成功");
		}
		if ("done".equals(act)) {
			User user = shop.user(request.param("uid"));
			if (user == null) {
				return payReply(0, "请先登录");
			}
			List<String> recIds = ShopState.ids(request, "recids");
			List<ShopState.CartRow> rows = new ArrayList<ShopState.CartRow>();
			for (ShopState.CartRow row : shop.giftCart) {
				if (row.uid.equals(user.id) && recIds.contains(row.recId)) {
					rows.add(row);
				}
			}
			if (rows.isEmpty()) {
				return payReply(0, "请选择礼品");
			}
			String refused = exchange(user, rows);
			if (refused != null) {
				return payReply(0, refused);
			}
			shop.giftCart.removeAll(rows);
			return payReply(1, "兑换成功，消耗" + points(rows) + "积分");
		}
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject goods : shop.pointsGoods.values()) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", goods.getString("id"));
			item.put("name", goods.getString("name"));
			item.put("img", goods.getString("img"));
			item.put("intergral", goods.getString("intergral"));
			item.put("goods_brief", goods.getString("goods_brief"));
			item.put("catname", goods.getString("catname"));
			item.put("market_price", "￥" + goods.getString("market_price"));
			rows.add(item);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", 1);
		reply.put("total", rows.size());
		reply.put("data", page(rows, request, "page", 10));
		return Reply.json(reply);
	}

	private int points(List<ShopState.CartRow> rows) {
		int points = 0;
		for (ShopState.CartRow row : rows) {
			points += shop.pointsGoods.get(row.goodsId).getIntValue("intergral") * row.number;
		}
		return points;
	}

	/**
	 * Spends the points of the rows, hands out 道具 as tickets and records the exchange order (6
	 * awaiting receipt when something ships, else 5). Returns null, or why it was refused.
	 */
	private String exchange(User user, List<ShopState.CartRow> rows) {
		int points = points(rows);
		boolean real = false;
		for (ShopState.CartRow row : rows) {
			real |= !"道具".equals(shop.pointsGoods.get(row.goodsId).getString("catname"));
		}
		ShopState.Address address = shop.addressOf(user.id);
		if (real && address == null) {
			return "请填写收货地址";
		}
		if (!shop.spendPoints(user, points)) {
			return "积分不足，需要" + points + "积分，当前" + user.payPoints + "积分";
		}
		ShopState.Order order = newOrder(user, "exchange", real ? "6" : "5", real ? address : null);
		order.points = points;
		for (ShopState.CartRow row : rows) {
			JSONObject goods = shop.pointsGoods.get(row.goodsId);
			ShopState.OrderLine line = new ShopState.OrderLine();
			line.goodsId = row.goodsId;
			line.name = goods.getString("name");
			line.thumb = goods.getString("img");
			line.marketPrice = goods.getString("market_price");
			line.points = goods.getIntValue("intergral");
			line.number = row.number;
			order.lines.add(line);
			String tool = goods.getString("tool");
			if ("gold".equals(tool)) {
				user.goldTicketCount = String.valueOf(ShopState.toInt(user.goldTicketCount, 0) + row.number);
			} else if ("silver".equals(tool)) {
				user.silverTicketCount = String.valueOf(ShopState.toInt(user.silverTicketCount, 0) + row.number);
			} else if ("power".equals(tool)) {
				user.normalTicketCount = String.valueOf(ShopState.toInt(user.normalTicketCount, 0) + row.number);
			}
		}
		return null;
	}

	/**
	 * Exchange orders (extension_code=exchange_goods) or shop orders, by status: 6 awaiting receipt, 5
	 * received. Only exchange orders await receipt (shop orders stay unpaid), so type 6 lists those.
	 */
	Reply exchangeOrders(Request request) {
		String uid = request.param("user_id");
		String kind = "exchange_goods".equals(request.param("extension_code")) || "6".equals(request.param("type")) ? "exchange" : "shop";
		String status = request.param("type");
		List<Object> rows = new ArrayList<Object>();
		for (int i = shop.orders.size() - 1; i >= 0; i--) {
			ShopState.Order order = shop.orders.get(i);
			if (order.uid.equals(uid) && order.kind.equals(kind) && (status.isEmpty() || status.equals(order.status))) {
				rows.add(orderRow(order));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", "success");
		reply.put("totalPage", rows.isEmpty() ? "" : String.valueOf(rows.size()));
		Object data = page(rows, request, "currentPage", 10);
		reply.put("data", rows.isEmpty() ? "" : data);
		return Reply.json(reply);
	}

	/** An order as the app's OrderInfo, consignee as an object. */
	private Map<String, Object> orderRow(ShopState.Order order) {
		ShopState.Address address = order.address == null ? new ShopState.Address() : order.address;
		String province = shop.regionName(address.province);
		String city = shop.regionName(address.city);
		Map<String, Object> consignee = new LinkedHashMap<String, Object>();
		consignee.put("consignee", text(address.consignee));
		consignee.put("province", province);
		consignee.put("city", city);
		consignee.put("address", text(address.address));
		consignee.put("mobile", text(address.mobile));
		List<Object> lines = new ArrayList<Object>();
		for (ShopState.OrderLine line : order.lines) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("goods_id", line.goodsId);
			item.put("goods_name", line.name);
			item.put("goods_thumb", line.thumb);
			item.put("exchangintegral", String.valueOf(line.points));
			item.put("integral", String.valueOf(line.points * line.number));
			item.put("add_time", order.addTime);
			item.put("shop_price", "¥" + ShopState.money(line.price) + "元");
			item.put("market_price", "¥" + line.marketPrice + "元");
			item.put("num", String.valueOf(line.number));
			lines.add(item);
		}
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("order_id", order.id);
		row.put("order_sn", order.sn);
		row.put("add_time", order.addTime);
		row.put("province", province);
		row.put("city", city);
		row.put("address", text(address.address));
		row.put("mobile", text(address.mobile));
		row.put("tel", shop.shop.getString("serviceTel"));
		row.put("shipping_fee", ShopState.money(order.shippingFee));
		row.put("consignee", consignee);
		row.put("goods", lines);
		return row;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	// ---- addresses and regions ----

	/** Saves the user's shipping address (one per user; address_id updates it); error 2 = saved. */
	Reply saveAddress(Request request) {
		User user = shop.user(request.param("uid"));
		String province = request.param("province");
		String city = request.param("city");
		JSONObject cityRegion = shop.regions.get(city);
		String message = null;
		if (user == null) {
			message = "请先登录";
		} else if (request.param("consignee").trim().isEmpty()) {
			message = "请填写收货人";
		} else if (!request.param("mobile").trim().matches("^1[3-9]\\d{9}$")) {
			message = "手机号码不正确";
		} else if (!shop.regions.containsKey(province) || cityRegion == null
				|| !province.equals(cityRegion.getString("parent_id"))) {
			message = "请选择省份和城市";
		} else if (request.param("address").trim().isEmpty()) {
			message = "请填写详细地址";
		}
		if (message != null) {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("error", 1);
			reply.put("message", message);
			return Reply.json(reply);
		}
		ShopState.Address address = shop.addresses.get(request.param("address_id"));
		if (address == null || !address.uid.equals(user.id)) {
			address = shop.addressOf(user.id);
		}
		if (address == null) {
			address = new ShopState.Address();
			address.id = shop.newId();
			address.uid = user.id;
			shop.addresses.put(address.id, address);
		}
		address.province = province;
		address.city = city;
		address.district = request.param("district");
		address.address = request.param("address").trim();
		address.consignee = request.param("consignee").trim();
		address.mobile = request.param("mobile").trim();
		address.zipcode = request.param("zipcode");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("error", 2);
		reply.put("message", "保存成功");
		reply.put("address_id", address.id);
		return Reply.json(reply);
	}

	/** The regions under parent_id (1 = the country's provinces). */
	Reply regions(Request request) {
		String parent = request.param("parent_id");
		if (!shop.regions.containsKey(parent)) {
			Map<String, Object> reply = ProfileApi.result("fail");
			reply.put("message", "地区不存在");
			reply.put("data", "");
			return Reply.json(reply);
		}
		List<Object> rows = new ArrayList<Object>();
		for (JSONObject region : shop.regions.values()) {
			if (parent.equals(region.getString("parent_id"))) {
				rows.add(region);
			}
		}
		Map<String, Object> reply = ProfileApi.result("success");
		reply.put("data", rows);
		return Reply.json(reply);
	}

	// ---- submissions and games ----

	/** The user's submissions with is_open = isopen (0 pending, 1 accepted, 2 rejected); totalPage = the count. */
	Reply submissions(Request request) {
		List<Object> rows = new ArrayList<Object>();
		for (Object o : shop.site.getJSONArray("submissions")) {
			JSONObject item = (JSONObject) o;
			if (item.getString("user_id").equals(request.param("user_id"))
					&& item.getString("is_open").equals(request.param("isopen"))) {
				rows.add(item);
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("message", "");
		reply.put("totalPage", String.valueOf(rows.size()));
		reply.put("data", rows.isEmpty() ? "" : page(rows, request, "currentPage", 10));
		return Reply.json(reply);
	}

	Reply games(Request request) {
		Map<String, Object> reply = ProfileApi.result("success");
		reply.put("data", page(new ArrayList<Object>(shop.site.getJSONArray("games")), request, "page", 1000));
		return Reply.json(reply);
	}

	/** One page of rows by the page parameter (from 1) and pageSize. */
	private static List<Object> page(List<Object> rows, Request request, String pageParam, int defaultSize) {
		int size = Math.max(1, ShopState.toInt(request.param("pageSize"), defaultSize));
		int page = Math.max(1, ShopState.toInt(request.param(pageParam), 1));
		int from = Math.min(rows.size(), (page - 1) * size);
		return new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size)));
	}
}
