/*
 * Lists AlbumInfo entries as album-name rows and also handles clicks for the ListView given to the
 * constructor, which registers itself as that list's item listener. A click always dismisses the
 * dialog. The entry named "相册新建" starts SheQuWDXCXinJianXiangCe for a result with code 1001. Any
 * other entry becomes selectedPosition, and its name is written into tv_gallaryName, a view looked
 * up in the hosting Activity. Callers can read or override the selection through the getter and
 * setter.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.SheQuWDXCXinJianXiangCe;
import com.dalvatra.meiliwenhua.entity.AlbumInfo;

import java.util.ArrayList;

public class GallaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private ArrayList<AlbumInfo>allDatas;
	private Activity context;
	private Dialog dialog;
	private int requestCode=1001;   //  新建相册请求码
	/**
	 * Starts at 0 and changes only through the setter or a click on an entry other than the
	 * new-album one.
	 */
	private int selectedPosition=0;
	private TextView tv_gallaryName;  // 选择相册后显示的名称
	private ListView lv_gallary;
	
	
	public GallaryAdapter(Context context, ArrayList<AlbumInfo>allDatas,Dialog dialog, ListView lv_gallary) {
		this.dialog=dialog;
		this.allDatas = allDatas;
		// The context must be an Activity whose current layout already contains tv_gallaryName, or
		// the cast or later setText fails.
		this.context = (Activity)context;
		tv_gallaryName=(TextView) this.context.findViewById(R.id.tv_gallaryName);
		this.lv_gallary=lv_gallary;
		this.lv_gallary.setOnItemClickListener(this);
		
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		return allDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return allDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.selectedcameralist_item, null);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.wodexiangce1=(LinearLayout) convertView.findViewById(R.id.wodexiangce1);
			// Set only when the row is first inflated, so after recycling it can differ from the
			// position the row now shows.
			holder.position=position;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		System.out.println("=======getView()======"+allDatas.get(position).getAlbumname()+"===========");
		holder.tv_name.setText(allDatas.get(position).getAlbumname());


		return convertView;
	}

	/**
	 * Climbs from v through its parents until a view with a tag is found, so a child view inside a
	 * row resolves to that row's holder.
	 */
	public ViewHolder getViewHolder(View v) {
		if (v.getTag() == null)
			return getViewHolder((View) v.getParent());
		return (ViewHolder) v.getTag();
	}

	class ViewHolder {
		TextView tv_name;
		LinearLayout wodexiangce1;
		int position;
	}

	// 相册的每行的点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		dialog.dismiss();
		// The new-album entry is recognised only by its display name matching this literal
		// exactly.
		if("相册新建".equals(allDatas.get(position).getAlbumname())){
			Intent i=new Intent(context, SheQuWDXCXinJianXiangCe.class);
			// The created album is reported back to the Activity's onActivityResult under request
			// code 1001.
			context.startActivityForResult(i, requestCode);
		}else{
			selectedPosition=position;
			// 显示相册名称
			tv_gallaryName.setText(allDatas.get(position).getAlbumname());
		}
		
	}

}
