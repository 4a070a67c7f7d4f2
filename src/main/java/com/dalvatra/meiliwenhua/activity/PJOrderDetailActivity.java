/*
 * Shows one order's details from an OrderInfoTemp1 passed as an Intent extra under "orderinfo",
 * using the same layout and row adapter shape as the other order detail screen. onCreate sets the
 * layout and calls init, which binds the views. init then runs getData before attaching the
 * adapter, so the shared row list is full when the adapter first reads it. Freight, total and time
 * come from the order only when it has goods; every row shows market and selling prices, with no
 * points case.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp1;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp1;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单详情
 */
public class PJOrderDetailActivity extends SubActivity implements OnClickListener{
	private ImageView exit;
	private TextView quyu,address,name,telephone,tvCount,tvtotalprice,tvyunfei,timeinfo,shouhouinfo;
	private NoScrollListView lv;
	private DingdangDetailAdapter adapter;
	/**
	 * Row list shared by reference with the adapter; each map holds the keys image, name,
	 * oldprice, newprice and time.
	 */
	private ArrayList<HashMap<String,Object>> datainfo=new ArrayList<HashMap<String,Object>>();
	private OrderInfoTemp1 orderInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dingdangzhongxing1_activity);
		init();
	}
	 void init(){
		exit=(ImageView)findViewById(R.id.imageButton1);
		quyu=(TextView)findViewById(R.id.quyu);
		address=(TextView)findViewById(R.id.address);
		name=(TextView)findViewById(R.id.name);
		telephone=(TextView)findViewById(R.id.telephone);
		tvCount=(TextView)findViewById(R.id.tvCount);
		tvtotalprice=(TextView)findViewById(R.id.tvtotalprice);
		tvyunfei=(TextView)findViewById(R.id.tvyunfei);
		timeinfo=(TextView)findViewById(R.id.timeinfo);
		shouhouinfo=(TextView)findViewById(R.id.shouhouinfo);
		exit.setOnClickListener(this);
		lv=(NoScrollListView)findViewById(R.id.listView1);
		// Fills datainfo before the adapter exists, because nothing later calls
		// notifyDataSetChanged.
		getData();
		adapter=new DingdangDetailAdapter(this, datainfo);
		lv.setAdapter(adapter);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
	 /**
	  * With no extra, the header views keep their layout text and the list is empty.
	  */
	 private void getData(){
		 orderInfo=(OrderInfoTemp1) getIntent().getSerializableExtra("orderinfo");
		 if(orderInfo!=null){
			 // Read once so that the emptiness check below and the row loop both use the same
			 // list.
			 ArrayList<OrderGoodsInfoTemp1> goodsInfos=orderInfo.getInfo();
			 quyu.setText(orderInfo.getProvice()+" "+orderInfo.getCity());
			 address.setText(orderInfo.getXaddress());
			 name.setText(orderInfo.getConsignee());
			 telephone.setText(orderInfo.getMobile());
			// Freight and total are taken from the first goods entry, not the order; when there
			// are no goods, those views, the time and the item count keep their layout text.
			if(goodsInfos!=null&&goodsInfos.size()>0){
				tvyunfei.setText("运费 "+goodsInfos.get(0).getPay_fee());
				tvtotalprice.setText("总金额  "+goodsInfos.get(0).getTotal_fee());
				// Appending an empty string turns whatever getFtime returns into text.
				timeinfo.setText(orderInfo.getFtime()+"");
				int count=0;
				// Builds one row per goods entry while summing quantities; for example, "1" and
				// "4" give 共5件.
				for(int i=0;i<goodsInfos.size();i++){
					 HashMap<String, Object> map=new HashMap<String, Object>();
						 map.put("image",goodsInfos.get(i).getImg());
						 map.put("name", goodsInfos.get(i).getGoods_name());
						 map.put("oldprice", goodsInfos.get(i).getMarket_price());
						 map.put("newprice",goodsInfos.get(i).getGoods_price());
						 map.put("time", "数量："+goodsInfos.get(i).getNum());
						 // Integer.parseInt throws NumberFormatException if a quantity string is
						 // not a plain integer, which would abort onCreate.
						 count+=Integer.parseInt(goodsInfos.get(i).getNum());
						 datainfo.add(map);
				}
				tvCount.setText("共"+count+"件");
			 }
			// Hidden whenever an order is present, even one with no goods; INVISIBLE keeps its
			// layout space.
			shouhouinfo.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imageButton1:
			finish();
			break;
		}
		
	}
	public static class DingdangDetailAdapter extends BaseAdapter{
		private ArrayList<HashMap<String, Object>> dataList =new ArrayList<HashMap<String, Object>>();
		private Context  context;
		private FinalBitmap finalBitmap;
		private LayoutInflater inflater;  
		public DingdangDetailAdapter(Context  context, ArrayList<HashMap<String, Object>> dataList){
			this.context=context;
			// Keeps the caller's list itself rather than a copy.
			this.dataList=dataList;
			finalBitmap= AppApplication.instance.getFinalBitmap();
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
			Entity  entity=new Entity();
			if(convertView==null){
				convertView=inflater.inflate(R.layout.dingdangcenter_item_item, null);
				entity.image=(ImageView)convertView.findViewById(R.id.tushu_img);
				entity.tvname=(TextView)convertView.findViewById(R.id.title);
				entity.tvnewprice=(TextView)convertView.findViewById(R.id.textView2);
				entity.tvoldprice=(TextView)convertView.findViewById(R.id.textView1);
				entity.tvtime=(TextView)convertView.findViewById(R.id.count);
				convertView.setTag(entity);
			}else{
				entity=(Entity)convertView.getTag();
			}
			// Relative image paths are joined to a fixed host prefix before loading.
			finalBitmap.display(entity.image, "http://www.shop.example/"+dataList.get(position).get("image"));
			entity.tvname.setText((String)dataList.get(position).get("name"));
			entity.tvoldprice.setText((String)dataList.get(position).get("oldprice"));
			entity.tvnewprice.setText((String)dataList.get(position).get("newprice"));
			entity.tvtime.setText((String)dataList.get(position).get("time"));
			return convertView;
		}
		/**
		 * Holder for one row's child views, stored as the row's tag.
		 */
		class  Entity{
			ImageView  image;
			TextView   tvname,tvtime,tvoldprice,tvnewprice;
		}
	}
}
