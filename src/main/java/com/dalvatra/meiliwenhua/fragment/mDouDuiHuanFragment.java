/*
 * Reuses the gift grid of jiFenDuiHuanFragment with the M豆 list URL, M豆 prices and cart type "2",
 * and replaces the tap action. When a logged-in user taps a gift, a confirmation dialog opens;
 * confirming calls addToCart, which posts one unit of that gift, and cartHandler reports the
 * server's answer as a toast. The cart icon still goes through the inherited onClick.
 */
package com.dalvatra.meiliwenhua.fragment;

// M豆兑换 tab: the M豆 gift list; a tap puts the gift into the M豆 exchange cart, the title's cart opens it.
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.jiFenDaoJuDto;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.view.ToastUtil;

import java.util.HashMap;

public class mDouDuiHuanFragment extends jiFenDuiHuanFragment {
	/**
	 * Kept as a field so the confirm button's listener can dismiss the same dialog it belongs to.
	 */
	private DialogTools dialogTools;

	@Override
	protected String title() {
		return "M豆兑换";
	}

	@Override
	protected boolean meiCoin() {
		return true;
	}

	/** 美币兑换商城的礼品列表 */
	@Override
	protected String listUrl() {
		return ServerUrl.meiCoinGiftList;
	}

	@Override
	protected String cartType() {
		// The inherited cart click passes this as the "type" extra when it opens the cart screen.
		return "2";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final UserInfo user = MyApplication.getInstance().user;
		// Uses the same login test as the cart button: with no user or an empty id, the login
		// screen opens and nothing is added.
		if (user == null || user.id == null || "".equals(user.id)) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		}
		// user and gift are final so the button listener can still read them when it fires later.
		final jiFenDaoJuDto gift = gifts.get(position);
		dialogTools = new DialogTools(getActivity());
		// For example, a gift named X that needs 30 M豆 gives the prompt "确定用30M豆兑换X吗？".
		dialogTools.showDialogConfirm("确定用" + gift.getNeedMeiCoin() + "M豆兑换" + gift.getName() + "吗？", "兑换",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogTools.dismiss();
						addToCart(user.id, gift.getId());
					}
				});
	}

	/** 兑换：放入美币兑换购物车（服务器核对美币余额） */
	private void addToCart(String userId, String giftId) {
		if (NetworkUtil.isNetworkConnected(getActivity())) {
			LoadingDialog.newInstance().show(getActivity(), "");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("id", giftId);
			params.put("userId", userId);
			// Each confirmed tap adds a quantity of one.
			params.put("prodNum", "1");
			finalHttp.postMap(ServerUrl.maddToCart, params, cartHandler);
		} else {
			ToastUtil.showToast(getActivity(), "网络连接不可用");
		}
	}

	private Handler cartHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if ("1".equals("" + result.get("resultCode"))) {
					// On success only a toast is shown; the gift list is not reloaded.
					ToastUtil.showToast(getActivity(), "已加入兑换车");
				} else {
					ToastUtil.showToast(getActivity(), "" + result.get("resultMsg"));
				}
			} else {
				ToastUtil.showToast(getActivity(), "网路不给力!");
			}
		}
	};
}
