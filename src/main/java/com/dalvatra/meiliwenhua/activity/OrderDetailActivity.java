/*
 * Shows one order's details from an order object passed as a serializable Intent extra under
 * "orderinfo". onCreate sets the layout and calls init, which binds the views. init then runs
 * getData, which writes the recipient, fee, total and time into the header views and fills the row
 * list with one map per goods entry, before the nested adapter is attached. The adapter turns each
 * row map into an item view and loads its image through the app-wide bitmap loader.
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
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单详情
 */
public class OrderDetailActivity extends SubActivity implements OnClickListener{
	private ImageView exit;
	private TextView quyu,address,name,telephone,tvCount,tvtotalprice,tvyunfei,timeinfo,shouhouinfo;
	private NoScrollListView lv;
	private DingdangDetailAdapter adapter;
	/**
	 * Row list filled by getData and handed by reference to the adapter; each map holds the keys
	 * image, name, oldprice, newprice and time.
	 */
	private ArrayList<HashMap<String,Object>> datainfo=new ArrayList<HashMap<String,Object>>();
	private OrderInfoTemp orderInfo;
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
		// Runs before the adapter is built: rows go straight into datainfo with no
		// notifyDataSetChanged call, so filling it first is what makes them show.
		getData();
		adapter=new DingdangDetailAdapter(this, datainfo);
		lv.setAdapter(adapter);
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}
	 /**
	  * If the extra is absent, the header views keep their layout text and the list stays empty.
	  */
	 private void getData(){
		 orderInfo=(OrderInfoTemp) getIntent().getSerializableExtra("orderinfo");
		 if(orderInfo!=null){
			 quyu.setText(orderInfo.getProvice()+" "+orderInfo.getCity());
			 address.setText(orderInfo.getAddress());
			 name.setText(orderInfo.getConsignee());
			 telephone.setText(orderInfo.getMobile());
			 tvyunfei.setText("运费 "+orderInfo.getPayfee());
			 // isreal equal to 1 marks a cash order with a money total; any other value shows a
			 // points total.
			 if(orderInfo.getIsreal()==1){
				 tvtotalprice.setText("总金额  "+orderInfo.getTotal());
			 }else{
				 tvtotalprice.setText("总额  "+orderInfo.getIntegral()+"积分");
			 }
			 // Appending an empty string turns whatever getAddtime returns into text.
			 timeinfo.setText(orderInfo.getAddtime()+"");
			 ArrayList<OrderGoodsInfoTemp> goodsInfos=orderInfo.getGoodsinfo();
			 int count=0;
				// Sums quantities while building rows; for example, quantities "2" and "3" give a
				// count of 5 and the header 共5件.
				for(int i=0;i<goodsInfos.size();i++){
					 HashMap<String, Object> map=new HashMap<String, Object>();
					 // Cash orders fill both price columns; points orders put the points figure in
					 // oldprice and leave newprice blank.
					 if(orderInfo.getIsreal()==1){
						 map.put("oldprice", goodsInfos.get(i).getMarket_price());
						 map.put("newprice",goodsInfos.get(i).getGoods_price());
					 }else{
						 map.put("oldprice", goodsInfos.get(i).getGood_integral()+"积分");
						 map.put("newprice","");
					 }
					 
					 map.put("image",goodsInfos.get(i).getImgurl());
					 map.put("name", goodsInfos.get(i).getGoodsname());
					 map.put("time", "数量："+goodsInfos.get(i).getNumbers());
					 // Quantities arrive as strings; Integer.parseInt throws NumberFormatException
					 // on any that is not a plain integer, which would abort onCreate.
					 count+=Integer.parseInt(goodsInfos.get(i).getNumbers());
					 datainfo.add(map);
				}
			 tvCount.setText("共"+count+"件");
			 // INVISIBLE hides the view but keeps its space in the layout.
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
			// Keeps the caller's list itself, so the rows it reports are those in datainfo.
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

		/**
		 * When given a recycled row, it reads the holder from the row's tag instead of calling
		 * findViewById again, and it rewrites every field so no text from the earlier position
		 * remains.
		 */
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
			// Stored image paths are appended to a fixed host prefix before the loader fetches and
			// displays them.
			finalBitmap.display(entity.image, "http://www.shop.example/"+dataList.get(position).get("image"));
			entity.tvname.setText((String)dataList.get(position).get("name"));
			entity.tvoldprice.setText((String)dataList.get(position).get("oldprice"));
			entity.tvnewprice.setText((String)dataList.get(position).get("newprice"));
			entity.tvtime.setText((String)dataList.get(position).get("time"));
			return convertView;
		}
		/**
		 * Holder for one row's child views, attached to the row as its tag.
		 */
		class  Entity{
			ImageView  image;
			TextView   tvname,tvtime,tvoldprice,tvnewprice;
		}
	}
}
