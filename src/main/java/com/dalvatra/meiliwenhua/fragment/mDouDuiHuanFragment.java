package com.dalvatra.meiliwenhua.fragment;

// M豆兑换 tab: the M豆 gift list; a tap puts the gift into the M豆 exchange cart, the title's cart opens it.
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.BaseFragment;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.JiFenDaoJuAdapter;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.jiFenDaoJuDto;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.main.LoginActivity;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.view.ToastUtil;
import com.dalvatra.meiliwenhua.wode.LiPinGouWuCheActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class mDouDuiHuanFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private ImageView rightimage;
	private List<jiFenDaoJuDto> gifts = new ArrayList<jiFenDaoJuDto>();
	private JiFenDaoJuAdapter adapter;
	private FinalHttp finalHttp;
	private DialogTools dialogTools;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.duihuan_fragment, null);
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		gridView = (GridView) rootView.findViewById(R.id.gridview);
		rightimage = (ImageView) rootView.findViewById(R.id.rightimage);
	}

	@Override
	protected void initViews() {
		titleMBiName(rootView, "M豆兑换", 0, R.drawable.b_icon_cart);
		rightimage.setOnClickListener(this);
		finalHttp = MyApplication.getInstance().getFinalHttp();
		adapter = new JiFenDaoJuAdapter(getActivity(), gifts, true);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		getdata();
	}

	/** 美币兑换商城的礼品列表 */
	private void getdata() {
		if (NetworkUtil.isNetworkConnected(getActivity())) {
			LoadingDialog.newInstance().show(getActivity(), "");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("pageNumber", "1");
			params.put("pageSize", "50");
			finalHttp.postMap(ServerUrl.meiCoinGiftList, params, listHandler);
		} else {
			ToastUtil.showToast(getActivity(), "网络连接不可用");
		}
	}

	private Handler listHandler = new Handler() {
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
					Gson gson = new Gson();
					List<jiFenDaoJuDto> list = gson.fromJson(gson.toJson(result.get("data")),
							new TypeToken<List<jiFenDaoJuDto>>() {
							}.getType());
					gifts.clear();
					gifts.addAll(list);
					adapter.notifyDataSetChanged();
				} else {
					ToastUtil.showToast(getActivity(), "" + result.get("resultMsg"));
				}
			} else {
				ToastUtil.showToast(getActivity(), "网路不给力!");
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final UserInfo user = MyApplication.getInstance().user;
		if (user == null || user.id == null || "".equals(user.id)) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		}
		final jiFenDaoJuDto gift = gifts.get(position);
		dialogTools = new DialogTools(getActivity());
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
					ToastUtil.showToast(getActivity(), "已加入兑换车");
				} else {
					ToastUtil.showToast(getActivity(), "" + result.get("resultMsg"));
				}
			} else {
				ToastUtil.showToast(getActivity(), "网路不给力!");
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rightimage) {
			UserInfo user = MyApplication.getInstance().user;
			if (user == null || user.id == null || "".equals(user.id)) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				Intent intent = new Intent(getActivity(), LiPinGouWuCheActivity.class);
				intent.putExtra("type", "2");
				startActivity(intent);
			}
		}
	}
}
