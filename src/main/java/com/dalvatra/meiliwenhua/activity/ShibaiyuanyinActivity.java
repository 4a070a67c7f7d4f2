/*
 * Shows why a review was rejected: the "reason" extra is put into a TextView, and the close button
 * finishes the activity. It also holds a list adapter whose rows show the "question" and "answer"
 * values of each HashMap, using Entity to cache a row's two TextViews.
 */
package com.dalvatra.meiliwenhua.activity;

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

import com.dalvatra.meiliwenhua.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 审核不通过原因
 */
public class ShibaiyuanyinActivity extends SubActivity  {
	private ListView listview;
	private ImageView exit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shibaiyuanyin_activity);
		init();
	}

	void init() {
		TextView reason = (TextView) findViewById(R.id.reason);
		Intent intent = getIntent();
		// Joining with "" turns null into "null", so the first test alone passes for null. The
		// second test stops that, so only a non-null, non-empty reason replaces the layout's
		// default text.
		if (!"".equals(intent.getStringExtra("reason") + "")
				&& intent.getStringExtra("reason") != null)
			reason.setText(intent.getStringExtra("reason") + "");
		exit = (ImageView) findViewById(R.id.imageButton1);
		exit.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButton1:
				this.finish();
				break;
	
		}
	}


	/**
	 * listview数据适配器
	 */
	class Adapter_ListView extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		LayoutInflater inflater;

		@SuppressWarnings("static-access")
		public Adapter_ListView(Context context,
				ArrayList<HashMap<String, Object>> list) {
			this.context = context;
			this.list = list;
			// This calls the static LayoutInflater.from through the field. That works while the
			// field is still null, because a static call does not use the instance.
			inflater = inflater.from(context);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row is inflated and its views cached in the tag only when convertView is null. A
		 * recycled row reuses its cached Entity, so only the texts are reset.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Entity et = new Entity();

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shibai_item, null);
				et.question = (TextView) convertView
						.findViewById(R.id.question);
				et.answer = (TextView) convertView.findViewById(R.id.answer);

				convertView.setTag(et);
			} else {
				et = (Entity) convertView.getTag();
			}

			// Each map must hold non-null "question" and "answer" values, since toString is called
			// on both.
			et.question.setText(list.get(position).get("question").toString());
			et.answer.setText(list.get(position).get("answer").toString());

			return convertView;
		}
	}

	/**
	 * Holds one row's TextViews so recycled rows skip findViewById.
	 */
	class Entity {
		public TextView question;
		public TextView answer;
	}

}
