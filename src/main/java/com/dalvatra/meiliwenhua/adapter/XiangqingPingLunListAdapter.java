// Comment rows of a post's or a photo's detail screen: avatar, name, time and the text with its faces.
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.DynamicCommentInfo;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.ArrayList;

/**
 * Each row binds one DynamicCommentInfo. The message first goes through
 * dynamicUtils.replaceContent and then Html.fromHtml, and imageGetter below resolves the img tags
 * that result. The list is the caller's own list, so whatever the caller has added shows after
 * notifyDataSetChanged.
 */
public class XiangqingPingLunListAdapter extends BaseAdapter {

	class ViewHolder {
		ImageView touxiang;
		TextView name, time, content;
	}

	private Context mContext;
	private ArrayList<DynamicCommentInfo> datList;
	private FinalBitmap finalBitmap;
	private LayoutInflater listContainer;
	private DynamicUtils dynamicUtils;

	/** Keeps the caller's list: the caller adds to it and calls notifyDataSetChanged. */
	public XiangqingPingLunListAdapter(Context context, ArrayList<DynamicCommentInfo> data, FinalBitmap finalBitmap) {
		mContext = context;
		datList = data;
		this.finalBitmap = finalBitmap;
		listContainer = LayoutInflater.from(context);
		dynamicUtils = new DynamicUtils(context);
	}

	public int getCount() {
		// A null list counts as zero rows. getItem and getView still index the list directly, so
		// they are only reached for positions that getCount reported.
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
			convertView = listContainer.inflate(R.layout.xiangqing_pinglun_item, null);
			holder = new ViewHolder();
			holder.touxiang = (ImageView) convertView.findViewById(R.id.touxiang);
			holder.name = (TextView) convertView.findViewById(R.id.pinglunname);
			holder.time = (TextView) convertView.findViewById(R.id.pingluntime);
			holder.content = (TextView) convertView.findViewById(R.id.pingluncontent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DynamicCommentInfo info = datList.get(position);
		String imgurl = info.getImgurl();
		// With no avatar url, the default icon is set after the display call, so it is the picture
		// the row ends with.
		if (imgurl == null || imgurl.length() == 0) {
			finalBitmap.display(holder.touxiang, "");
			holder.touxiang.setImageResource(R.drawable.icon_user_def);
		} else {
			// The default icon is set before the load starts. A recycled row therefore shows it,
			// not the previous commenter's avatar, until this avatar arrives.
			holder.touxiang.setImageResource(R.drawable.icon_user_def);
			// The avatar path is relative to the server. For example, "upload/a.jpg" becomes
			// BASE_URL + "/upload/a.jpg".
			finalBitmap.display(holder.touxiang, UrlServer.BASE_URL + "/" + imgurl);
		}
		holder.name.setText(info.getNickname() == null ? "" : info.getNickname());
		// A missing time shows as empty text. Otherwise the raw dateline is handed to
		// StringUtil.formatTime.
		holder.time.setText(info.getDateline() == null ? "" : StringUtil.formatTime(info.getDateline()));
		// A null message becomes "", so both replaceContent and fromHtml always receive text.
		String message = info.getMessage() == null ? "" : info.getMessage();
		holder.content.setText(Html.fromHtml(dynamicUtils.replaceContent(message), imageGetter, null));
		return convertView;
	}

	/**
	 * Each img source is read as a decimal drawable resource id. A source that is not a whole
	 * number gives null and no drawable is made. The bounds are set to the intrinsic size, so the
	 * face draws at its natural size within the text.
	 */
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
