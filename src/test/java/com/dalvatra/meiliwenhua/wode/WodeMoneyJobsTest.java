/*
 * Drives the account screens for gifts, addresses, orders, sign-in, M豆 logs and withdrawal under
 * Robolectric against a fake server, and checks both what the screens show and what the server
 * state holds afterward. Each test logs in first, opens activities through the Screens helpers and
 * waits with Await.until for data that loads asynchronously. Taps that should end in a toast go
 * through tapAfterGuardAndWaitForToast. The server is a static class rule shared by every test in
 * the class, so tests that depend on the M豆 balance read it at their start instead of assuming a
 * fixed value.
 */
package com.dalvatra.meiliwenhua.wode;

import static com.dalvatra.meiliwenhua.Screens.list;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextForResult;
import static com.dalvatra.meiliwenhua.Screens.nextIntent;
import static com.dalvatra.meiliwenhua.Screens.row;
import static com.dalvatra.meiliwenhua.Screens.rows;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tap;
import static com.dalvatra.meiliwenhua.Screens.tapAfterGuardAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static com.dalvatra.meiliwenhua.wode.Wode.chooseArea;
import static com.dalvatra.meiliwenhua.wode.Wode.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.Screens;
import com.dalvatra.meiliwenhua.data.addressDto;
import com.dalvatra.meiliwenhua.data.lipinshopCartDto;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import server.ServerRule;
import server.User;

/** Family B's "my account" jobs with goods and money: carts, addresses, orders, sign-in, M豆 logs, withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class WodeMoneyJobsTest {
	/**
	 * One server for the whole class; assertions read its state directly through server.server().
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	@Before
	public void logIn() throws Exception {
		Screens.forgetTaps();
		// Tests treat this account as user id "1" on the server (see me() and addressesOf("1")); a
		// test may log in again as another account.
		login("13800000001", "123456");
	}

	/**
	 * Reads the user from the server state itself, so values reflect what the server applied, not
	 * what a screen shows.
	 */
	private static User me() {
		return server.server().state().usersById.get("1");
	}

	private static int meiCoin() {
		// meiCoin is held as a string, so it must parse as an int or the test fails with
		// NumberFormatException.
		return Integer.parseInt(me().meiCoin);
	}

	// ---- jobs ----

	@Test
	public void giftCartDeletesAndExchangesTheChosenGifts() {
		// Adds two gifts to the cart from their detail screens, waiting for shuming to fill so the
		// page has loaded before the add tap.
		for (String id : new String[] {"201", "202"}) {
			WodeJifenLipinInfoActivity gift = start(WodeJifenLipinInfoActivity.class, new Intent().putExtra("id", id).putExtra("pos", 1));
			Await.until(() -> text(gift, R.id.shuming).length() > 0);
			tapAfterGuardAndWaitForToast(gift, R.id.jiarugwc, "添加成功");
		}
		LiPinGouWuCheActivity a = start(LiPinGouWuCheActivity.class, new Intent());
		ListView cart = (ListView) a.findViewById(R.id.list);
		Await.until(() -> rows(cart) == 2);
		assertEquals("去兑换", text(a, R.id.jiarugwc));

		// Only the second row is checked, so delete, after the confirm dialog, removes that one
		// gift and leaves one row.
		tap(row(cart, 1).findViewById(R.id.gouxuan));
		tap(a.findViewById(R.id.title_right_btn));
		Screens.confirmDialog("确定要删除所有选择的吗？");
		Await.until(() -> rows(cart) == 1);

		View left = row(cart, 0);
		tap(left.findViewById(R.id.gouxuan));
		// One tap on plus must show 2 in et01, and the order below must carry that 2 as prodNum.
		tap(left.findViewById(R.id.btjia));
		assertEquals("2", text(left, R.id.et01));
		tap(a.findViewById(R.id.jiarugwc));
		// Checkout must open order confirmation with type "2" and only the checked gift in the
		// serializable list.
		Intent order = nextIntent(a, WodeQuerendingdanActivity.class);
		assertEquals("2", order.getStringExtra("type"));
		@SuppressWarnings("unchecked")
		List<lipinshopCartDto> chosen = (List<lipinshopCartDto>) order.getSerializableExtra("lipinselectedGoods");
		assertEquals(1, chosen.size());
		assertEquals("2", chosen.get(0).getProdNum());
	}

	@Test
	public void manageShippingAddresses() {
		// Built with a controller rather than start() so the test can pause and resume this same
		// screen later.
		ActivityController<WodeShouHuoDiZhiActivity> screen = Robolectric.buildActivity(WodeShouHuoDiZhiActivity.class, new Intent()).setup();
		WodeShouHuoDiZhiActivity a = screen.get();
		ListView list = (ListView) a.findViewById(R.id.list);
		Await.until(() -> rows(list) == 2);
		// The first address starts checked.
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.gouxuan)).isChecked());
		assertEquals("收货地址：北京市北京市朝阳区建国路1号", text(row(list, 0), R.id.xxdz));

		tap(a.findViewById(R.id.xzshdz));
		WodeBianJiShouHuoDiZhi add = next(a, WodeBianJiShouHuoDiZhi.class);
		type(add, R.id.edit1, "王芳");
		type(add, R.id.edit2, "13900001111");
		type(add, R.id.edit3, "310000");
		type(add, R.id.edit4, "西湖路8号");
		tap(add.findViewById(R.id.but1));
		// Province and city are picked on the area chooser screen, whose result returns to the
		// edit screen.
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "浙江省");
		tap(add.findViewById(R.id.but2));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "杭州市");
		tapAfterGuardAndWaitForToast(add, R.id.tvTopRight, "保存成功");
		// The new address is stored third on the server, at index 2, after the two already listed.
		assertEquals("王芳 13900001111 浙江省杭州市西湖路8号", server.server().wode().addressesOf("1").get(2));

		// The test relies on this pause and resume to make the screen reload, so that the new
		// address appears as a third row.
		screen.pause().resume();
		Await.until(() -> rows(list) == 3);
		View second = row(list, 1);
		// With the second row checked, the top-right button opens that address for editing,
		// prefilled, with its district on but3.
		tap(second.findViewById(R.id.gouxuan));
		tap(a.findViewById(R.id.tvTopRight));
		WodeBianJiShouHuoDiZhi edit = next(a, WodeBianJiShouHuoDiZhi.class);
		assertEquals("南山区", text(edit, R.id.but3));
		type(edit, R.id.edit1, "李小明");
		tapAfterGuardAndWaitForToast(edit, R.id.tvTopRight, "保存成功");
		// Only the name changed; phone, region and street are kept from the stored address.
		assertEquals("李小明 13800000001 广东省深圳市南山区科技园2号", server.server().wode().addressesOf("1").get(1));

		// ok returns the checked address to the caller with result code 10.
		tap(a.findViewById(R.id.ok));
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals("科技园2号", ((addressDto) shadowOf(a).getResultIntent().getSerializableExtra("addressDto")).getAddress());
	}

	@Test
	public void shippingAddressDropsTheDistrictOfAnEarlierCity() {
		// The address list for this account, user "2", must hold only the new address afterward,
		// as the final assertion shows.
		login("13800000002", "abc12345");
		// The xzshdz extra opens the edit screen for a new address.
		WodeBianJiShouHuoDiZhi add = start(WodeBianJiShouHuoDiZhi.class, new Intent().putExtra("xzshdz", "xzshdz"));
		type(add, R.id.edit1, "王芳");
		type(add, R.id.edit2, "13900001111");
		type(add, R.id.edit3, "310000");
		type(add, R.id.edit4, "西湖路8号");
		tap(add.findViewById(R.id.but1));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "广东省");
		tap(add.findViewById(R.id.but2));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "广州市");
		tap(add.findViewById(R.id.but3));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "天河区");
		// Choosing a new province and city after a district must clear that district, so 天河区 is
		// not saved.
		tap(add.findViewById(R.id.but1));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "浙江省");
		tap(add.findViewById(R.id.but2));
		chooseArea(add, nextForResult(add, AreaChooseActivity.class), "杭州市");
		tapAfterGuardAndWaitForToast(add, R.id.tvTopRight, "保存成功");
		assertEquals("[王芳 13900001111 浙江省杭州市西湖路8号]", server.server().wode().addressesOf("2").toString());
	}

	@Test
	public void myOrdersByStateCancelAndConfirmReceipt() {
		WodeDingdanActivity a = start(WodeDingdanActivity.class, new Intent());
		List<Fragment> tabs = a.getSupportFragmentManager().getFragments();
		// Four tab fragments; the test uses tab 0 (unpaid), 2 (to receive) and 3 (all), each
		// loading its own list.
		assertEquals(4, tabs.size());
		ListView unpaid = list(tabs.get(0));
		ListView toReceive = list(tabs.get(2));
		ListView all = list(tabs.get(3));
		Await.until(() -> rows(unpaid) == 1 && rows(toReceive) == 1 && rows(all) == 4);
		assertEquals("待付款", text(row(unpaid, 0), R.id.tvState));
		assertEquals("古风书签礼盒 ×2", text(row(unpaid, 0), R.id.tvGoods));
		assertEquals("合计：¥49.80", text(row(unpaid, 0), R.id.tvPrice));

		// Payment fails and the order stays unpaid, so its row is still there for the cancel tap.
		tapAfterGuardAndWaitForToast(row(unpaid, 0).findViewById(R.id.tvPay), "支付未完成：支付服务暂不可用，订单20240401900001待付款");
		tapAfterGuardAndWaitForToast(row(unpaid, 0).findViewById(R.id.tvCancel), "操作成功");
		Await.until(() -> rows(unpaid) == 0);
		tapAfterGuardAndWaitForToast(row(toReceive, 0).findViewById(R.id.tvConfirm), "操作成功");
		Await.until(() -> rows(toReceive) == 0);
		// The entries read order number, state and total: the cancelled order now has state 6 and
		// the received one state 5.
		assertTrue(server.server().mall().ordersOf("1").contains("20240401900001 6 49.80"));
		assertTrue(server.server().mall().ordersOf("1").toString().contains("20240310900003 5 "));
	}

	@Test
	public void signInOnceADayForItsMeidou() {
		// Read before the screen opens, so the +15 is checked against whatever balance earlier
		// tests left.
		int before = meiCoin();
		WodeQiandaoActivity a = start(WodeQiandaoActivity.class, new Intent());
		Await.until(() -> text(a, R.id.tvTotalMeidou).length() > 0);
		assertEquals("连续签到02天", text(a, R.id.tvContinuousQiandao));
		assertEquals("今天可领15魅豆", text(a, R.id.tv_bonus));
		assertEquals("签到", text(a, R.id.tvQiandao));
		// A second screen opened before signing in keeps its enabled button; it is used below to
		// check that the server refuses a repeat.
		WodeQiandaoActivity other = start(WodeQiandaoActivity.class, new Intent());
		Await.until(() -> "签到".equals(text(other, R.id.tvQiandao)));

		tapAfterGuardAndWaitForToast(a, R.id.llQiandao, "签到成功，获得15个魅豆");
		assertEquals(String.valueOf(before + 15), text(a, R.id.tvTotalMeidou));
		// After signing in, the bonus line switches to tomorrow's amount and the button is
		// disabled.
		assertEquals("明日可领20魅豆", text(a, R.id.tv_bonus));
		assertEquals(before + 15, meiCoin());
		assertFalse(a.findViewById(R.id.llQiandao).isEnabled());

		// The stale screen's tap reaches the server, which refuses a second sign-in on the same
		// day and leaves the balance unchanged.
		tapAfterGuardAndWaitForToast(other, R.id.llQiandao, "今天已经签到过了");
		assertEquals(before + 15, meiCoin());
		WodeQiandaoActivity again = start(WodeQiandaoActivity.class, new Intent());
		Await.until(() -> "已签到".equals(text(again, R.id.tvQiandao)));
		// A fresh screen shows the streak grown from 02 to 03.
		assertEquals("连续签到03天", text(again, R.id.tvContinuousQiandao));
	}

	@Test
	public void meidouIncomeAndRechargeLogs() {
		ChongZhiLogActivity recharges = start(ChongZhiLogActivity.class, new Intent());
		ListView charged = list(recharges);
		Await.until(() -> rows(charged) == 2);
		View april = row(charged, 0);
		assertEquals("2024年4月充值", text(april, R.id.tvMonth));
		assertEquals("5元", text(april, R.id.tvMonthTotalRmb));
		assertEquals("50个", text(april, R.id.tvRmb));
		// llMonth visible on the second row means that row starts its own month header.
		assertEquals(View.VISIBLE, row(charged, 1).findViewById(R.id.llMonth).getVisibility());

		WodeShouruActivity income = start(WodeShouruActivity.class, new Intent());
		ListView all = list(income);
		Await.until(() -> rows(all) >= 4);
		assertEquals(me().meiCoin + "个", text(income, R.id.tvTotalRmb));
		// rowWith finds the row by its description text, so the check does not depend on row
		// order.
		View tip = rowWith(all, R.id.tvShouruDesc, "作品获得打赏");
		assertEquals("20个", text(tip, R.id.tvRmb));
	}

	@Test
	public void withdrawMeidouToAlipay() {
		int before = meiCoin();
		WodeTixainActivity a = start(WodeTixainActivity.class, new Intent());
		Await.until(() -> a.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		assertEquals(before + "魅豆", text(a, R.id.tvCurrentMeidou));
		// Ten M豆 make one yuan and integer division drops the rest, e.g. 257 M豆 shows 25元.
		assertEquals(before / 10 + "元", text(a, R.id.tvAmountAvailable));

		type(a, R.id.etLogin, "li@alipay.example");
		type(a, R.id.etName, "李明");
		// Five yuan over the limit must be refused on the screen, which also clears the amount
		// field.
		type(a, R.id.etAmount, String.valueOf(before / 10 + 5));
		tapAfterGuardAndWaitForToast(a, R.id.tvQueren, "提现金额不能超过" + before / 10 + "元。\n请再次输入。");
		assertEquals("", text(a, R.id.etAmount));
		type(a, R.id.etAmount, "5");
		// 5 yuan costs 5 × 10 = 50 M豆, shown before submitting.
		assertEquals("本次提现将扣除 【50】魅豆", text(a, R.id.tvDecMeidou));
		tapAfterGuardAndWaitForToast(a, R.id.tvQueren, "已提交申请，请耐心等待");
		assertEquals(before - 50, meiCoin());
		// After success the screen moves on to the M豆 page, which must show the new balance.
		WodeMeidouActivity meidou = next(a, WodeMeidouActivity.class);
		Await.until(() -> String.valueOf(before - 50).equals(text(meidou, R.id.tvMeidou)));
	}

	// ---- rules and refusals ----

	@Test
	public void withdrawalOverTheBalanceIsRefused() {
		int balance = meiCoin();
		// Opened first and left showing the old balance, so its own limit check still lets the
		// later request through to the server.
		WodeTixainActivity stale = start(WodeTixainActivity.class, new Intent());
		Await.until(() -> stale.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		WodeTixainActivity a = start(WodeTixainActivity.class, new Intent());
		Await.until(() -> a.findViewById(R.id.svMain).getVisibility() == View.VISIBLE);
		type(a, R.id.etLogin, "li@alipay.example");
		type(a, R.id.etName, "李明");
		// Withdrawing balance/10 − 1 yuan always leaves 10 to 19 M豆, e.g. 257 − 240 = 17, which
		// covers at most 1 yuan, so the 2 yuan below must be refused.
		type(a, R.id.etAmount, String.valueOf(balance / 10 - 1));
		tapAfterGuardAndWaitForToast(a, R.id.tvQueren, "已提交申请，请耐心等待");

		type(stale, R.id.etLogin, "li@alipay.example");
		type(stale, R.id.etName, "李明");
		type(stale, R.id.etAmount, "2");
		int left = meiCoin();
		// The server refuses, and its message states the real maximum from the current balance.
		tapAfterGuardAndWaitForToast(stale, R.id.tvQueren, "魅豆不足，最多可提现" + left / 10 + "元");
		assertEquals(left, meiCoin());
	}

	@Test
	public void addressesNeedAValidZipAndARegion() {
		WodeBianJiShouHuoDiZhi a = start(WodeBianJiShouHuoDiZhi.class, new Intent().putExtra("xzshdz", "xzshdz"));
		type(a, R.id.edit1, "王芳");
		type(a, R.id.edit2, "13900001111");
		// A four-digit zip is invalid, but province and city are checked first, so the three
		// toasts come in this order.
		type(a, R.id.edit3, "3100");
		type(a, R.id.edit4, "断桥路1号");
		tapAfterGuardAndWaitForToast(a, R.id.tvTopRight, "请选择省份");
		tap(a.findViewById(R.id.but1));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "浙江省");
		tapAfterGuardAndWaitForToast(a, R.id.tvTopRight, "请选择城市");
		tap(a.findViewById(R.id.but2));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "杭州市");
		tapAfterGuardAndWaitForToast(a, R.id.tvTopRight, "邮政编码格式不正确");
		// The screen stays open and nothing reaches the server.
		assertFalse(a.isFinishing());
		assertFalse(server.server().wode().addressesOf("1").toString().contains("断桥路1号"));
	}
}
