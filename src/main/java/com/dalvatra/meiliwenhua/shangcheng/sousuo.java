/*
 * Search entry screen that loads two category lists on start and opens a result page for the typed
 * keyword. initView wires the views and a text watcher, sets temp to 2 and calls getdata, whose
 * reply stores prodTypelist in tsglist and goodsTypelist in sclist and shows sclist in the grid.
 * The two category taps set temp and rebind the grid to their list. The search tap uses temp to
 * choose tuShuSouSuo or goodsSouSuo and passes the keyword as "name". The static editerStr follows
 * the edit text through the watcher, the category taps and onResume.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.sousuoDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class sousuo extends BaseActivity{
	private GridView gridview;
	private LinearLayout layout1,layout2;
	private ImageView img1,img2,search;
	private TextView text1,text2;
	private EditText searchEditText;
	/**
	 * Both lists start empty and are replaced by the handler, so a category tapped before the
	 * reply shows an empty grid.
	 */
	private ArrayList<sousuoDto> tsglist = new ArrayList<sousuoDto>();
	private ArrayList<sousuoDto> sclist = new ArrayList<sousuoDto>();
	// 1: 图书馆搜索, 其他: 商城搜索
	private int temp = 0;
	/**
	 * Static, so it is shared by every instance and readable from other classes without a
	 * reference to this activity.
	 */
	public static String editerStr = "";
	private LinearLayout title_left_button;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sousuo);
		initView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_button:
			finish();
			break;
		case R.id.search:
			if (!ButCommonUtils.isFastDoubleClick()) {
				if (searchEditText.getText() != null
						&& !"".equals("" + searchEditText.getText())) {
					Intent it3 = null;
					// temp 1 opens tuShuSouSuo; any other value, including the starting 2, opens
					// goodsSouSuo.
					if (temp == 1) {
						it3 = new Intent(this, tuShuSouSuo.class);
					} else {
						it3 = new Intent(this, goodsSouSuo.class);
					}
					it3.putExtra("name", searchEditText.getText().toString());
					startActivity(it3);
				} else {
					shortToast("请输入关键字");
				}
			}
			break;
		case R.id.tsg:
			temp = 1;
			editerStr = "" + searchEditText.getText();
			// Each tap builds a new adapter with the category code and the current text.
			gridview.setAdapter(new sousuoAdapter(this,tsglist,1,editerStr));
			break;
		case R.id.sc:
			temp = 2;
			editerStr = "" + searchEditText.getText();
			gridview.setAdapter(new sousuoAdapter(this,sclist,2,editerStr));
			break;
		default:
			break;
		}
	}
	protected void initView() {
		setContentView(R.layout.sousuo);
		gridview = (GridView) findViewById(R.id.gridview);
		layout1 = (LinearLayout) findViewById(R.id.tsg);
		layout2= (LinearLayout) findViewById(R.id.sc);
		title_left_button = (LinearLayout) findViewById(R.id.title_left_button);
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		search = (ImageView) findViewById(R.id.search);
		text1 = (TextView) findViewById(R.id.t_tsg);
		text2 = (TextView) findViewById(R.id.t_sc);
		searchEditText = (EditText) findViewById(R.id.searchEditText);
		layout1.setOnClickListener(this);
		layout2.setOnClickListener(this);
		search.setOnClickListener(this);
		title_left_button.setOnClickListener(this);
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit copies the whole current text into the static field.
				editerStr = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// Starts on category 2, matching the sclist grid shown once the reply arrives.
		temp = 2;
		getdata();
	}
	/**
	 * Resets both labels to grey (51,51,51) and both indicators to white, then colors only the
	 * given pair with r,g,b, so exactly one tab stays highlighted.
	 */
	public void changeBackColor(TextView txt,ImageView img,int r,int g,int b) {
		text1.setTextColor(Color.rgb(51, 51, 51));
		text2.setTextColor(Color.rgb(51, 51, 51));
		img1.setBackgroundColor(Color.rgb(255, 255, 255));
		img2.setBackgroundColor(Color.rgb(255, 255, 255));
		txt.setTextColor(Color.rgb(r, g, b));
		img.setBackgroundColor(Color.rgb(r, g, b));
	}
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String code = result.get("resultCode") + "";
					if ("1".equals(code)) {
						Gson gson = new Gson();
						// Each list map is written back to JSON and read with a TypeToken, which
						// yields a typed list of sousuoDto.
						tsglist = gson.fromJson(
								gson.toJson(((HashMap<String, Object>) result
										.get("data")).get("prodTypelist")),
								new TypeToken<List<sousuoDto>>() {
								}.getType());
						sclist = gson.fromJson(
								gson.toJson(((HashMap<String, Object>) result
										.get("data")).get("goodsTypelist")),
								new TypeToken<List<sousuoDto>>() {
								}.getType());
						// First grid after loading shows the goods categories with code 2, in line
						// with temp being 2.
						gridview.setAdapter(new sousuoAdapter(sousuo.this,sclist,2,searchEditText.getText()+""));
					} else {
						if (sousuo.this != null) {
							String msgg = result.get("resultMsg") + "";
							shortToast(msgg);
						}
					}
				} catch (Exception e) {
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (sousuo.this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		};
	};
	private void getdata(){
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();
				HashMap<String, String> params = new HashMap<String, String>();
				// The params map is empty, so the request carries no arguments.
				finalHttp.postMap("http://shop.example:8080/mlwh-app/api/search.do", params, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (sousuo.this != null) {
				shortToast("网络连接不可用");;
			}
		}
	}
	class sousuoAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<sousuoDto> list;
		private LayoutInflater inflater;
		private int temp;
		private String name;
		public sousuoAdapter(Context context,
				ArrayList<sousuoDto> list,int temp ,String name) {
			this.context = context;
			this.list = list;
			this.temp = temp;
			this.name = name;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// A null or empty list gives zero cells.
			return list != null && list.size() > 0 ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sousuo_item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			sousuoDto dto = list.get(position);
			holder.text.setText(""+dto.getName());
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
		class ViewHolder{
			TextView text;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the static text from this screen's field, so after returning from another page
		// editerStr again matches what is shown here.
		editerStr = ""+searchEditText.getText();
	}
}
