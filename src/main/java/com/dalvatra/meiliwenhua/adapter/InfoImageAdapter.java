/*
 * Feeds a list or grid with one image cell per URL string in the given list, loading each through
 * a FinalBitmap taken from the application object. Tapping any cell opens PhotosDetailHttpActivity
 * with the whole list under "allImages". getCount returns 0 for a null or empty list, but the
 * constructor calls size() on it, so the list must be non-null at construction.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.PhotosDetailHttpActivity;
import com.dalvatra.meiliwenhua.util.LogUtil;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.util.ArrayList;

/** 贴子的图片adapter*/
public class InfoImageAdapter extends BaseAdapter {
	private LayoutInflater listContainer;
	private Context mContext;
	private FinalBitmap finalBitmap;
	private ArrayList<String> datList;
	
	public InfoImageAdapter(Context context,ArrayList<String> datList){
		this.datList=datList;
		mContext=context;
		finalBitmap = MyApplication.getInstance().getFinalBitmap(context);
		listContainer=LayoutInflater.from(context);
		LogUtil.e(datList.size()+"  帖子图片个数");
	}
	@Override
	public int getCount() {
		return (datList != null &&datList.size() > 0) ? datList.size() : 0;
	}
	@Override
	public Object getItem(int position) {
		return datList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewhold;
		// Cells are inflated once and then reused, with the ImageView kept in a ViewHolder stored
		// as the view's tag.
		if(convertView==null){
			viewhold=new ViewHolder();
			convertView = listContainer.inflate(R.layout.image_item,null);
			viewhold.iamge=(ImageView)convertView.findViewById(R.id.iamge);
			convertView.setTag(viewhold);
		}else{
			viewhold=(ViewHolder)convertView.getTag();
		}
		String imageStr=datList.get(position);
		LogUtil.e(imageStr);
		// Each cell is half the screen width less 30 wide and 3/2 of that tall, e.g. SCREEN_W 1080
		// gives 510 by 765; the same size goes to display so the decoded bitmap fits the view.
		ViewManager.setLayoutParams(viewhold.iamge,((BaseActivity.SCREEN_W/2)-30),(BaseActivity.SCREEN_W/2-30)*3/2);
		finalBitmap.display(viewhold.iamge, imageStr,(BaseActivity.SCREEN_W/2)-30,(BaseActivity.SCREEN_W/2-30)*3/2);
		// The listener is set again on every bind because recycled cells arrive with an old one;
		// it passes the full list, not the tapped position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhotosDetailHttpActivity.class);
				intent.putExtra("allImages", datList);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	class ViewHolder{
		ImageView iamge;
	}

}
