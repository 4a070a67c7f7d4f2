/*
 * List header for the order center. It inflates a layout containing one TextView and lets callers
 * set that view's text.
 */
package com.dalvatra.meiliwenhua.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class DingdanzhongxinHeaderView extends LinearLayout {
	private static final String TAG="DingdanzhongxinHeaderView";
	private Context context;
	private TextView textView;
	public DingdanzhongxinHeaderView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	
	public DingdanzhongxinHeaderView(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.dingdang_headview_item, null);
		addView(view);
		textView=(TextView) view.findViewById(R.id.textView1);
	}
			
	/**
	 * Needs textView, which only the one-argument constructor sets. On an instance built with the
	 * XML constructor this call throws NullPointerException.
	 */
	public void setTextView(String text){
		textView.setText(text);
	}



}
