/*
 * Shows a grid of exchangeable gifts fetched from the server and lets the user open a gift's
 * details or the gift cart. initViews wires the grid to the shared gifts list through the adapter
 * and then calls getdata, whose reply reaches listHandler; the handler refills that list in place
 * and refreshes the adapter. A subclass overrides title, meiCoin, listUrl and cartType to point
 * the same screen at another list and cart. gifts and finalHttp are protected so a subclass can
 * read the tapped gift and post its own requests.
 */
package com.dalvatra.meiliwenhua.fragment;

// 积分兑换 tab: the points gift list; a tap opens the gift, the title's cart opens the points gift cart.
// mDouDuiHuanFragment is the same list for M豆 gifts.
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
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.view.ToastUtil;
import com.dalvatra.meiliwenhua.wode.LiPinGouWuCheActivity;
import com.dalvatra.meiliwenhua.wode.WodeJifenLipinInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class jiFenDuiHuanFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private GridView gridView;
	private ImageView rightimage;
	/**
	 * The adapter was given this same list instance, so the list is cleared and refilled in place
	 * rather than replaced, and the adapter always draws the current contents.
	 */
	protected List<jiFenDaoJuDto> gifts = new ArrayList<jiFenDaoJuDto>();
	private JiFenDaoJuAdapter adapter;
	protected FinalHttp finalHttp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// findViews has to run before initViews, because initViews attaches listeners to the views
		// that findViews looks up.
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
		// The title bar shows the hook's title with the cart icon on the right; rightimage below
		// is the view whose clicks reach onClick.
		titleMBiName(rootView, title(), 0, R.drawable.b_icon_cart);
		rightimage.setOnClickListener(this);
		finalHttp = MyApplication.getInstance().getFinalHttp();
		// The adapter gets meiCoin() here, so a subclass's override decides how prices are shown
		// before any data arrives.
		adapter = new JiFenDaoJuAdapter(getActivity(), gifts, meiCoin());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		getdata();
	}

	protected String title() {
		return "积分兑换";
	}

	/** Prices in M豆 rather than points. */
	protected boolean meiCoin() {
		return false;
	}

	/** The gift list; the cart screen's type extra (none for the points cart). */
	protected String listUrl() {
		return ServerUrl.redeemGiftList;
	}

	protected String cartType() {
		return null;
	}

	/** 礼品清单 */
	private void getdata() {
		if (NetworkUtil.isNetworkConnected(getActivity())) {
			LoadingDialog.newInstance().show(getActivity(), "");
			HashMap<String, String> params = new HashMap<String, String>();
			// getdata always asks for page 1 with a size of 50, so the grid holds at most what the
			// server returns for that one page.
			params.put("pageNumber", "1");
			params.put("pageSize", "50");
			// The reply arrives later on listHandler, which closes the loading dialog opened above
			// whatever the outcome.
			finalHttp.postMap(listUrl(), params, listHandler);
		} else {
			ToastUtil.showToast(getActivity(), "网络连接不可用");
		}
	}

	private Handler listHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the activity check, so it closes even when the
			// fragment left its activity while the request ran.
			LoadingDialog.newInstance().dismiss();
			// A reply can arrive after the fragment has been detached; the toasts below need a
			// non-null activity.
			if (getActivity() == null) {
				return;
			}
			// A what of 0 marks a reply that arrived; any other value is treated as a network
			// failure.
			if (msg.what == 0) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				// The "" prefix turns the code into a string whatever type the map holds, and a
				// missing code becomes "null", which falls to the error branch.
				if ("1".equals("" + result.get("resultCode"))) {
					Gson gson = new Gson();
					// The data part is already parsed into generic maps and lists, so it is
					// written back to JSON and read again to get typed jiFenDaoJuDto objects.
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
		Intent intent = new Intent(getActivity(), WodeJifenLipinInfoActivity.class);
		// position indexes gifts directly; this holds because the adapter draws from this same
		// list.
		intent.putExtra("id", gifts.get(position).getId());
		intent.putExtra("pos", 1);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rightimage) {
			UserInfo user = MyApplication.getInstance().user;
			// A user counts as logged in only with a non-null, non-empty id; otherwise the login
			// screen opens instead of the cart.
			if (user == null || user.id == null || "".equals(user.id)) {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			} else {
				Intent intent = new Intent(getActivity(), LiPinGouWuCheActivity.class);
				// Only a subclass that returns a type adds the extra; here cartType is null, so
				// the cart screen gets no type.
				if (cartType() != null)
					intent.putExtra("type", cartType());
				startActivity(intent);
			}
		}
	}
}
