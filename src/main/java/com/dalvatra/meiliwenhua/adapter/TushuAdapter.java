/*
 * Binds a BookInfo list to tushugridview_item cells showing a cover, name, typename and author.
 * The cover path is img_small when it is non-empty. Otherwise it is image when img_middle is null
 * or empty, and img_middle in the remaining case. Views are cached in an Entity stored as the
 * cell's tag.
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
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;

import java.util.ArrayList;

public class TushuAdapter extends BaseAdapter {
	Context context;
	/**
	 * Read from AppApplication.instance when the adapter is built, so the application instance
	 * must already exist.
	 */
	private FinalBitmap finalBitmap = AppApplication.instance.getFinalBitmap();
	LayoutInflater inflater;
	ArrayList<BookInfo> list;

	public TushuAdapter(ArrayList<BookInfo> list, Context context) {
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
		// A fresh Entity is kept only for a newly inflated cell. Recycled cells replace it with
		// their tagged one.
		Entity entity = new Entity();
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.tushugridview_item, null);
			entity.image = ((ImageView) convertView.findViewById(R.id.tushu_img));
			entity.title = ((TextView) convertView.findViewById(R.id.title));
			entity.typename = ((TextView) convertView.findViewById(R.id.type));
			entity.author = ((TextView) convertView.findViewById(R.id.author));
			convertView.setTag(entity);
		} else {
			entity = (Entity) convertView.getTag();
		}
		try {
			// Example: img_small "" and img_middle "m.jpg" display m.jpg. img_small "" and
			// img_middle null display getImage().
			if ((this.list.get(position).getImg_small() != null)
					&& (!this.list.get(position).getImg_small().equals("")))
				this.finalBitmap.display(
						entity.image,
						"http://www.content-host.example/"
								+ this.list.get(position).getImg_small());
			else if ((this.list.get(position).getImg_middle() == null)
					|| (this.list.get(position).getImg_middle().equals("")))
				this.finalBitmap.display(
						entity.image,
						"http://www.content-host.example/"
								+ this.list.get(position).getImage());
			else {
				this.finalBitmap.display(
						entity.image,
						"http://www.content-host.example/"
								+ this.list.get(position).getImg_middle());
			}
			entity.title.setText(this.list.get(position).getName());
			entity.typename.setText(this.list.get(position).getTypename());
			entity.author.setText(this.list.get(position).getAuthor());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
