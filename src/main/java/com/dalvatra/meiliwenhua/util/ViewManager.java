/*
 * Provides static helpers that set a view's width and height, and in one form its margins as well.
 * Each helper reuses the view's current LinearLayout or RelativeLayout params, or creates new ones
 * when there are none, and then sets them back on the view. A null view is logged and otherwise
 * ignored.
 */
package com.dalvatra.meiliwenhua.util;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ViewManager {
	public static void setLayoutParams(View v , int w, int h ){
		if(v == null) {
			Log.e("viewManager", "v is null");
			return;
		}
		
		// The cast throws a ClassCastException when the view already has params of another layout
		// type, so this method should only be used on children of a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		if(params == null){
			params = new LinearLayout.LayoutParams(w,h);
		}else{
			params.width = w;
			params.height = h;
		}
		
		// The params have to be set again, even when the same object was changed in place, so that
		// the view requests a new layout with the new size.
		v.setLayoutParams(params);
		
	}
	
	public static void setLayoutParams(View v , int w, int h ,int left,int top,int right ,int bottom){
		if(v == null){
			Log.e("viewManager", "v is null");
			return ;
		}
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		if(params == null){
			params = new LinearLayout.LayoutParams(w,h);
		}else{
			params.width = w;
			params.height = h;
		}
		
		// The margins are set after the size on either the reused or the new params, so all four
		// margin values are replaced every time.
		params.setMargins(left, top, right, bottom);

		v.setLayoutParams(params);
	}


	public static void setReLayoutParams(View v , int w, int h ){
		if(v == null){
			Log.e("viewManager", "v is null");
			return ;
		}
		
		// This works like the LinearLayout version, but the cast needs the view's params to be
		// RelativeLayout params, or missing altogether.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
		if(params == null){
			params = new RelativeLayout.LayoutParams(w,h);
		}else{
			params.width = w;
			params.height = h;
		}
		
		v.setLayoutParams(params);
	}
}
