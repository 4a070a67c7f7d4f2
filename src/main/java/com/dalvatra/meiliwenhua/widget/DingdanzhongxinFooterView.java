/*
 * List footer for the order center. The one-argument constructor inflates dingdang_footerview_item
 * into this LinearLayout.
 */
package com.dalvatra.meiliwenhua.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class DingdanzhongxinFooterView extends LinearLayout {
	private static final String TAG="DingdanzhongxinFooterView";
	private Context context;
	private TextView textView;
	/**
	 * Used for inflation from XML. It only calls super, so such an instance gets no footer layout.
	 */
	public DingdanzhongxinFooterView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}

	
	public DingdanzhongxinFooterView(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.dingdang_footerview_item, null);
		addView(view);
		
	}
			
	public void setTextView(String text){
	}



}
