package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start's jobs: QiandaoActivity's daily sign-in (day 1–7 of a streak, once a day), and the gift
 * shops of the M豆兑换 and 积分兑换 tabs (b-gifts.json) with one gift cart per shop and user. A cart
 * takes what the user's balance covers; checking it out spends meiCoin or pay points and is refused
 * when they are short. The meiCoin/ and redeem/ paths are served bare (as ServerUrl sends them) and
 * under /mlwh-app/ (as the wode screens do).
 */
public class StartApi {
	/** Where the gift pictures and detail pages are served (any host reaches this server). */
	static final String HOST = "http://203.0.113.10:8081/";

	private final State state;
	private final Shop meiCoin = new Shop("meiCoin", "M豆");
	private final Shop redeem = new Shop("redeem", "积分");
	/** Each user's last sign-in day and its place (1–7) in the streak. */
	private final Map<String, SignIn> signIns = new HashMap<String, SignIn>();
	private int lastCartId = 0;

	public StartApi(State state) throws IOException {
		this.state = state;
		JSONObject gifts = JSON.parseObject(State.readData("b-gifts.json"));
		for (Object o : gifts.getJSONArray("meiCoinGifts")) {
			JSONObject gift = (JSONObject) o;
			meiCoin.gifts.put(gift.getString("id"), gift);
		}
		for (Object o : gifts.getJSONArray("redeemGifts")) {
			JSONObject gift = (JSONObject) o;
			redeem.gifts.put(gift.getString("id"), gift);
		}
	}

	public void register(Routes routes) {
		routes.add("/userBaseInfo/getSignUpStatus.do", this::signUpStatus);
		routes.add("/userBaseInfo/signUp.do", this::signUp);
		add(routes, "meiCoin/meiCoinGiftList.do", r -> giftList(meiCoin, r));
		add(routes, "meiCoin/addToCart.do", r -> addToCart(meiCoin, r));
		add(routes, "meiCoin/meiCoinCart.do", r -> cart(meiCoin, r));
		add(routes, "meiCoin/removeProdFromCart.do", r -> removeFromCart(meiCoin, r));
		add(routes, "meiCoin/meiCoinCartPayForGift.do", r -> payForGift(meiCoin, r));
		add(routes, "redeem/redeemGiftList.do", r -> giftList(redeem, r));
		add(routes, "redeem/redeemGiftInfo.do", r -> giftInfo(redeem, r));
		add(routes, "redeem/addToCart.do", r -> addToCart(redeem, r));
		add(routes, "redeem/redeemCart.do", r -> cart(redeem, r));
		add(routes, "redeem/removeProdFromCart.do", r -> removeFromCart(redeem, r));
		add(routes, "redeem/redeemCartPayForGift.do", r -> payForGift(redeem, r));
		routes.add("/html/gift.html", this::giftPage);
	}

	/** A gift of either shop, by id; null when neither has it. */
	JSONObject gift(String id) {
		return redeem.gifts.containsKey(id) ? redeem.gifts.get(id) : meiCoin.gifts.get(id);
	}

	private void add(Routes routes, String path, Endpoint endpoint) {
		Endpoint locked = request -> {
			synchronized (this) {
				return endpoint.handle(request);
			}
		};
		routes.add("/" + path, locked);
		routes.add("/mlwh-app/" + path, locked);
	}

	// ---- daily sign-in ----

	static class SignIn {
		LocalDate day;
		int streakDay;
	}

	/** data {day: today's streak day "1".."7", status: "1" signed today, "0" not yet}. */
	synchronized Reply signUpStatus(Request request) {
		User user = state.usersById.get(request.param("userId"));
		if (user == null) {
			return Reply.fail("用户不存在");
		}
		SignIn signIn = signIns.get(user.id);
		boolean signed = signIn != null && signIn.day.equals(LocalDate.now());
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("day", String.valueOf(signed ? signIn.streakDay : nextStreakDay(signIn)));
		data.put("status", signed ? "1" : "0");
		return Reply.ok(data);
	}

	synchronized Reply signUp(Request request) {
		User user = state.usersById.get(request.param("userId"));
		if (user == null) {
			return Reply.fail("用户不存在");
		}
		SignIn signIn = signIns.get(user.id);
		LocalDate today = LocalDate.now();
		if (signIn != null && signIn.day.equals(today)) {
			return Reply.fail("今天已经签到过了");
		}
		SignIn next = new SignIn();
		next.day = today;
		next.streakDay = nextStreakDay(signIn);
		signIns.put(user.id, next);
		state.taskDone(user.id, "signin");
		return Reply.ok();
	}

	/** The streak goes on from yesterday's sign-in (after day 7 it starts again at 1), else starts at 1. */
	private static int nextStreakDay(SignIn last) {
		if (last == null || !last.day.equals(LocalDate.now().minusDays(1))) {
			return 1;
		}
		return last.streakDay % 7 + 1;
	}

	// ---- gift shops and carts ----

	/** One gift shop: its gifts by id, its currency's user balance, and its cart rows. */
	class Shop {
		final String name;
		final String currency;
		final Map<String, JSONObject> gifts = new LinkedHashMap<String, JSONObject>();
		final List<CartRow> cart = new ArrayList<CartRow>();

		Shop(String name, String currency) {
			this.name = name;
			this.currency = currency;
		}

		int price(JSONObject gift) {
			return ShopState.toInt(gift.getString(this == meiCoin ? "needMeiCoin" : "needScore"), 0);
		}

		int balance(User user) {
			return ShopState.toInt(this == meiCoin ? user.meiCoin : user.payPoints, 0);
		}

		void setBalance(User user, int value) {
			if (this == meiCoin) {
				user.meiCoin = String.valueOf(value);
			} else {
				user.payPoints = String.valueOf(value);
			}
		}

		String shortOf(User user, int cost) {
			return currency + "不足，需要" + cost + currency + "，当前" + balance(user) + currency;
		}
	}

	static class CartRow {
		String id;
		String userId;
		String prodId;
		int prodNum;
	}

	/** A gift as data.jiFenDaoJuDto reads it: every value a string, image and detail page as URLs. */
	private Map<String, Object> giftRow(Shop shop, JSONObject gift) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String key : gift.keySet()) {
			row.put(key, gift.getString(key));
		}
		row.put("imgUrl", HOST + gift.getString("imgUrl"));
		row.put("htmlPath", HOST + "html/gift.html?shop=" + shop.name + "&id=" + gift.getString("id"));
		return row;
	}

	/** pageNumber (from 1) and pageSize (default 10); data = the page's gifts. */
	Reply giftList(Shop shop, Request request) {
		int page = Math.max(1, ShopState.toInt(request.param("pageNumber"), 1));
		int size = Math.max(1, ShopState.toInt(request.param("pageSize"), 10));
		List<Object> rows = new ArrayList<Object>();
		int index = 0;
		for (JSONObject gift : shop.gifts.values()) {
			if (index >= (page - 1) * size && index < page * size) {
				rows.add(giftRow(shop, gift));
			}
			index++;
		}
		return Reply.ok(rows);
	}

	Reply giftInfo(Shop shop, Request request) {
		JSONObject gift = shop.gifts.get(request.param("id"));
		if (gift == null) {
			return Reply.fail("礼品不存在");
		}
		return Reply.ok(giftRow(shop, gift));
	}

	/** The gift's detail page (htmlPath), opened in the app's web view. */
	synchronized Reply giftPage(Request request) {
		Shop shop = "meiCoin".equals(request.param("shop")) ? meiCoin : redeem;
		JSONObject gift = shop.gifts.get(request.param("id"));
		if (gift == null) {
			return Reply.notFound();
		}
		String html = "<html><head><meta charset=\"UTF-8\"></head><body><h3>" + escape(gift.getString("name"))
				+ "</h3><p>" + escape(gift.getString("detail")) + "</p><p>" + shop.price(gift) + shop.currency
				+ "</p></body></html>";
		return Reply.file("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * id (gift), userId, prodNum: adds to the user's cart of this shop (the same gift adds up in one
	 * row). Refused when the stock is short or the whole cart would cost more than the user's balance.
	 */
	Reply addToCart(Shop shop, Request request) {
		User user = state.usersById.get(request.param("userId"));
		if (user == null) {
			return Reply.fail("请先登录");
		}
		JSONObject gift = shop.gifts.get(request.param("id"));
		if (gift == null) {
			return Reply.fail("礼品不存在");
		}
		int num = ShopState.toInt(request.param("prodNum"), 1);
		if (num < 1) {
			return Reply.fail("数量错误");
		}
		CartRow existing = null;
		int cost = shop.price(gift) * num;
		for (CartRow row : shop.cart) {
			if (row.userId.equals(user.id)) {
				cost += shop.price(shop.gifts.get(row.prodId)) * row.prodNum;
				if (row.prodId.equals(gift.getString("id"))) {
					existing = row;
				}
			}
		}
		if ((existing == null ? 0 : existing.prodNum) + num > ShopState.toInt(gift.getString("storenNum"), 0)) {
			return Reply.fail("库存不足");
		}
		if (cost > shop.balance(user)) {
			return Reply.fail(shop.shortOf(user, cost));
		}
		if (existing == null) {
			existing = new CartRow();
			existing.id = String.valueOf(++lastCartId);
			existing.userId = user.id;
			existing.prodId = gift.getString("id");
			shop.cart.add(existing);
		}
		existing.prodNum += num;
		return Reply.ok();
	}

	/** userId: data = the cart's rows as data.lipinshopCartDto reads them. */
	Reply cart(Shop shop, Request request) {
		User user = state.usersById.get(request.param("userId"));
		if (user == null) {
			return Reply.fail("请先登录");
		}
		List<Object> rows = new ArrayList<Object>();
		for (CartRow row : shop.cart) {
			if (row.userId.equals(user.id)) {
				JSONObject gift = shop.gifts.get(row.prodId);
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", row.id);
				item.put("prodId", row.prodId);
				item.put("prodNum", String.valueOf(row.prodNum));
				item.put("name", gift.getString("name"));
				item.put("depict", gift.getString("depict"));
				item.put("imgUrl", HOST + gift.getString("imgUrl"));
				item.put("needMeiCoin", gift.getString("needMeiCoin"));
				item.put("needScore", gift.getString("needScore"));
				rows.add(item);
			}
		}
		return Reply.ok(rows);
	}

	/** id: cart row ids, comma-separated. */
	Reply removeFromCart(Shop shop, Request request) {
		List<String> ids = list(request.param("id"));
		int removed = 0;
		for (Iterator<CartRow> it = shop.cart.iterator(); it.hasNext();) {
			if (ids.contains(it.next().id)) {
				it.remove();
				removed++;
			}
		}
		return removed == 0 ? Reply.fail("礼品车中没有这些礼品") : Reply.ok();
	}

	/**
	 * userId, cartId and goodsNum (comma-separated, in the same order), addressId: exchanges those cart
	 * rows at the given counts; without cartId, the goodsId gifts (buy now), leaving the cart as it is.
	 * Spends the balance, takes the stock and empties the rows; refused, with nothing changed, when a
	 * row is not the user's, the stock or the balance is short, or no address.
	 */
	Reply payForGift(Shop shop, Request request) {
		User user = state.usersById.get(request.param("userId"));
		if (user == null) {
			return Reply.fail("请先登录");
		}
		if (request.param("addressId").isEmpty()) {
			return Reply.fail("请先添加收货地址");
		}
		boolean buyNow = request.param("cartId").isEmpty();
		List<String> cartIds = list(request.param(buyNow ? "goodsId" : "cartId"));
		List<String> nums = list(request.param("goodsNum"));
		if (cartIds.isEmpty()) {
			return Reply.fail("请选择要兑换的礼品");
		}
		List<CartRow> rows = new ArrayList<CartRow>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		int cost = 0;
		for (int i = 0; i < cartIds.size(); i++) {
			CartRow row = null;
			for (CartRow r : shop.cart) {
				if (!buyNow && r.id.equals(cartIds.get(i)) && r.userId.equals(user.id)) {
					row = r;
				}
			}
			if (buyNow && shop.gifts.containsKey(cartIds.get(i))) {
				row = new CartRow(); // a buy-now gift, not a gift-cart row
				row.prodId = cartIds.get(i);
				row.prodNum = 1;
			}
			if (row == null) {
				return Reply.fail("礼品车中没有该礼品");
			}
			int num = i < nums.size() ? ShopState.toInt(nums.get(i), row.prodNum) : row.prodNum;
			if (num < 1) {
				return Reply.fail("数量错误");
			}
			JSONObject gift = shop.gifts.get(row.prodId);
			Integer before = counts.get(row.prodId);
			counts.put(row.prodId, (before == null ? 0 : before) + num);
			if (counts.get(row.prodId) > ShopState.toInt(gift.getString("storenNum"), 0)) {
				return Reply.fail(gift.getString("name") + "库存不足");
			}
			cost += shop.price(gift) * num;
			rows.add(row);
		}
		if (cost > shop.balance(user)) {
			return Reply.fail(shop.shortOf(user, cost));
		}
		shop.setBalance(user, shop.balance(user) - cost);
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			JSONObject gift = shop.gifts.get(entry.getKey());
			gift.put("storenNum", String.valueOf(ShopState.toInt(gift.getString("storenNum"), 0) - entry.getValue()));
		}
		shop.cart.removeAll(rows);
		return Reply.ok();
	}

	private static List<String> list(String text) {
		List<String> items = new ArrayList<String>();
		for (String item : text.split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}
}
