/*
 * Shows IntegralGoodsInfo items in the shared goods_item layout. getView reuses the Entity2 tagged
 * on a recycled row or inflates and tags a new one. It sizes the image to half the screen width at
 * a 3:4 width-to-height ratio and loads it at that size through the application FinalBitmap. It
 * then writes the name and the points cost, and hides the checkbox that the layout also holds.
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
import com.dalvatra.meiliwenhua.activity.BaseActivity;
import com.dalvatra.meiliwenhua.entity.IntegralGoodsInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.util.ArrayList;

public class IntegralGoodsAdapter extends BaseAdapter {

	Context context;
	ArrayList<IntegralGoodsInfo> list;
	LayoutInflater inflater;
	private FinalBitmap finalBitmap = AppApplication.instance.getFinalBitmap();

	public IntegralGoodsAdapter(ArrayList<IntegralGoodsInfo> list, Context context) {
		super();
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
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
		Entity2 e = new Entity2();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.goods_item, null);
			e.image = (ImageView) convertView.findViewById(R.id.goods_img);
			e.title = (TextView) convertView.findViewById(R.id.title);
			e.price = (TextView) convertView.findViewById(R.id.price);
			e.checkBox = (CheckBox) convertView.findViewById(R.id.xihuan);
			convertView.setTag(e);
		} else {
			e = (Entity2) convertView.getTag();
		}
		System.out.println();
		// With SCREEN_W 1080 this gives 540 wide by 540*4/3 = 720 high; integer division means
		// SCREEN_W 1081 also gives 540.
		ViewManager.setLayoutParams(e.image, BaseActivity.SCREEN_W / 2, BaseActivity.SCREEN_W / 2 * 4 / 3);
		// The same dimensions are passed to the loader, so the decoded bitmap matches the view
		// size set just above.
		finalBitmap.display(e.image, "http://www.shop.example/" + list.get(position).getImg(), BaseActivity.SCREEN_W / 2,
				BaseActivity.SCREEN_W / 2 * 4 / 3);
		e.title.setText(list.get(position).getName());
		// The points value is followed by the suffix "积分".
		e.price.setText(list.get(position).getIntergral() + "积分");
		// goods_item also serves GoodsAdapter's liked checkbox, which has no use here and is
		// hidden on every bind.
		e.checkBox.setVisibility(View.GONE);

		return convertView;
	}

}
