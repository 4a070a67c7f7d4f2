/*
 * Shows a list of exchange gifts in goods_item cells. getView inflates a cell only when nothing is
 * recycled and keeps its picture, title and price views in a ViewHolder tag. On every call it
 * loads the picture through one shared FinalBitmap and writes the name and the price. The meiCoin
 * flag, fixed in the constructor, picks the price field and its unit for every cell.
 */
package com.dalvatra.meiliwenhua.adapter;

// Gift grid of the M豆 and 积分 exchange tabs: picture, name and price (M豆 or 积分), in goods_item.
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.data.jiFenDaoJuDto;

import java.util.List;

public class JiFenDaoJuAdapter extends BaseAdapter {
	private List<jiFenDaoJuDto> list;
	private LayoutInflater inflater;
	private FinalBitmap finalBitmap;
	private boolean meiCoin;

	/** meiCoin true shows needMeiCoin M豆, false needScore 积分. */
	public JiFenDaoJuAdapter(Context context, List<jiFenDaoJuDto> list, boolean meiCoin) {
		this.list = list;
		this.meiCoin = meiCoin;
		inflater = LayoutInflater.from(context);
		// A single FinalBitmap is taken from the application singleton here and used for every
		// cell's picture load.
		finalBitmap = MyApplication.getInstance().getFinalBitmap(context);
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.goods_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.goods_img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			// The xihuan view is hidden once, when the cell is inflated. Recycled cells keep it
			// hidden, so binding never has to touch it again.
			convertView.findViewById(R.id.xihuan).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		jiFenDaoJuDto dto = list.get(position);
		// The picture is requested on every bind. A recycled cell is therefore pointed at this
		// position's url rather than keeping the old gift's picture.
		finalBitmap.display(holder.image, dto.getImgUrl());
		holder.title.setText(dto.getName());
		// For example, needMeiCoin 30 shows "30M豆". With meiCoin false, needScore 200 shows
		// "200积分".
		holder.price.setText(meiCoin ? dto.getNeedMeiCoin() + "M豆" : dto.getNeedScore() + "积分");
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		TextView price;
	}
}
