/*
 * Displays one order received as the intent extra "orderinfo": consignee region, address, name and
 * mobile, shipping fee, order time, total price, item count and a goods list. onCreate sets the
 * layout and then runs init. init finds the views, hooks up the back button and calls getData,
 * which fills the labels and turns each goods item into a key-value map. The map list is handed to
 * the nested adapter. The adapter draws rows from the keys getData wrote.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DingdangzhongxinDetailActivity extends SubActivity implements View.OnClickListener {
	private NoScrollListView lv;
	private DingdangDetailAdapter adapter;
	private ImageView exit;
	private TextView quyu, address, name, telephone, tvCount, tvtotalprice,
			tvyunfei, timeinfo, shouhouinfo;

	/**
	 * Row data shared with the adapter by reference and filled only in getData.
	 */
	private ArrayList<HashMap<String, Object>> datainfo = new ArrayList<HashMap<String, Object>>();

	private OrderInfo orderInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dingdangzhongxing1_activity);
		init();
	}

	void init() {
		exit = (ImageView) findViewById(R.id.imageButton1);
		quyu = (TextView) findViewById(R.id.quyu);
		address = (TextView) findViewById(R.id.address);
		name = (TextView) findViewById(R.id.name);
		telephone = (TextView) findViewById(R.id.telephone);
		tvCount = (TextView) findViewById(R.id.tvCount);
		tvtotalprice = (TextView) findViewById(R.id.tvtotalprice);
		tvyunfei = (TextView) findViewById(R.id.tvyunfei);
		timeinfo = (TextView) findViewById(R.id.timeinfo);
		shouhouinfo = (TextView) findViewById(R.id.shouhouinfo);
		exit.setOnClickListener(this);

		lv = (NoScrollListView) findViewById(R.id.listView1);

		// Runs after every TextView is found, since getData sets their text. It also fills
		// datainfo before setAdapter shows it.
		getData();
		adapter = new DingdangDetailAdapter(DingdangzhongxinDetailActivity.this, datainfo);
		lv.setAdapter(adapter);
		lv.setSelector(new ColorDrawable(0x00000000));

	}
	private void getData(){
		orderInfo=(OrderInfo) getIntent().getSerializableExtra("orderinfo");
		// A missing extra leaves the layout defaults and an empty list; the consignee object must
		// be present because its getters are called unchecked.
		if(orderInfo!=null){
			quyu.setText(orderInfo.getConsignee().getProvince() +"  "+orderInfo.getConsignee().getCity());
			address.setText(orderInfo.getConsignee().getAddress()+"");
			name.setText(orderInfo.getConsignee().getConsignee()+"");
			telephone.setText(orderInfo.getConsignee().getMobile()+"");
			tvyunfei.setText("运费 "+orderInfo.getShipping_fee());
			// Accumulates shop prices: inner values 2.5 and 5.0 sum to 7.5. parseFloat throws on
			// non-numeric text, and substring throws when the price has fewer than two characters.
			float t=0;
			// drop the first and last character of the price text before parsing
			for(int i=0;i<orderInfo.getGoods().size();i++){
				t+=Float.parseFloat(orderInfo.getGoods().get(i).getShop_price().substring(1, orderInfo.getGoods().get(i).getShop_price().length()-1));
			}
			// The total shows with two decimals: 7.5 gives "7.50", no goods gives "0.00",
			// and 7.25 gives "7.25".
			tvtotalprice.setText("总金额  "+String.format(Locale.US, "%.2f", t));
			timeinfo.setText(orderInfo.getAdd_time()+"");
			ArrayList<OrderGoodsInfo>goodsinfos=orderInfo.getGoods();
			// Adds up quantities: "1" and "4" give 5. A num that is not an integer string makes
			// parseInt throw.
			int count=0;
			for(int i=0;i<goodsinfos.size();i++){
				HashMap<String, Object>map=new HashMap<String, Object>();
				map.put("image", goodsinfos.get(i).getGoods_thumb());
				map.put("name", goodsinfos.get(i).getGoods_name());
				map.put("oldprice", goodsinfos.get(i).getMarket_price());
				map.put("newprice", goodsinfos.get(i).getShop_price());
				map.put("time", goodsinfos.get(i).getAdd_time());
				count+=Integer.parseInt(goodsinfos.get(i).getNum());
				// getView reads back exactly these keys, so they must match there.
				datainfo.add(map);
			}
			tvCount.setText("共"+count+"件");
			shouhouinfo.setText(orderInfo.getTel()+"");
		}
	}
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the screen when the back image is tapped; no other id is handled.
		case R.id.imageButton1:
			finish();
			break;
		}
	}
	public static class DingdangDetailAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		private Context context;
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;

		public DingdangDetailAdapter(Context ctx,
				ArrayList<HashMap<String, Object>> date) {
			this.context = ctx;
			this.dataList = date;
			// Requires AppApplication.instance to be initialized before the adapter is created.
			this.finalBitmap = AppApplication.instance.getFinalBitmap();
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Entity entity = new Entity();
			View v = convertView;
			// New rows are inflated and their children cached in the tag; recycled rows reuse that
			// holder instead of searching again.
			if (convertView == null) {
				v = inflater.inflate(R.layout.dingdangcenter_item_item, null);
				entity.image = (ImageView) v.findViewById(R.id.tushu_img);
				entity.tvname = (TextView) v.findViewById(R.id.title);
				entity.tvnewprice = (TextView) v.findViewById(R.id.textView2);
				entity.tvoldprice = (TextView) v.findViewById(R.id.textView1);
				entity.tvtime = (TextView) v.findViewById(R.id.count);
				v.setTag(entity);
			} else {
				entity = (Entity) v.getTag();
			}
			// A fixed host prefix is joined to the stored thumb path; a null path appears as
			// "null" in the URL.
			finalBitmap.display(entity.image, "http://www.shop-host.example/"+dataList.get(position).get("image")+"");
			entity.tvname.setText((String) dataList.get(position).get("name"));
			entity.tvoldprice.setText((String) dataList.get(position).get(
					"oldprice"));
			entity.tvnewprice.setText((String) dataList.get(position).get(
					"newprice"));
			entity.tvtime.setText((String) dataList.get(position).get("time"));

			return v;
		}

		class Entity {
			ImageView image;
			TextView tvname, tvoldprice, tvnewprice, tvtime;
		}
	}
}
