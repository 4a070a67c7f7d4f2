/*
 * Shows a list of goods maps as goods_item rows with image, name, price and a checkbox. getView
 * reuses the Entity1 tagged on a recycled row or inflates a new row and tags it. It then binds the
 * map's "img", "name" and "price" values. The checkbox state comes from the "zan" value, and the
 * box is disabled so it only displays that state. Images are loaded through the application-wide
 * FinalBitmap.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.util.AppApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> list; 
	private Context context;
	private LayoutInflater inflater; 
	/**
	 * Read when the adapter is created, so AppApplication.instance must already be set by then.
	 */
	private FinalBitmap finalBitmap = AppApplication.instance.getFinalBitmap();

	public GoodsAdapter(ArrayList<HashMap<String, Object>> list, Context context) {
		this.context = context;		
		this.list = list;
		this.inflater = LayoutInflater.from(context); 
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Entity1 e = new Entity1();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.goods_item, null);
			e.image = (ImageView) convertView.findViewById(R.id.goods_img);
			e.title = (TextView) convertView.findViewById(R.id.title);
			e.price = (TextView) convertView.findViewById(R.id.price);
			e.checkBox = (CheckBox) convertView.findViewById(R.id.xihuan);
			convertView.setTag(e);
		}else{
			e = (Entity1) convertView.getTag();
		}
		
		// Any exception while binding, such as a non-String value under a cast key, is printed,
		// and the row is returned with whatever was set before the failure.
		try {
			finalBitmap.display(e.image, "http://www.shop.example/" + (String)list.get(position).get("img"));
			e.title.setText((String)list.get(position).get("name"));
			e.price.setText((String)list.get(position).get("price"));
			System.out.println(((String)list.get(position).get("name"))+"zan= "+list.get(position).get("zan"));
			// zan is turned into text with ""+ first, so 3 or "3" leaves the box unchecked, 1
			// checks it, and a missing key gives "null", which also checks it.
			if(!"3".equals(""+list.get(position).get("zan"))&&!"5".equals(""+list.get(position).get("zan"))){
				e.checkBox.setChecked(true);
			}else{
				e.checkBox.setChecked(false);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// Disabled on every bind, so the user cannot toggle the box.
		e.checkBox.setEnabled(false);
		return convertView;
	}

}
