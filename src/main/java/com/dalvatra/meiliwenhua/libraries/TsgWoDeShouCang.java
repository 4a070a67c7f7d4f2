/*
 * Shows a favourites list filled with fixed sample books, three per row, and opens the book
 * catalogue screen when any row is tapped. The back button closes the screen, and the delete
 * button only shows a toast.
 */
package com.dalvatra.meiliwenhua.libraries;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.BaseActivity;

/**
 * 我的收藏界面
 */
public class TsgWoDeShouCang extends BaseActivity {
	private ImageView title_return,title_delete;
	private ListView lv_wodeshoucang;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tsg_wodeshoucang);
		findViews();
		initViews();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_return:
			finish();
			break;
		case R.id.title_delete://删除按钮
			// Shows a fixed toast; nothing is deleted.
			Toast.makeText(TsgWoDeShouCang.this, "111", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	@Override
	protected void findViews() {
		title_return=(ImageView) findViewById(R.id.title_return);
		title_return.setOnClickListener(this);
		title_delete=(ImageView) findViewById(R.id.title_delete);
		title_delete.setOnClickListener(this);
		lv_wodeshoucang=(ListView) findViewById(R.id.lv_wodeshoucang);
		// The adapter is set here in findViews, so initViews has nothing left to do.
		lv_wodeshoucang.setAdapter(new Wdsc_adapter(this));
	}
	@Override
	protected void initViews() {
		
	}
	
	class Wdsc_adapter extends BaseAdapter{
		private Context context;
		/**
		 * Only the array length matters: it sets the row count, and its values are all zero.
		 */
		private int[] size=new int[10];
		public Wdsc_adapter(Context context){
			this.context=context;
		}
		@Override
		public int getCount() {
			// At least three rows are shown; with a length of 10 this gives 10 rows.
			return size.length>3?size.length:3;
		}

		@Override
		public Object getItem(int position) {
			return size[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row content is set only when a view is inflated, so recycled views keep it, and
			// every row shows the same three books.
			if(convertView==null){
				convertView=LayoutInflater.from(context).inflate(R.layout.tsg_wodeshoucang_item, null);
				ImageView tsg_item1_img=(ImageView) convertView.findViewById(R.id.tsg_item1_img);
				ImageView tsg_item2_img=(ImageView) convertView.findViewById(R.id.tsg_item2_img);
				ImageView tsg_item3_img=(ImageView) convertView.findViewById(R.id.tsg_item3_img);
				TextView tsg_book_name1=(TextView) convertView.findViewById(R.id.tsg_book_name1);
				TextView tsg_book_name2=(TextView) convertView.findViewById(R.id.tsg_book_name2);
				TextView tsg_book_name3=(TextView) convertView.findViewById(R.id.tsg_book_name3);
				tsg_item1_img.setBackgroundResource(R.drawable.book1);
				tsg_item2_img.setBackgroundResource(R.drawable.book2);
				tsg_item3_img.setBackgroundResource(R.drawable.book3);
				tsg_book_name1.setText("吞噬星空");
				tsg_book_name2.setText("鬼灵报告");
				tsg_book_name3.setText("我的贴身校花");
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No "bookinfo" extra is passed, so the catalogue screen shows no title and
					// does not load a catalogue when it opens.
					Intent intent =new Intent(context,TsgTuShuMulu.class);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
	}
	
}
