/*
 * Shows one exchange order received from DuihuanjiluActivity as the "orderinfo" Serializable
 * extra: region, address, consignee, mobile, order time and tel, plus a list of its goods. getData
 * fills the text fields and copies each goods item into a map in datainfo. init then hands that
 * same list to DuihuanDetailAdapter, which reads the image, name, jifen and time keys back out for
 * each row.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DuihuanjiluDetailActivity extends SubActivity implements
View.OnClickListener {
	private NoScrollListView lv;
	private RelativeLayout exit;
	private DuihuanDetailAdapter adapter;

	private TextView quyu, address, name, telephone, timeinfo, shouhouinfo;
	/**
	 * Filled by getData before the adapter is created, so the adapter has the full list without a
	 * notify call.
	 */
	private ArrayList<HashMap<String, Object>> datainfo = new ArrayList<HashMap<String, Object>>();
	private OrderInfo orderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duihuanjilu1_activity);
		init();
	}

	void init() {
		quyu = (TextView) findViewById(R.id.quyu);
		address = (TextView) findViewById(R.id.address);
		name = (TextView) findViewById(R.id.name);
		telephone = (TextView) findViewById(R.id.telephone);
		timeinfo = (TextView) findViewById(R.id.timeinfo);
		shouhouinfo = (TextView) findViewById(R.id.shouhouinfo);
		exit = (RelativeLayout) findViewById(R.id.back);
		exit.setOnClickListener(this);

		lv = (NoScrollListView) findViewById(R.id.listView1);
		// Must run after the findViewById calls above, because getData writes into those
		// TextViews.
		getData();
		adapter = new DuihuanDetailAdapter(this, datainfo);
		lv.setAdapter(adapter);
	}

	private void getData() {
		orderInfo = (OrderInfo) getIntent().getSerializableExtra("orderinfo");
		// Without the extra, every field keeps its layout text and the goods list stays empty.
		if (orderInfo != null) {
			// Province and city are joined with two spaces.
			quyu.setText(orderInfo.getProvince() + "  " + orderInfo.getCity());
			address.setText("" + orderInfo.getAddress());
			name.setText("" + orderInfo.getConsignee());
			telephone.setText(orderInfo.getMobile() + "");
			timeinfo.setText(orderInfo.getAdd_time() + "");
			ArrayList<OrderGoodsInfo> temp = orderInfo.getGoods();
			for (int i = 0; i < temp.size(); i++) {
				// Each goods item becomes a map with the keys image, name, jifen and time, which
				// getView reads back, so renaming a key here needs the same change there; points
				// come from getIntegral here, while the list screen shows getExchangintegral.
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("image", temp.get(i).getGoods_thumb());
				item.put("name", temp.get(i).getGoods_name());
				item.put("jifen", temp.get(i).getIntegral());
				item.put("time", temp.get(i).getAdd_time());
				datainfo.add(item);
			}
			shouhouinfo.setText(orderInfo.getTel() + "");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Renders one goods item per row from the maps built by getData, reusing row views through the
	 * Entity holder stored as the view tag.
	 */
	public static class DuihuanDetailAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;

		public DuihuanDetailAdapter(Context context,
				ArrayList<HashMap<String, Object>> dataList) {
			this.context = context;
			this.dataList = dataList;
			// Takes the shared FinalBitmap from AppApplication rather than from a constructor
			// argument.
			this.finalBitmap = AppApplication.instance.getFinalBitmap();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.duihuanjilu_detail_item, null);
				entity.image = (ImageView) convertView
						.findViewById(R.id.tushu_img);
				entity.tvname = (TextView) convertView.findViewById(R.id.title);
				entity.tvjifen = (TextView) convertView
						.findViewById(R.id.textView2);
				entity.tvtime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}

			finalBitmap.display(entity.image,
					"http://www.shop-host.example/"
							+ dataList.get(position).get("image"));
			// The values are cast to String, so each map entry must hold a String or null, or the
			// cast throws.
			entity.tvname.setText((String) dataList.get(position).get("name"));
			entity.tvjifen.setText((String) dataList.get(position).get("jifen"));
			entity.tvtime.setText((String) dataList.get(position).get("time"));
			return convertView;
		}

		class Entity {
			ImageView image;
			TextView tvname;
			TextView tvjifen;
			TextView tvtime;
		}
	}
}
