/*
 * Robolectric tests of the user's profile and settings screens against one ServerRule: editing
 * profile fields, the avatar chosen from the gallery, the home address built from chained area
 * pickers, another user's profile, push and privacy switches, the cache, logging out, props and
 * points. Tests log in, drive the screens, and compare what they show with the server's stored
 * user, read through user(id), and with the locally kept user info. The address tests answer each
 * child screen through Wode's chooseArea and answer helpers. The last tests check refusals: a bad
 * email, an empty street, wrong or mismatched passwords, and too few points.
 */
package com.dalvatra.meiliwenhua.wode;

import static com.dalvatra.meiliwenhua.Screens.confirmDialog;
import static com.dalvatra.meiliwenhua.Screens.fetch;
import static com.dalvatra.meiliwenhua.Screens.login;
import static com.dalvatra.meiliwenhua.Screens.next;
import static com.dalvatra.meiliwenhua.Screens.nextForResult;
import static com.dalvatra.meiliwenhua.Screens.start;
import static com.dalvatra.meiliwenhua.Screens.tap;
import static com.dalvatra.meiliwenhua.Screens.tapAfterGuardAndWaitForToast;
import static com.dalvatra.meiliwenhua.Screens.text;
import static com.dalvatra.meiliwenhua.Screens.type;
import static com.dalvatra.meiliwenhua.wode.Wode.answer;
import static com.dalvatra.meiliwenhua.wode.Wode.chooseArea;
import static com.dalvatra.meiliwenhua.wode.Wode.rowWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalvatra.meiliwenhua.Await;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.Screens;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.contribute.ActionSheetActivity;
import com.dalvatra.meiliwenhua.crop.CropImage;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import server.ServerRule;
import server.User;

/** Family B's "my account" jobs: my profile, avatar and home address, another user's profile, settings, password, props. */
@RunWith(RobolectricTestRunner.class)
public class WodeJobsTest {
	/**
	 * A single server instance for the class; user(id) reads its stored users.
	 */
	@ClassRule
	public static ServerRule server = new ServerRule();

	/**
	 * Clears recorded taps before every test.
	 */
	@Before
	public void noEarlierTap() throws Exception {
		Screens.forgetTaps();
	}

	/**
	 * Looks the user up by id in the server's state, so assertions see what the server stored, not
	 * what a screen shows.
	 */
	private static User user(String id) {
		return server.server().state().usersById.get(id);
	}

	/**
	 * Logs in as user 1 and opens their profile screen.
	 */
	private static geRenZiLiao myProfile() {
		login("13800000001", "123456");
		return start(geRenZiLiao.class, new Intent());
	}

	// ---- jobs ----

	@Test
	public void editMyProfileFields() {
		// The profile starts with user 1's seeded nickname and 男 as the sex.
		geRenZiLiao a = myProfile();
		assertEquals("书虫小李", text(a, R.id.nicheng));
		assertEquals("男", text(a, R.id.xingbie));

		type(a, R.id.nicheng, "小李爱读书");
		// Tapping the sex row opens a dialog; checking nv and pressing ok sets the label to 女
		// before saving.
		tap(a.findViewById(R.id.xblayout));
		Dialog sex = ShadowDialog.getLatestDialog();
		((RadioButton) sex.findViewById(R.id.nv)).setChecked(true);
		sex.findViewById(R.id.ok).performClick();
		assertEquals("女", text(a, R.id.xingbie));
		type(a, R.id.qq, "12345678");
		// Saving sends nickname, sex and QQ; the server then stores sex as "2", and the header
		// name and the locally kept user info show the new nickname.
		tapAfterGuardAndWaitForToast(a, R.id.save, "保存成功");

		assertEquals("小李爱读书", text(a, R.id.name));
		assertEquals("小李爱读书", user("1").nickname);
		assertEquals("2", user("1").sex);
		assertEquals("12345678", user("1").qqNo);
		assertEquals("小李爱读书", Utils.getUserInfo(a).nickname);
	}

	@Test
	public void changeMyAvatarFromTheGallery() throws Exception {
		geRenZiLiao a = myProfile();
		Application app = RuntimeEnvironment.getApplication();
		// Storage and camera permissions are granted before the avatar is tapped.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		new File(MyGlobal.cache_path).mkdirs(); // a static that may name an earlier test's data folder

		tap(a.findViewById(R.id.touxiang));
		ShadowActivity.IntentForResult sheet = nextForResult(a, ActionSheetActivity.class);
		// The action sheet is answered with selected 1001, after which the profile asks for an
		// ACTION_PICK Intent, looked up with a null class.
		shadowOf(a).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("selected", 1001));
		ShadowActivity.IntentForResult gallery = nextForResult(a, null);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

		// A 40 by 40 JPEG with one colored pixel is written to a temp file and returned as the
		// picked image.
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff3366);
		File picked = File.createTempFile("picked", ".jpg");
		ImageIO.write(image, "jpg", picked);
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The crop screen's dest-path is passed back unchanged as image-path, so the uploaded file
		// is the picked one.
		ShadowActivity.IntentForResult crop = nextForResult(a, CropImage.class);
		String dest = crop.intent.getStringExtra("dest-path");
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("image-path", dest));

		// The upload is done once the local avatar URL starts with http; the server holds the same
		// URL and serves the picked bytes.
		Await.until(() -> Utils.getUserInfo(a).headImgUrl.startsWith("http://"));
		String url = Utils.getUserInfo(a).headImgUrl;
		assertEquals(url, user("1").headImgUrl);
		assertArrayEquals(Files.readAllBytes(picked.toPath()), fetch(url));
	}

	@Test
	public void setMyHomeAddressByRegionAndStreet() {
		geRenZiLiao profile = myProfile();
		tap(profile.findViewById(R.id.xxdz));
		// The profile asks xiangXiDiZhi for a result; the test starts that screen itself with the
		// same Intent and later answers the profile with it.
		ShadowActivity.IntentForResult asked = nextForResult(profile, xiangXiDiZhi.class);
		xiangXiDiZhi a = start(xiangXiDiZhi.class, asked.intent);
		assertEquals("朝阳区", text(a, R.id.qu));

		tap(a.findViewById(R.id.shunfen));
		// chooseArea runs each picker and hands back the clicked row; picking a province resets
		// the city label to 城市.
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "广东省");
		assertEquals("城市", text(a, R.id.chengshi));
		tap(a.findViewById(R.id.chengshi));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "深圳市");
		tap(a.findViewById(R.id.qu));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "南山区");
		type(a, R.id.dizhi, "科技园3号");
		tapAfterGuardAndWaitForToast(a, R.id.wancheng, "详细地址设置成功");

		assertTrue(a.isFinishing());
		// Passing the address screen's result back makes the profile show province, city, district
		// and street joined.
		answer(profile, asked, a);
		assertEquals("广东省深圳市南山区科技园3号", text(profile, R.id.address));
		User me = user("1");
		// The server stores the three area codes and the street separately.
		assertEquals("440000 440300 440305 科技园3号", me.provinceCode + " " + me.cityCode + " " + me.areaCode + " " + me.address);
		assertEquals("南山区", MyGlobal.getInstance().user.areaName);
	}

	@Test
	public void pickADistrictOfACityOutsideTheProvinceLastShown() {
		// A city list for 广东省 is shown first, then a district list for 杭州市; 西湖区 must still be
		// found, so the districts come from the named city, not the province shown before.
		start(AreaChooseActivity.class, new Intent().putExtra("type", "city").putExtra("name", "广东省"));
		AreaChooseActivity a = start(AreaChooseActivity.class, new Intent().putExtra("type", "address").putExtra("name", "杭州市"));
		rowWith((ListView) a.findViewById(R.id.address), R.id.address, "西湖区").performClick();
		assertEquals("西湖区", shadowOf(a).getResultIntent().getStringExtra("address"));
	}

	@Test
	public void viewAnotherUsersProfile() {
		// User 1 views user 2's profile from their page.
		login("13800000001", "123456");
		WodeDongtaiActivity page = start(WodeDongtaiActivity.class, new Intent().putExtra("userId", "2"));
		Await.until(() -> "漫画迷".equals(text(page, R.id.tvName)));
		tap(page.findViewById(R.id.lldetail));
		FriendGeRenZiLiao a = next(page, FriendGeRenZiLiao.class);
		Await.until(() -> "漫画迷".equals(text(a, R.id.nicheng)));
		assertEquals("女", text(a, R.id.xingbie));
		// The level text keeps a trailing space, and the phone field is disabled on another user's
		// profile.
		assertEquals("会员等级:vip ", text(a, R.id.hydj));
		assertEquals(View.VISIBLE, a.findViewById(R.id.vip).getVisibility());
		assertFalse(a.findViewById(R.id.dianhua).isEnabled());
	}

	@Test
	public void switchPushAndHideMyProfileFromOthers() {
		login("13800000001", "123456");
		WodeSettingsActivity a = start(WodeSettingsActivity.class, new Intent());
		// After a short idle the server still shows push on for user 1.
		Await.idleFor(200);
		assertEquals("1", user("1").isPush);

		// Each switch tap updates the global user; both "0" values must reach the server, and push
		// also the stored user info.
		tap(a.findViewById(R.id.sbTongzhi));
		Await.until(() -> "0".equals(MyGlobal.getInstance().user.isPush));
		tap(a.findViewById(R.id.sbOpen));
		Await.until(() -> "0".equals(MyGlobal.getInstance().user.isView));
		assertEquals("0 0", user("1").isPush + " " + user("1").isView);
		assertEquals("0", Utils.getUserInfo(a).isPush);

		login("13800000002", "abc12345");
		// Robolectric's toast record is cleared so only toasts from the next screen are on it.
		ShadowToast.reset();
		FriendGeRenZiLiao other = start(FriendGeRenZiLiao.class, new Intent().putExtra("user_id", "1").putExtra("user_name", "书虫小李"));
		Screens.waitForToast("该用户设置了资料不公开");
		// Another user opening a hidden profile gets a toast, and the nickname stays 未设置.
		assertEquals("未设置", text(other, R.id.nicheng));
	}

	@Test
	public void clearTheCache() throws Exception {
		login("13800000001", "123456");
		File cached = new File(MyGlobal.cache_path, "page.bin");
		cached.getParentFile().mkdirs();
		// Writes 2 × 1024 × 1024 zero bytes into the cache folder, which the settings screen shows
		// as "2MB".
		Files.write(cached.toPath(), new byte[2 * 1024 * 1024]);
		WodeSettingsActivity a = start(WodeSettingsActivity.class, new Intent());
		Await.until(() -> "2MB".equals(text(a, R.id.tvCacheSize)));

		// Clearing the cache brings the size to "0MB" and deletes the file.
		tap(a.findViewById(R.id.llClearCache));
		Await.until(() -> "0MB".equals(text(a, R.id.tvCacheSize)));
		assertFalse(cached.exists());
	}

	@Test
	public void logOut() {
		login("13800000001", "123456");
		// Logging in registered a client id for user 1 on the server.
		assertTrue(server.server().state().clientIds.containsKey("1"));
		WodeSettingsActivity a = start(WodeSettingsActivity.class, new Intent());
		tap(a.findViewById(R.id.llexit));
		// The toast record is cleared before confirming, so the logout toast is one shown after
		// this point.
		ShadowToast.reset();
		confirmDialog("确定要退出吗？");
		Screens.waitForToast("退出成功！");
		// Logging out removes the client id, empties the global user's id and finishes the
		// settings screen.
		assertFalse(server.server().state().clientIds.containsKey("1"));
		assertEquals("", MyGlobal.getInstance().user.id);
		assertTrue(a.isFinishing());
	}

	@Test
	public void seeMyPropCounts() {
		login("13800000001", "123456");
		WodeSettingsActivity settings = start(WodeSettingsActivity.class, new Intent());
		tap(settings.findViewById(R.id.llDaoju));
		WodeDaojuActivity a = next(settings, WodeDaojuActivity.class);
		// The ordinary-ticket count fills in after loading; all three counts must match the
		// server's.
		Await.until(() -> text(a, R.id.pushu).length() > 0);
		assertEquals("拥有数量：" + user("1").goldTicketCount, text(a, R.id.jinshu));
		assertEquals("拥有数量：" + user("1").silverTicketCount, text(a, R.id.yinshu));
		assertEquals("拥有数量：" + user("1").normalTicketCount, text(a, R.id.pushu));
	}

	@Test
	public void exchangePointsForProps() {
		login("13800000001", "123456");
		WodeDaojuActivity daoju = start(WodeDaojuActivity.class, new Intent());
		tap(daoju.findViewById(R.id.butyin));
		WodeJifenLipinInfoActivity a = next(daoju, WodeJifenLipinInfoActivity.class);
		Await.until(() -> "银票".equals(text(a, R.id.shuming)));
		// A silver ticket costs 150 points; one tap on plus raises the amount to 2.
		assertEquals("150积分", text(a, R.id.xianjia));
		int points = Integer.parseInt(user("1").payPoints);
		tap(a.findViewById(R.id.btjia));
		assertEquals("2", text(a, R.id.et01));
		tapAfterGuardAndWaitForToast(a, R.id.xndqljdh, "兑换成功");
		// The exchange takes 2 × 150 = 300 points off the server's points, and the server's silver
		// count then reads "3".
		assertEquals(String.valueOf(points - 300), user("1").payPoints);
		assertEquals("3", user("1").silverTicketCount);
	}

	@Test
	public void propDetailOpensItsWebPage() throws Exception {
		login("13800000001", "123456");
		// id "1" with pos 2 opens the gold ticket's detail.
		WodeJifenLipinInfoActivity a = start(WodeJifenLipinInfoActivity.class,
				new Intent().putExtra("id", "1").putExtra("pos", 2));
		Await.until(() -> "金票".equals(text(a, R.id.shuming)));
		tap(a.findViewById(R.id.shangpingxiangqing));
		Web page = next(a, Web.class);
		assertEquals("商品详情", text(page, R.id.tvTopTitle));
		// The web page's last loaded URL is fetched, and the HTML must name the prop and its
		// 300-point price.
		String html = new String(fetch(shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("金票") && html.contains("300积分"));
	}

	@Test
	public void pickMyBirthdayWhileThePhoneTurns() {
		login("13800000001", "123456");
		// Built with a controller so the activity can be turned; c.get() returns the recreated
		// activity after the change.
		ActivityController<geRenZiLiao> c = Robolectric.buildActivity(geRenZiLiao.class, new Intent()).setup();
		// Tapping the birthday row opens a date picker held in a dialog fragment tagged
		// date_picker.
		tap(c.get().findViewById(R.id.srlayout));
		Configuration turned = new Configuration(c.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(turned);
		// Lets work posted during the recreation run before the picker is looked up.
		Await.idleFor(0);
		// The picker is taken from the recreated activity's fragment manager, so its answer must
		// reach the new activity.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) c.get().getFragmentManager().findFragmentByTag("date_picker")).getDialog();
		// DatePicker months count from 0, so month 7 shows as 08.
		picker.updateDate(1992, 7, 20);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Await.idleFor(0);
		assertEquals("1992-08-20", text(c.get(), R.id.shengri));
	}

	// ---- rules and refusals ----

	@Test
	public void profileRefusesABadEmailAndAStreetlessAddress() {
		geRenZiLiao a = myProfile();
		// An email without @ is refused, and the server keeps the seeded one.
		type(a, R.id.youxiang, "li.example.com");
		tapAfterGuardAndWaitForToast(a, R.id.save, "邮箱格式不正确");
		assertEquals("li@example.com", user("1").email);

		xiangXiDiZhi address = start(xiangXiDiZhi.class, new Intent());
		// An empty street is refused and the address screen stays open.
		type(address, R.id.dizhi, "");
		tapAfterGuardAndWaitForToast(address, R.id.wancheng, "请输入详细的地址");
		assertFalse(address.isFinishing());
	}

	@Test
	public void homeAddressDropsTheDistrictOfAnEarlierProvince() {
		// User 2 picks a full Guangdong address, then changes province and city and picks no
		// district.
		login("13800000002", "abc12345");
		xiangXiDiZhi a = start(xiangXiDiZhi.class, new Intent());
		tap(a.findViewById(R.id.shunfen));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "广东省");
		tap(a.findViewById(R.id.chengshi));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "深圳市");
		tap(a.findViewById(R.id.qu));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "南山区");
		tap(a.findViewById(R.id.shunfen));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "浙江省");
		tap(a.findViewById(R.id.chengshi));
		chooseArea(a, nextForResult(a, AreaChooseActivity.class), "杭州市");
		type(a, R.id.dizhi, "西湖路8号");
		tapAfterGuardAndWaitForToast(a, R.id.wancheng, "详细地址设置成功");

		// The returned address drops the district that belonged to the earlier province.
		assertEquals("浙江省杭州市西湖路8号", shadowOf(a).getResultIntent().getStringExtra("address"));
		// The server's district code is empty, which leaves two spaces between city code and
		// street.
		assertEquals("330000 330100  西湖路8号", user("2").provinceCode + " " + user("2").cityCode + " " + user("2").areaCode + " " + user("2").address);
	}

	@Test
	public void passwordChangeRefusesAWrongOldPasswordAndMismatches() {
		login("13800000001", "123456");
		ChangePasswdActivity a = start(ChangePasswdActivity.class, new Intent());
		// The checks fire in turn: first the mismatched confirmation, then the wrong old password,
		// then the length rule that refuses "abc".
		type(a, R.id.etOldPasswd, "000000");
		type(a, R.id.etNewPasswd, "newpass1");
		type(a, R.id.etConfirmPasswd, "newpass2");
		tapAfterGuardAndWaitForToast(a, R.id.tvOK, "亲,两次输入的密码不一致,请确认");
		type(a, R.id.etConfirmPasswd, "newpass1");
		tapAfterGuardAndWaitForToast(a, R.id.tvOK, "原密码错误");
		type(a, R.id.etOldPasswd, "123456");
		type(a, R.id.etNewPasswd, "abc");
		type(a, R.id.etConfirmPasswd, "abc");
		tapAfterGuardAndWaitForToast(a, R.id.tvOK, "请设置6-12位密码，字母或数字！");
		// None of the refused attempts changed user 1's password on the server.
		assertEquals("123456", user("1").pwd);
	}

	@Test
	public void propExchangeIsRefusedWhenPointsAreShort() {
		// User 2 tries the 300-point gold ticket; the toast quotes their current points, and
		// neither points nor gold count change.
		login("13800000002", "abc12345");
		WodeJifenLipinInfoActivity a = start(WodeJifenLipinInfoActivity.class,
				new Intent().putExtra("id", "1").putExtra("pos", 2));
		Await.until(() -> "金票".equals(text(a, R.id.shuming)));
		String points = user("2").payPoints;
		tapAfterGuardAndWaitForToast(a, R.id.xndqljdh, "积分不足，需要300积分，当前" + points + "积分");
		assertEquals(points, user("2").payPoints);
		assertEquals("0", user("2").goldTicketCount);
	}
}
