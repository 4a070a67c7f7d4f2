/*
 * Binds a list of string-keyed maps to rows of the duihuan_item layout, one row per map, for a
 * list widget. getView either inflates a new row and caches its four views in an Entity stored as
 * the row's tag, or takes that Entity back from a recycled row. It then fills the image, title,
 * xianjia and num views from the map at that position. The FinalBitmap passed in loads each image
 * from the shop host joined with the map's "image" value.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DuiHuanAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>>dataList=new ArrayList<HashMap<String,Object>>();
	private FinalBitmap finalBitmap;
	private Context context;
	private LayoutInflater inflater; 
	
	public DuiHuanAdapter(Context context,ArrayList<HashMap<String,Object>>dataList,FinalBitmap finalBitmap){
		this.finalBitmap=finalBitmap;
		this.context=context;
		this.dataList=dataList;
		this.inflater=LayoutInflater.from(context);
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
		Entity en=new Entity();
		if (convertView==null){
			convertView=inflater.inflate(R.layout.duihuan_item, null);
			en.image=(ImageView)convertView.findViewById(R.id.tushu_img);
			en.title=(TextView)convertView.findViewById(R.id.title);
			en.xianjia=(TextView)convertView.findViewById(R.id.xianjia);
			en.num=(TextView)convertView.findViewById(R.id.num);
			convertView.setTag(en);
		}else{
			// A recycled row already carries the holder set when it was inflated, so the
			// findViewById lookups are skipped.
			en=(Entity)convertView.getTag();
		}
		finalBitmap.display(en.image, "http://www.shop.example/" + dataList.get(position).get("image"));
		// The values under "title", "xianjia" and "num" are cast to String, so a map holding
		// another type there throws ClassCastException.
		en.title.setText((String)dataList.get(position).get("title"));
		en.xianjia.setText((String)dataList.get(position).get("xianjia"));
		en.num.setText((String)dataList.get(position).get("num"));
		return convertView;
	}
	
	/**
	 * This inner Entity shadows the package-level Entity inside this adapter and holds the four
	 * views of one duihuan row.
	 */
	class Entity{
		ImageView image;
		TextView title;
		TextView xianjia;
		TextView num;
	}

}
