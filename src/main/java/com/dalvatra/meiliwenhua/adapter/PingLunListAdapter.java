// Plain comment list: "name：" and the text with its faces, in the rows of pinglun_list_item.
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.DynamicCommentInfo;
import com.dalvatra.meiliwenhua.util.DynamicUtils;

import java.util.ArrayList;

public class PingLunListAdapter extends BaseAdapter {

	class ViewHolder {
		TextView pinglunname, pingluncontent;
	}

	private Context mContext;
	private ArrayList<DynamicCommentInfo> datList;
	private LayoutInflater listContainer;
	private DynamicUtils dynamicUtils;

	public PingLunListAdapter(Context context, ArrayList<DynamicCommentInfo> data) {
		mContext = context;
		datList = data;
		listContainer = LayoutInflater.from(context);
		dynamicUtils = new DynamicUtils(context);
	}

	public int getCount() {
		return datList == null ? 0 : datList.size();
	}

	public Object getItem(int position) {
		return datList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.pinglun_list_item, null);
			holder = new ViewHolder();
			holder.pinglunname = (TextView) convertView.findViewById(R.id.pinglunname);
			holder.pingluncontent = (TextView) convertView.findViewById(R.id.pingluncontent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DynamicCommentInfo info = datList.get(position);
		holder.pinglunname.setText(info.getNickname() + "：");
		String message = info.getMessage() == null ? "" : info.getMessage();
		holder.pingluncontent.setText(Html.fromHtml(dynamicUtils.replaceContent(message), imageGetter, null));
		return convertView;
	}

	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int rId;
			try {
				rId = Integer.parseInt(source);
			} catch (NumberFormatException e) {
				return null;
			}
			Drawable d = mContext.getResources().getDrawable(rId);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};
}
